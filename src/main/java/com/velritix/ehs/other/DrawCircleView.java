/*
 * Lets the user trace a loop with one finger over a zoomable image, and fits an ellipse to that
 * trace. onTouchEvent records sampled points in source-image coordinates. On finger lift,
 * fitEllipse passes them to FitEllipse and keeps the result only if its bounding box lies inside
 * the image. onDraw converts the stored source coordinates back to view coordinates on every
 * frame, so the trace or ellipse follows pan and zoom. Touches pass straight to the image view
 * until onImageLoaded has run or while editing is disabled; reset, setEllipse and the getters let
 * callers clear, restore or read the mark in source pixels.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.velritix.ehs.other.fitellipse.FitEllipse;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handling lives in onTouchEvent; the registered OnTouchListener returns false, so the
 * view's own onTouchEvent still receives every event.
 */
@SuppressLint("ClickableViewAccessibility")
public class DrawCircleView extends SubsamplingScaleImageView implements View.OnTouchListener {

    /**
     * Trace in source-image pixels; null until the first accepted move, and its first element is
     * the touch-down point.
     */
    private List<PointF> sPoints;
    private boolean drawing = false;
    private boolean imageLoaded = false;

    /**
     * View-pixel positions of the touch-down and of the last recorded sample; vPrevious is updated
     * in place as samples are added.
     */
    private PointF vStart;
    private PointF vPrevious;
    private PointF sStart;

    /**
     * Distance from sStart to the nearest image edge, used to cap circleRadius so the circle stays
     * inside the image.
     */
    private float maxRadius = 0;

    private PointF circleCenter;
    private float circleRadius = 0;

    private Context mContext;
    private boolean useFreeHandDrawing = true;

    /**
     * Derived from densityDpi, e.g. 480 dpi gives 8 px; it sets both the line width and the
     * minimum spacing between samples.
     */
    private int strokeWidth;
    /**
     * When true, onDraw shows the fitted ellipse instead of the raw trace; a new sample clears it.
     */
    private boolean ellipseReady = false;
    private boolean enableEditing = true;

    /**
     * Fitted ellipse in source pixels; ellipseAngle is in radians, as drawEllipse converts it to
     * degrees.
     */
    private float ellipseX = 0;
    private float ellipseY = 0;

    private float ellipseRx = 0;
    private float ellipseRy = 0;
    private float ellipseAngle = 0;

    public DrawCircleView(Context context) {
        this(context, null);
    }

    public DrawCircleView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initialise();
    }

    private void initialise() {
        float density = getResources().getDisplayMetrics().densityDpi;
        // The int cast truncates, e.g. 420 dpi gives 7.
        strokeWidth = (int) (density / 60f);

        this.setOnTouchListener(this);
    }

    public void setEnableEditing(boolean enableEditing) {
        this.enableEditing = enableEditing;
    }

    @Override
    protected void onImageLoaded() {
        super.onImageLoaded();
        // Until this runs, onTouchEvent hands every event to the image view, because coordinate
        // conversion needs a loaded source.
        imageLoaded = true;
    }

    /**
     * Last fitted ellipse's axis-aligned box {left, top, right, bottom} in source pixels.
     */
    double[] boudingBox;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();

        if (!imageLoaded) {
            return super.onTouchEvent(event);
        }

        if (!enableEditing) {
            return super.onTouchEvent(event);
        }

        // Only single-finger moves are consumed here; everything else also goes to the image view
        boolean consumed = false;

        // Reset on every event, so the freehand branch below is the one taken.
        useFreeHandDrawing = true;

        if (useFreeHandDrawing) {
            // getAction() keeps the pointer-index bits, so ACTION_POINTER_DOWN matches only
            // pointer index 0, while ACTION_POINTER_2_DOWN matches a second finger going down.
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    // A touch-down outside the image leaves vStart unset, so the moves that follow
                    // record nothing.
                    if (validatePoint(event.getX(), event.getY(), true)) {
                        vStart = new PointF(event.getX(), event.getY());
                        vPrevious = new PointF(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    invalidate();
                    drawing = false;

                    vPrevious = null;
                    vStart = null;
                    // Fitting runs only with five or more samples; a shorter trace stays in
                    // sPoints and later samples are appended to it.
                    fitEllipse();
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // Dropping the start point stops sampling, so a two-finger gesture reaches the
                    // image view for pinch zoom.
                    vStart = null;
                    vPrevious = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (validatePoint(event.getX(), event.getY(), true)) {
                        PointF sCoord = viewToSourceCoord(event.getX(), event.getY());
                        PointF sCurrent = new PointF(sCoord.x, sCoord.y);

                        PointF sStart2 = null;

                        if (vStart != null) {
                            sStart2 = viewToSourceCoord(vStart);
                            sStart2 = new PointF(sStart2.x, sStart2.y);
                        }

                        if (pointerCount == 1 && vStart != null) {
                            // Spacing is measured in view pixels, e.g. strokeWidth 8 needs a 40 px
                            // step on either axis, so spacing in source pixels shrinks as the user
                            // zooms in.
                            if (Math.abs(event.getX() - vPrevious.x) >= strokeWidth * 5 || Math.abs(event.getY() - vPrevious.y) >= strokeWidth * 5) {

                                if (sPoints == null) {
                                    sPoints = new ArrayList<>();
                                    // The touch-down point is converted at the current scale and
                                    // becomes the first sample.
                                    sPoints.add(sStart2);
                                }
                                sPoints.add(sCurrent);

                                vPrevious.x = event.getX();
                                vPrevious.y = event.getY();
                                drawing = true;
                                ellipseReady = false;

                                Log.d("DrawCircleView", "SWxH: " + this.getSWidth() + ", " + this.getSHeight() + " o: " + getAppliedOrientation() + " | vWxH: " + this.getWidth() + ", " + this.getHeight() + " | " + sCurrent.x + ", " + sCurrent.y);
                            }

                            invalidate();
                            // Marking the move consumed stops the image view from panning while
                            // drawing.
                            consumed = true;
                        } else if (pointerCount == 1) {
                            // A single-finger move with no start point is still consumed, so it
                            // neither draws nor pans.
                            consumed = true;
                        }
                    }
                    break;
            }
        } else {
            // In this mode, once a circle exists and no drag is in progress, all touches go to the
            // image view.
            if (circleCenter != null && !drawing) {
                return super.onTouchEvent(event);
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    vStart = new PointF(event.getX(), event.getY());
                    vPrevious = new PointF(event.getX(), event.getY());
                    sStart = viewToSourceCoord(vStart);
                    sStart = new PointF(sStart.x, sStart.y);
                    // The radius cap is the nearest edge, e.g. a 1000x800 image with a start at
                    // (100,300) gives min(900,100,500,300) = 100.
                    maxRadius = Math.min(Math.min(this.getSWidth() - sStart.x, sStart.x), Math.min(this.getSHeight() - sStart.y, sStart.y));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    invalidate();
                    drawing = false;

                    vPrevious = null;
                    vStart = null;
                    sStart = null;
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    vStart = null;
                    vPrevious = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    PointF sCoord = viewToSourceCoord(event.getX(), event.getY());
                    PointF sCurrent = new PointF(sCoord.x, sCoord.y);

                    if (pointerCount == 1 && vStart != null) {
                        if (Math.abs(event.getX() - vPrevious.x) >= strokeWidth * 1 || Math.abs(event.getY() - vPrevious.y) >= strokeWidth * 1) {
                            float difX = sCurrent.x - sStart.x;
                            float difY = sCurrent.y - sStart.y;
                            float dist = (float) Math.sqrt(difX * difX + difY * difY);

                            if (dist > maxRadius) {
                                circleRadius = maxRadius;
                            } else {
                                circleRadius = dist;
                            }
                            // circleCenter shares the sStart object; setting sStart to null later
                            // leaves circleCenter intact.
                            circleCenter = sStart;

                            vPrevious.x = event.getX();
                            vPrevious.y = event.getY();
                            drawing = true;

                            Log.d("DrawCircleView", "SWxH: " + this.getSWidth() + ", " + this.getSHeight() + " o: " + getAppliedOrientation() + " | " + circleCenter.x + ", " + circleCenter.y + ", " + circleRadius);
                        }

                        invalidate();
                        consumed = true;
                    } else if (pointerCount == 1) {
                        consumed = true;
                    }
                    break;
            }
        }

        // Reports the event as handled if this view consumed it or the image view did.
        if (!consumed && !super.onTouchEvent(event)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // isReady guards the sourceToViewCoord calls below, which need a loaded, sized image.
        if (!isReady()) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (useFreeHandDrawing) {
            if (ellipseReady) {
                drawEllipse(canvas, ellipseX, ellipseY, ellipseRx, ellipseRy, ellipseAngle);
            } else if (sPoints != null && sPoints.size() >= 2) {
                Path path = new Path();

                // The trace is smoothed with quadratic curves that use each sample as a control
                // point and end at midpoints. For samples (0,0), (10,0), (10,10), the curves end
                // at (5,0) and then (10,5), so the path stops short of the last sample.
                PointF vCoord = sourceToViewCoord(sPoints.get(0).x, sPoints.get(0).y);
                float xc = vCoord.x;
                float yc = vCoord.y;
                path.moveTo(vCoord.x, vCoord.y);

                for (int i = 1; i < sPoints.size(); i++) {
                    vCoord = sourceToViewCoord(sPoints.get(i).x, sPoints.get(i).y);
                    float x = vCoord.x;
                    float y = vCoord.y;
                    float mx = (x + xc) / 2;
                    float my = (y + yc) / 2;
                    path.quadTo(xc, yc, mx, my);

                    xc = x;
                    yc = y;
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);

                // Drawn twice, as a wide black stroke under a narrow blue one, so the line stays
                // visible on light or dark images.
                paint.setStrokeWidth(strokeWidth * 2);
                paint.setColor(Color.BLACK);
                canvas.drawPath(path, paint);

                paint.setStrokeWidth(strokeWidth);
                paint.setColor(Color.argb(255, 51, 181, 229));
                canvas.drawPath(path, paint);
            }
        } else {
            drawCircle(canvas, circleCenter, circleRadius);
        }
    }

    /**
     * With scale true the point is treated as view pixels and converted first. Bounds are
     * inclusive. At 90 or 270 degrees, x is checked against source height and y against source
     * width.
     */
    private boolean validatePoint(float x, float y, boolean scale) {
        PointF p;
        if (scale) {
            p = viewToSourceCoord(x, y);
        } else {
            p = new PointF(x, y);
        }

        if (getAppliedOrientation() == ORIENTATION_90 || getAppliedOrientation() == ORIENTATION_270) {
            if (p.y < 0 || p.y > getSWidth() || p.x < 0 || p.x > getSHeight()) {
                return false;
            }
        } else {
            if (p.x < 0 || p.x > getSWidth() || p.y < 0 || p.y > getSHeight()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the trace and both marks and redraws; the touch-down points are left as they are.
     */
    public void reset() {
        if (sPoints != null) {
            sPoints.clear();
            sPoints = null;
        }
        circleCenter = null;
        circleRadius = 0;
        ellipseX = 0;
        ellipseY = 0;
        ellipseRx = 0;
        ellipseRy = 0;
        ellipseAngle = 0;
        ellipseReady = false;
        invalidate();
    }

    private void drawCircle(Canvas canvas, PointF center, float radius) {
        if (center == null || radius <= 0) {
            return;
        }

        PointF vc = sourceToViewCoord(center.x, center.y);
        // Scaling is uniform, so the view radius is taken from one point a radius to the right of
        // the center.
        float vr = Math.abs(sourceToViewCoord(center.x + radius, center.y).x - vc.x);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(vc.x, vc.y, vr, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.argb(255, 255, 0, 0));
        canvas.drawCircle(vc.x, vc.y, vr, paint);
    }

    /**
     * Marks the ellipse ready but does not invalidate, so the caller must trigger a redraw.
     */
    public void setEllipse(float x, float y, float rx, float ry, float angle) {
        this.ellipseX = x;
        this.ellipseY = y;
        this.ellipseRx = rx;
        this.ellipseRy = ry;
        this.ellipseAngle = angle;
        this.ellipseReady = true;
    }

    public float getMarkX() {
        // Returns 0 when no circle has been drawn.
        return circleCenter == null ? 0 : circleCenter.x;
    }

    public float getMarkY() {
        return circleCenter == null ? 0 : circleCenter.y;
    }

    public float getMarkR() {
        return circleRadius;
    }

    public float getEllipseX() {
        return ellipseX;
    }

    public float getEllipseY() {
        return ellipseY;
    }

    public float getEllipseRx() {
        return ellipseRx;
    }

    public float getEllipseRy() {
        return ellipseRy;
    }

    public float getEllipseAngle() {
        return ellipseAngle;
    }

    private void drawEllipse(Canvas canvas, float x, float y, float rx, float ry, float angle) {
        PointF center = sourceToViewCoord(x, y);
        // Both radii come from unrotated offsets along the x and y axes; the rotation is applied
        // to the canvas instead.
        PointF xx = sourceToViewCoord(x + rx, y);
        PointF yy = sourceToViewCoord(x, y + ry);

        float xRadius = Math.abs(xx.x - center.x);
        float yRadius = Math.abs(yy.y - center.y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.BLACK);

        RectF rectf = new RectF(center.x - xRadius, center.y - yRadius, center.x + xRadius, center.y + yRadius);

        // angle is in radians; rotate around the ellipse center, then restore
        canvas.rotate(angle * 180 / (float) Math.PI, center.x, center.y);

        canvas.drawOval(rectf, paint);

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.argb(255, 255, 0, 0));
        canvas.drawOval(rectf, paint);

        // Rotating back by the same angle around the same center restores the canvas for later
        // drawing.
        canvas.rotate(-angle * 180 / (float) Math.PI, center.x, center.y);
    }

    private void fitEllipse() {
        // Five points is the minimum needed to determine a general conic.
        if (sPoints != null && sPoints.size() >= 5) {
            Log.d("XXXXXX", "vvvv: " + sPoints.size());
            double[][] vv = new double[sPoints.size()][2];
            for (int j = 0; j < vv.length; j++) {
                vv[j][0] = sPoints.get(j).x;
                vv[j][1] = sPoints.get(j).y;
                Log.d("XXXXXX", "vvvv: " + vv[j][0] + ", " + vv[j][1]);
            }

            // The coefficients are read in the order the log line prints them: x², xy, y², x, y
            // and the constant term.
            double[] coeff = FitEllipse.direct(vv);

            for (int k = 0; k < coeff.length; k++) {
                Log.d("XXXXXX", "" + coeff[k]);
            }
            Log.d("XXXXX", coeff[0] + "x^2 + " + coeff[1] + "xy + " + coeff[2] + "y^2 + " + coeff[3] + "x + " + coeff[4] + "y + " + coeff[5]);

            // dimension is read as center x, center y, two radii and the angle in radians,
            // matching the fields below.
            double[] dimension = FitEllipse.varToDimensions(coeff);
            Log.d("XXXXX", dimension[0] + ", " + dimension[1] + ", " + dimension[2] + ", " + dimension[3] + ", " + dimension[4]);

            ellipseX = (float) dimension[0];
            ellipseY = (float) dimension[1];
            ellipseRx = (float) dimension[2];
            ellipseRy = (float) dimension[3];
            ellipseAngle = (float) dimension[4];
            // The box is already in source pixels, so its corners are checked below with scale
            // false.
            boudingBox = getEllipseBoundingBox(dimension);

            Log.d("XXXXXB", boudingBox[0] + ", " + boudingBox[1] + ", " + boudingBox[2] + ", " + boudingBox[3]);

            // The ellipse fields are set even when the box is rejected; only ellipseReady stays
            // false, so the getters still return the rejected values.
            if (!validatePoint((float) boudingBox[0], (float) boudingBox[1], false)
                    || !validatePoint((float) boudingBox[2], (float) boudingBox[3], false)) {
                MyUtil.getInstance().showToast(mContext, "Ellipse out of bound. Please try again");
            } else {
                ellipseReady = true;
            }

            // The trace is discarded whether or not the fit was accepted, so the next gesture
            // starts a new list.
            if (sPoints != null) {
                sPoints.clear();
                sPoints = null;
            }
        }
    }

    // Axis-aligned bounding box {left, top, right, bottom} of the rotated ellipse
    private double[] getEllipseBoundingBox(double[] dim) {
        double x = dim[0];
        double y = dim[1];
        double rx = dim[2];
        double ry = dim[3];
        double angle = dim[4];

        // Half-extents of a rotated ellipse, ux = sqrt(rx²cos²θ + ry²sin²θ); e.g. rx 4, ry 2 at 90
        // degrees gives ux 2 and uy 4.
        double ux = Math.sqrt(rx * rx * Math.cos(angle) * Math.cos(angle) + ry * ry * Math.sin(angle) * Math.sin(angle));
        double uy = Math.sqrt(rx * rx * Math.sin(angle) * Math.sin(angle) + ry * ry * Math.cos(angle) * Math.cos(angle));

        return new double[]{x - ux, y - uy, x + ux, y + uy};
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to onTouchEvent.
        return false;
    }
}
