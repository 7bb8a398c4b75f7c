/*
 * Lets a user mark up a zoomable image with a freehand ellipse, arrows, ticks, crosses and a text
 * label. onTouchEvent acts according to editMode. In ellipse mode it samples a one-finger stroke
 * into image source coordinates, and on lift fitEllipse turns those points into an ellipse through
 * FitEllipse. In the marker modes it tracks one live position and adds it to the matching list
 * when the finger lifts. All annotations are stored in source coordinates and mapped back to view
 * coordinates in onDraw on every redraw, so they follow the image as it is panned or zoomed.
 * Editing only starts after onImageLoaded and while enableEditing is true; other touches go to the
 * base view.
 */
package com.velritix.ehs.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.velritix.ehs.other.fitellipse.FitEllipse;

import java.util.ArrayList;
import java.util.List;

public class AdvanceDrawCircleView extends SubsamplingScaleImageView implements View.OnTouchListener {

    private static final String TAG = AdvanceDrawCircleView.class.getSimpleName();

    // Drawing custom ellipse
    private PointF vStart;
    /**
     * View position of the last recorded sample. Move distances are measured from here rather than
     * from the previous event, so a slow drag still builds up until it passes the threshold.
     */
    private PointF vPrevious;
    /**
     * Touch-down point in source coordinates, used only by the marker modes; the ellipse branch of
     * onTouchEvent uses a local variable of the same name instead.
     */
    private PointF sStart;
    /**
     * Stroke samples in source coordinates. The list is null until the first sample passes the
     * distance threshold, and fitEllipse clears it after each stroke of five or more points.
     */
    private List<PointF> sPoints;
    /**
     * Line width in view pixels, derived from screen density in initialise. It also sets the move
     * thresholds: five times this value for ellipse samples, and this value for marker updates.
     */
    private int strokeWidth;
    private boolean imageLoaded = false;

    /**
     * When false, every touch goes straight to the base view, so the image can only be panned and
     * zoomed.
     */
    private boolean enableEditing = true;

    /**
     * editMode takes one of these values; EDIT_MODE_NA matches neither branch in onTouchEvent, so
     * gestures only reach the base view.
     */
    public static final int EDIT_MODE_NA = -1;
    public static final int EDIT_MODE_ELLIPSE = 0;
    public static final int EDIT_MODE_ARROW = 1;
    public static final int EDIT_MODE_TICK = 2;
    public static final int EDIT_MODE_CROSS = 3;
    public static final int EDIT_MODE_TEXT = 4;

    private int editMode = EDIT_MODE_NA;

    /**
     * Shared by the live stroke drawn in onDraw; the other draw helpers create their own Paint.
     */
    Paint paint = new Paint();

    /**
     * Ellipse in source coordinates: the centre, the two radii and the rotation in radians, which
     * drawEllipse turns into degrees.
     */
    private float ellipseX = 0;
    private float ellipseY = 0;
    private float ellipseRx = 0;
    private float ellipseRy = 0;
    private float ellipseAngle = 0;

    // for Arrow
    private PointF tmpArrowStart;
    /**
     * Live marker position while a finger is down in a marker mode, shared by the arrow, tick,
     * cross and text modes. It stays null until a move passes the threshold and is cleared on
     * lift.
     */
    private PointF tmpArrowEnd;
    /**
     * Committed arrows in source coordinates. The tick and cross lists below hold single source
     * points in the same way.
     */
    private List<Arrow> arrowList = new ArrayList<>();

    // for Tick
    private List<PointF> tickList = new ArrayList<>();

    // for Cross
    private List<PointF> crossList = new ArrayList<>();

    // for Text
    private String imageText = null;
    /**
     * Committed anchor of the text label in source coordinates; drawText uses it as the baseline
     * of the first line.
     */
    private PointF imageTextPos = null;

    /**
     * Chooses between drawing the fitted ellipse and the raw stroke in onDraw. It is set by a
     * successful fit or by setEllipse, and cleared by each new stroke sample and by reset.
     */
    private boolean ellipseReady = false;

    private Context mContext;

    /**
     * Axis-aligned box {left, top, right, bottom} of the last fitted ellipse, in source
     * coordinates.
     */
    double[] boundingBox;

    public AdvanceDrawCircleView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initialise();
    }

    public AdvanceDrawCircleView(Context context) {
        this(context, null);
    }

    private void initialise() {
        float density = getResources().getDisplayMetrics().densityDpi;

        // For example, a 480 dpi screen gives 480/60 = 8 px, so ellipse samples are taken about
        // every 40 px and markers move in 8 px steps.
        strokeWidth = (int) (density/60f);

        // onTouch returns false, so each event goes on to this view's onTouchEvent.
        setOnTouchListener(this);
    }

    public void setEnableEditing(boolean enableEditing){
        this.enableEditing = enableEditing;
    }

    /**
     * Marks the image as loaded so that touch editing can start.
     */
    @Override
    protected void onImageLoaded() {
        super.onImageLoaded();

        imageLoaded = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!imageLoaded){
            return super.onTouchEvent(event);
        }

        if(!enableEditing){
            return super.onTouchEvent(event);
        }

        PointF sCurrent;
        boolean consumed = false;
        // Counts every pointer in the event; only one-finger moves are recorded.
        int fingers = event.getPointerCount();

        if(editMode == EDIT_MODE_ELLIPSE) {
            // getAction() keeps the pointer-index bits, so a second finger going down arrives as
            // ACTION_POINTER_2_DOWN rather than matching ACTION_POINTER_DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN: {
                    // A stroke only starts when the finger goes down over the image. Otherwise
                    // vStart stays null and the moves are not recorded. A new stroke drops the
                    // points a short earlier stroke left unfitted.
                    if (validatePoint(event.getX(), event.getY(), true)) {
                        vStart = new PointF(event.getX(), event.getY());
                        vPrevious = new PointF(event.getX(), event.getY());
                        sPoints = null;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    //draw ellipse
                    invalidate();
                    vPrevious = null;
                    vStart = null;
                    // vStart is cleared first, so moves that come after the lift add nothing.
                    // fitEllipse then consumes the collected points.
                    fitEllipse();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Handle finger touch
                    if(!validatePoint(event.getX(), event.getY(), true)){
                        break;
                    }
                    sCurrent = viewToSourceCoord(event.getX(), event.getY());
                    if(sCurrent == null){
                        break;
                    }
                    sCurrent = new PointF(sCurrent.x, sCurrent.y);

                    // Recomputed on each move from vStart. It is only used when the first sample
                    // creates the list, so the stroke begins at the touch-down point.
                    PointF sStart = null;
                    if(vStart != null) {
                        sStart = new PointF(viewToSourceCoord(vStart).x, viewToSourceCoord(vStart).y);
                    }

                    // Example with strokeWidth 8: a move of 30 px in x and 39 px in y adds
                    // nothing, while 40 px along either axis records a sample and moves vPrevious
                    // there.
                    if (fingers == 1 && vStart != null) {
                        // Only record a new point once the finger has moved far enough
                        float dx = Math.abs(event.getX() - vPrevious.x);
                        float dy = Math.abs(event.getY() - vPrevious.y);
                        if (dx >= strokeWidth *5 || dy >= strokeWidth *5) {
                            if (sPoints == null) {
                                sPoints = new ArrayList<>();
                                sPoints.add(sStart);
                            }
                            sPoints.add(sCurrent);
                            vPrevious.x = event.getX();
                            vPrevious.y = event.getY();
                            // Clearing this makes onDraw stop showing the previous ellipse and
                            // show the stroke being drawn.
                            ellipseReady = false;
                        }

                        invalidate();
                        // Marking the move as consumed skips super.onTouchEvent, so a one-finger
                        // drag draws instead of panning the image.
                        consumed = true;
                    } else if (fingers == 1) {
                        consumed = true;
                        invalidate();
                    }
                    break;
                }
                // Dropping vStart ends sampling; the later lift still calls fitEllipse on whatever
                // points were collected.
                case MotionEvent.ACTION_POINTER_2_DOWN: {
                    // A second finger went down: stop the current stroke
                    vStart = null;
                    vPrevious = null;
                    break;
                }
                default: {
                    break;
                }
            }
        } else if(editMode == EDIT_MODE_ARROW || editMode == EDIT_MODE_TICK || editMode == EDIT_MODE_CROSS || editMode == EDIT_MODE_TEXT){
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN: {
                    // Marker modes do no bounds check, so a marker can start anywhere in the view.
                    vStart = new PointF(event.getX(), event.getY());
                    vPrevious = new PointF(event.getX(), event.getY());
                    sStart = new PointF(viewToSourceCoord(vStart).x, viewToSourceCoord(vStart).y);

                    // tmpArrowStart is only taken from the first down of a gesture and is cleared
                    // on lift, so the arrow tail stays where the finger first landed.
                    if (tmpArrowStart == null) {
                        tmpArrowStart = sStart;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    invalidate();

                    // Only a move past the threshold sets tmpArrowEnd, so a tap with no movement
                    // adds no arrow, tick, cross or text position. Text mode replaces the single
                    // position instead of adding one.
                    if(editMode == EDIT_MODE_ARROW){
                        if(tmpArrowEnd != null && tmpArrowStart != null){
                            arrowList.add(new Arrow(tmpArrowStart, tmpArrowEnd));
                        }
                    } else if(editMode == EDIT_MODE_TICK){
                        if(tmpArrowEnd != null){
                            tickList.add(tmpArrowEnd);
                        }
                    } else if(editMode == EDIT_MODE_CROSS){
                        if(tmpArrowEnd != null){
                            crossList.add(tmpArrowEnd);
                        }
                    } else if(editMode == EDIT_MODE_TEXT){
                        if(tmpArrowEnd != null){
                            imageTextPos = tmpArrowEnd;
                        }
                    }

                    // Clearing the live marker removes its preview from onDraw once it has been
                    // committed.
                    tmpArrowEnd = null;
                    tmpArrowStart = null;

                    vPrevious = null;
                    vStart = null;
                    sStart = null;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Handle finger touch
                    sCurrent = viewToSourceCoord(event.getX(), event.getY());
                    if(sCurrent == null){
                        break;
                    }
                    sCurrent = new PointF(sCurrent.x, sCurrent.y);

                    if (fingers == 1 && vStart != null) {
                        // Only update the marker once the finger has moved far enough
                        float dx = Math.abs(event.getX() - vPrevious.x);
                        float dy = Math.abs(event.getY() - vPrevious.y);
                        // Example with strokeWidth 8: the marker moves when the finger has
                        // travelled at least 8 px along either axis since the last update.
                        if (dx >= strokeWidth || dy >= strokeWidth) {
                            vPrevious.x = event.getX();
                            vPrevious.y = event.getY();

                            // sCurrent is a new PointF, so shifting its y by 200 source units
                            // toward smaller y changes only this marker.
                            tmpArrowEnd = sCurrent;
                            tmpArrowEnd.y = tmpArrowEnd.y - 200;
                        }

                        invalidate();
                        consumed = true;
                    } else if (fingers == 1) {
                        consumed = true;
                        invalidate();
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_2_DOWN: {
                    // A second finger went down: stop the current stroke
                    vStart = null;
                    vPrevious = null;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        invalidate();
        // Down events are never marked consumed, so the base view still sees them along with all
        // multi-finger gestures.
        return consumed || super.onTouchEvent(event);
    }

    /**
     * Touches are handled in onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves all handling to onTouchEvent.
        return false;
    }

    /**
     * Draw the image.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }

        paint.setAntiAlias(true);

        // A ready ellipse takes priority; the raw stroke is drawn only while no ellipse is ready
        // and at least two samples exist.
        if(ellipseReady){
            drawEllipse(canvas, ellipseX, ellipseY, ellipseRx, ellipseRy, ellipseAngle);
        } else if (sPoints != null && sPoints.size() >= 2) {
            // Midpoint smoothing uses each sample as a quadratic control point and ends each
            // segment halfway to the next sample. For samples (0,0), (10,0), (10,10) the path runs
            // to (5,0) and then to (10,5), ending at the last midpoint.
            Path path = new Path();

            // draw sPoints as a smoothed path (Mid-Point method)
            PointF prevStart = sourceToViewCoord(sPoints.get(0).x, sPoints.get(0).y);
            if(prevStart != null) {
                path.moveTo(prevStart.x, prevStart.y);
                for (int i = 1; i < sPoints.size(); i++) {
                    PointF cur = sourceToViewCoord(sPoints.get(i).x, sPoints.get(i).y);
                    if (cur != null) {
                        path.quadTo(prevStart.x, prevStart.y, (cur.x + prevStart.x) / 2, (cur.y + prevStart.y) / 2);
                        prevStart = cur;
                    }
                }

                // The path is drawn twice, first wide and black and then narrow and blue, giving a
                // dark outline that stays visible on any image.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);

                paint.setStrokeWidth(strokeWidth * 2);
                paint.setColor(Color.argb(255, 0, 0, 0));
                canvas.drawPath(path, paint);

                paint.setStrokeWidth(strokeWidth);
                paint.setColor(Color.argb(255, 51, 181, 229));
                canvas.drawPath(path, paint);
            }
        }

        for(int i=0; i < arrowList.size(); i++){
            drawArrow(canvas, arrowList.get(i));
        }

        // The live arrow is previewed only while in arrow mode and after both ends exist;
        // committed arrows are drawn in every mode.
        if(editMode == EDIT_MODE_ARROW && tmpArrowEnd != null && tmpArrowStart != null){
            drawArrow(canvas, tmpArrowStart, tmpArrowEnd);
        }

        for(int i=0; i < tickList.size(); i++){
            drawTick(canvas, tickList.get(i));
        }

        if(editMode == EDIT_MODE_TICK && tmpArrowEnd != null){
            drawTick(canvas, tmpArrowEnd);
        }

        for(int i=0; i < crossList.size(); i++){
            drawCross(canvas, crossList.get(i));
        }

        if(editMode == EDIT_MODE_CROSS && tmpArrowEnd != null){
            drawCross(canvas, tmpArrowEnd);
        }

        // In text mode the label follows the live marker while dragging; otherwise it is drawn at
        // the committed position, if both it and the text are set.
        if(editMode == EDIT_MODE_TEXT && tmpArrowEnd != null){
            drawText(canvas, tmpArrowEnd);
        } else {
            drawText(canvas, imageTextPos);
        }

    }

    /**
     * Checks that a point lies inside the image. With viewcoord true the point is first converted
     * from view pixels; with false it is taken as already in source coordinates, as fitEllipse
     * passes.
     */
    private boolean validatePoint(float x, float y, boolean viewcoord){
        PointF convert;
        if(viewcoord){
            convert = viewToSourceCoord(x, y);
        } else {
            convert = new PointF(x, y);
        }

        if(convert == null){
            return false;
        }

        // At 90 or 270 degrees, y is checked against the source width and x against the source
        // height, with the edges themselves counted as inside.
        if(getAppliedOrientation() == ORIENTATION_90 || getAppliedOrientation() == ORIENTATION_270){
            if(convert.y < 0 || convert.y > getSWidth() || convert.x < 0 || convert.x > getSHeight()){
                return false;
            }
        } else {
            if(convert.x < 0 || convert.x > getSWidth() || convert.y < 0 || convert.y > getSHeight()){
                return false;
            }
        }
        return true;
    }

    public void setEditMode(int editMode){
        this.editMode = editMode;
    }

    public int getEditMode(){
        return editMode;
    }

    /**
     * Acts only on the current mode. The ellipse is cleared entirely, the marker modes drop only
     * their most recent entry, and text mode clears both the label and its position.
     */
    public void reset(){
        if(editMode == EDIT_MODE_ELLIPSE) {
            if (sPoints != null) {
                sPoints.clear();
                sPoints = null;
            }

            ellipseX = 0;
            ellipseY = 0;
            ellipseRx = 0;
            ellipseRy = 0;
            ellipseAngle = 0;
            ellipseReady = false;
        } else if(editMode == EDIT_MODE_ARROW) {
            deleteArrow();
        } else if(editMode == EDIT_MODE_TICK) {
            deleteTick();
        } else if(editMode == EDIT_MODE_CROSS) {
            deleteCross();
        } else if(editMode == EDIT_MODE_TEXT) {
            deleteText();
        }

        invalidate();
    }

    /**
     * Draws a circle outline around the given source point.
     */
    private void drawCircle(Canvas canvas, PointF currentCenter, float radius) {

        if (currentCenter == null || radius <= 0) {
            return;
        }

        // The radius is mapped by converting a point offset along x and measuring the view
        // distance, so it scales with the current zoom.
        PointF viewCenter = sourceToViewCoord(currentCenter.x, currentCenter.y);
        PointF viewRadius = sourceToViewCoord(currentCenter.x + radius, currentCenter.y);

        if(viewCenter == null || viewRadius == null){
            return;
        }

        float r = Math.abs(viewRadius.x - viewCenter.x);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.argb(255, 0, 0, 0));
        canvas.drawCircle(viewCenter.x, viewCenter.y, r, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.argb(255, 255, 0, 0));
        canvas.drawCircle(viewCenter.x, viewCenter.y, r, paint);
    }

    private void drawArrow(Canvas canvas, Arrow arrow){
        PointF start = sourceToViewCoord(arrow.getStart().x, arrow.getStart().y);
        PointF end = sourceToViewCoord(arrow.getEnd().x, arrow.getEnd().y);

        if(start == null || end == null){
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.argb(255, 255, 0, 0));
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);

        // Direction of the shaft in view space. For a rightward arrow the angle is 0, and the head
        // points lie at end + 20 × (cos 145°, ±sin 145°), about (-16.4, ±11.5) px from the tip.
        double angle = Math.atan2(end.y - start.y, end.x - start.x);

        //arrowshape parameters
        int size = 20;
        int endAngle = 145;
        float arrow1X = (float) Math.cos(Math.toRadians(endAngle) + angle) * size
                + end.x;
        float arrow1Y = (float) Math.sin(Math.toRadians(endAngle) + angle) * size
                + end.y;

        float arrow2X = (float) Math.cos(Math.toRadians(-endAngle) + angle) * size
                + end.x;
        float arrow2Y = (float) Math.sin(Math.toRadians(-endAngle) + angle) * size
                + end.y;

        // The three head points form a closed triangle, which is outlined because the paint style
        // is STROKE.
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(end.x, end.y);
        path.lineTo(arrow1X, arrow1Y);
        path.lineTo(arrow2X, arrow2Y);
        path.lineTo(end.x, end.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Live arrow preview: a blue shaft with no head, drawn in view coordinates from source points.
     */
    private void drawArrow(Canvas canvas, PointF start, PointF end){
        PointF sStart = sourceToViewCoord(start.x, start.y);
        PointF sEnd = sourceToViewCoord(end.x, end.y);

        if(sStart == null || sEnd == null){
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.argb(255, 51, 181, 229));
        canvas.drawLine(sStart.x, sStart.y, sEnd.x, sEnd.y, paint);
    }

    private void drawTick(Canvas canvas, PointF point){
        if(point == null){
            return;
        }

        point = sourceToViewCoord(point.x, point.y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.argb(255, 0, 255, 0));

        // The vertex is the marker point. A 60 px arm runs up-left at -135° and a 120 px arm runs
        // up-right at -45°; for a point at (100,100) they end near (57.6,57.6) and (184.9,15.1).
        int startAngle = -135;
        int endAngle = -45;
        int size = 60;

        float arrow1X = (float) Math.cos(Math.toRadians(startAngle)) * size + point.x;
        float arrow1Y = (float) Math.sin(Math.toRadians(startAngle)) * size + point.y;

        float arrow2X = (float) Math.cos(Math.toRadians(endAngle)) * (size * 2) + point.x;
        float arrow2Y = (float) Math.sin(Math.toRadians(endAngle)) * (size * 2) + point.y;

        Path path = new Path();
        path.moveTo(arrow1X, arrow1Y);
        path.lineTo(point.x, point.y);
        path.lineTo(arrow2X, arrow2Y);

        canvas.drawPath(path, paint);
    }

    private void drawCross(Canvas canvas, PointF point){
        if(point == null){
            return;
        }

        point = sourceToViewCoord(point.x, point.y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.argb(255, 255, 0, 0));

        // Each stroke spans 2 × 40 px on each side of the point. 135° and -45° are opposite
        // directions, and so are 45° and 225°, so the cross is two 160 px diagonals through its
        // centre.
        int size = 40;

        int angle_0 = 135;
        int angle_1 = -45;
        float arrow1X = (float) Math.cos(Math.toRadians(angle_0)) * size * 2 + point.x;
        float arrow1Y = (float) Math.sin(Math.toRadians(angle_0)) * size * 2 + point.y;

        float arrow2X = (float) Math.cos(Math.toRadians(angle_1)) * size * 2 + point.x;
        float arrow2Y = (float) Math.sin(Math.toRadians(angle_1)) * size * 2 + point.y;

        int angle_2 = 45;
        int angle_3 = 225;
        float arrow3X = (float) Math.cos(Math.toRadians(angle_2)) * size * 2 + point.x;
        float arrow3Y = (float) Math.sin(Math.toRadians(angle_2)) * size * 2 + point.y;

        float arrow4X = (float) Math.cos(Math.toRadians(angle_3)) * size * 2 + point.x;
        float arrow4Y = (float) Math.sin(Math.toRadians(angle_3)) * size * 2 + point.y;

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        path.moveTo(arrow1X, arrow1Y);
        path.lineTo(arrow2X, arrow2Y);

        path.moveTo(arrow3X, arrow3Y);
        path.lineTo(arrow4X, arrow4Y);

        canvas.drawPath(path, paint);
    }

    private void drawText(Canvas canvas, PointF point){
        if(point == null || imageText == null){
            return;
        }

        point = sourceToViewCoord(point.x, point.y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(255, 255, 0, 0));

        paint.setTextSize(40);

        float textLeft = point.x;
        float textTop = point.y;

        // Each line break in the text starts a new line one text height lower, measured as descent
        // minus ascent at size 40, with every line left-aligned at the anchor x.
        String[] line = imageText.split("\n");
        float lineHeight = 0;
        for (String s : line) {
            lineHeight = paint.descent() - paint.ascent();
            canvas.drawText(s, textLeft, textTop, paint);
            textTop += lineHeight;
        }
    }

    /**
     * Restores an ellipse in source coordinates with the angle in radians. It does not call
     * invalidate, so the ellipse appears on the next redraw.
     */
    public void setEllipse(float x, float y, float rx, float ry, float angle){
        ellipseX = x;
        ellipseY = y;
        ellipseRx = rx;
        ellipseRy = ry;
        ellipseAngle = angle;

        ellipseReady = true;
    }

    public float getEllipseX(){
        return ellipseX;
    }

    public float getEllipseY(){
        return ellipseY;
    }

    public float getEllipseRx(){
        return ellipseRx;
    }

    public float getEllipseRy(){
        return ellipseRy;
    }

    public float getEllipseAngle(){
        return ellipseAngle;
    }

    private void drawEllipse(Canvas canvas, float x, float y, float rx, float ry, float angle){
        PointF center = sourceToViewCoord(x, y);
        PointF viewRx = sourceToViewCoord(x + rx, y);
        PointF viewRy = sourceToViewCoord(x, y + ry);

        if(viewRx == null || viewRy == null || center == null){
            return;
        }

        // The radii are measured along the screen axes from offsets in x and y, so they follow the
        // current zoom.
        float crx = Math.abs(viewRx.x - center.x);
        float cry = Math.abs(viewRy.y - center.y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.argb(255, 0, 0, 0));
        RectF rectF = new RectF(center.x - crx, center.y - cry, center.x + crx, center.y + cry);
        // The canvas is rotated about the centre, with radians turned into degrees (for example
        // π/2 becomes 90), so the axis-aligned oval comes out tilted.
        canvas.rotate(angle * 180 / (float) Math.PI, center.x, center.y);
        canvas.drawOval(rectF, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.argb(255, 255, 0, 0));
        canvas.drawOval(rectF, paint);
        // The rotation is undone afterwards so the markers drawn later in onDraw are not tilted.
        canvas.rotate(-angle * 180 / (float) Math.PI, center.x, center.y);

    }

    private void fitEllipse(){
        // Five points are the minimum that fix a general conic. A shorter stroke is kept as drawn
        // until the next stroke starts, and no ellipse is fitted.
        if(sPoints == null || sPoints.size() < 5){
            return;
        }

        // Copies the stroke into an n × 2 array of source x and y for the fitter.
        double[][] data = new double[sPoints.size()][2];
        for(int i=0; i < data.length; i++){
            data[i][0] = sPoints.get(i).x;
            data[i][1] = sPoints.get(i).y;
        }

        double[] coord = FitEllipse.direct(data);
        // param is read in the order centre x, centre y, first radius, second radius, rotation in
        // radians, which matches the meaning of the ellipse fields.
        double[] param = FitEllipse.varToDimensions(coord);

        // The ellipse fields are set even when the fit is rejected below, so the getters return
        // the last fit either way.
        ellipseX = (float) param[0];
        ellipseY = (float) param[1];
        ellipseRx = (float) param[2];
        ellipseRy = (float) param[3];
        ellipseAngle = (float) param[4];

        boundingBox = getEllipseBoundingBox(param);

        // The fit is shown only if both corners of its bounding box pass validatePoint in source
        // coordinates; otherwise a toast appears and ellipseReady stays false.
        if(validatePoint((float) boundingBox[0], (float) boundingBox[1], false) && validatePoint((float) boundingBox[2], (float) boundingBox[3], false)){
            ellipseReady = true;
        } else {
            MyUtil.getInstance().showToast(mContext, "Ellipse out of bound. Please try again");
        }

        //release the collected stroke points
        if (sPoints != null) {
            // The points are released after both outcomes, so the next stroke starts with an empty
            // list.
            sPoints.clear();
            sPoints = null;

        }
    }

    /**
     * Half-extents of the rotated ellipse along the axes. With a=50, b=30: theta=0 gives w=50,
     * h=30, and theta=π/2 gives w=30, h=50.
     */
    private double[] getEllipseBoundingBox(double[] param){
        double[] boundingBox = new double[4];  // {xLeft,yTop,xRight,yBottom}

        double xCenter = param[0];
        double yCenter = param[1];
        double a = param[2];
        double b = param[3];
        double theta = param[4];

        double w = Math.sqrt( (a*a)*Math.cos(theta)*Math.cos(theta)+(b*b)*Math.sin(theta)*Math.sin(theta) );
        double h = Math.sqrt( (a*a)*Math.sin(theta)*Math.sin(theta)+(b*b)*Math.cos(theta)*Math.cos(theta) );

        boundingBox[0] = xCenter - w;
        boundingBox[1] = yCenter - h;
        boundingBox[2] = xCenter + w;
        boundingBox[3] = yCenter + h;

        return boundingBox;
    }

    /**
     * Copies the given items into this view's own list, so later changes to the caller's list do
     * not affect drawing. The same holds for the tick and cross setters.
     */
    public void setArrowList(List<Arrow> arrowList){
        this.arrowList.clear();
        this.arrowList.addAll(arrowList);
    }

    /**
     * Returns the live list, so changes made through it show on the next redraw. The same holds
     * for the tick and cross getters.
     */
    public List<Arrow> getArrowList(){
        return arrowList;
    }

    /**
     * Removes only the most recent entry, acting as one-step undo; an empty list is left as it is.
     */
    public void deleteArrow(){
        if(this.arrowList.size() > 0) {
            this.arrowList.remove(this.arrowList.size() - 1);
        }
    }

    public void setTickList(List<PointF> tickList){
        this.tickList.clear();
        this.tickList.addAll(tickList);
    }

    public List<PointF> getTickList(){
        return tickList;
    }

    public void deleteTick(){
        if(this.tickList.size() > 0) {
            this.tickList.remove(this.tickList.size() - 1);
        }
    }

    public void setCrossList(List<PointF> crossList){
        this.crossList.clear();
        this.crossList.addAll(crossList);
    }

    public List<PointF> getCrossList(){
        return crossList;
    }

    public void deleteCross(){
        if(this.crossList.size() > 0) {
            this.crossList.remove(this.crossList.size() - 1);
        }
    }

    public void setImageText(String imageText){
        this.imageText = imageText;
    }

    public String getImageText(){
        return imageText;
    }

    /**
     * Clears both fields, so nothing is drawn until text and a position are set again.
     */
    public void deleteText(){
        imageTextPos = null;
        imageText = null;
    }

    public PointF getImageTextPos(){
        return imageTextPos;
    }

    public void setImageTextPos(PointF imageTextPos){
        this.imageTextPos = imageTextPos;
    }

}
