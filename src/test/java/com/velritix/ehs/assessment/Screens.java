/*
 * Drives the assessment screens from a test as a user and the system would. It signs in, refreshes
 * and taps rows of MainActivity's list, opens checklist items, answers dialogs, and hands back
 * results from the camera, the gallery and started screens. Most steps end with AppHost.idle() so
 * that queued work and pending loads finish before the caller reads views. File helpers place
 * images under the app's folder in external storage, and find uploads under the directory named by
 * the ehs.storage.dir system property. stored() reads an inspections document back as an
 * Inspection.
 */
package com.velritix.ehs.assessment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.activity.assessment.EditMarkActivity;
import com.velritix.ehs.other.DrawCircleView;
import com.velritix.ehs.other.assessment.Inspection;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Taps and reads for the assessment screens, as a user and the system would. */
final class Screens {
    /**
     * Holds only static helpers, so it has no instances.
     */
    private Screens() {
    }

    /** Signs in, runs the service MainActivity started and shows the assessment list. */
    static MainActivity signIn(String email) throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn(email);
        AppHost.next();
        return main;
    }

    /** Shows the assessment list again from the menu, which asks for it afresh. */
    static void refresh(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuAssessments));
        AppHost.idle();
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycleViewInspections);
    }

    /**
     * Joins the text of the row's direct children that are visible TextViews, each followed by a
     * '|'. A row showing "qa-open" then "Open" gives "qa-open|Open|". Nested views are not
     * searched, and the cast fails if the row is not a ViewGroup.
     */
    static String text(View row) {
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                text.append(((TextView) group.getChildAt(i)).getText()).append('|');
            }
        }
        return text.toString();
    }

    /** Taps the list row showing the inspection id and returns the screen it opens. */
    static Activity open(MainActivity main, String id) throws Exception {
        RecyclerView list = list(main);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Scrolls each position into view and idles before reading it, because
            // findViewHolderForAdapterPosition finds only holders that are currently bound.
            list.scrollToPosition(position);
            AppHost.idle();
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            // Matching on the '|' separators stops an id from matching a longer id that merely
            // contains it. The startsWith case covers an id shown in the first text view, which
            // has no leading '|'.
            if (text(row).contains("|" + id + "|") || text(row).startsWith(id + "|")) {
                row.performClick();
                // The click starts the detail screen, and AppHost.next() returns that started
                // activity.
                return AppHost.next();
            }
        }
        // Reached when no row's text carries the id, for example when the list was not refreshed
        // after the document was written.
        throw new AssertionError("No row for " + id);
    }

    /** Hands the finished screen's result to the one that started it, which then resumes. */
    static void returnTo(Activity parent, Activity child) {
        // Delivers the child's result code and result data to the parent, matched by the intent
        // that started the child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Pausing and resuming the parent reproduces coming back to it. onPostResume is protected
        // on Activity, so it is called by reflection.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
        ReflectionHelpers.callInstanceMethod(Activity.class, parent, "onPostResume");
        AppHost.idle();
    }

    /** Opens a checklist item (group, child) of the detail screen's expandable list. */
    static void openItem(Activity detail, int group, int child) {
        ExpandableListView items = detail.findViewById(R.id.checklistItemList);
        items.expandGroup(group);
        AppHost.idle();
        // The flat position counts group headers and expanded children from the top of the list.
        // Subtracting the first visible position turns it into an index among the current child
        // views, which holds only while that row is on screen.
        int flat = items.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        items.performItemClick(items.getChildAt(flat - items.getFirstVisiblePosition()), flat, 0);
        AppHost.idle();
    }

    static View statusRow(Activity detail, int index) {
        ListView rows = detail.findViewById(R.id.listViewStatus);
        // Returns null when the index goes past the status rows currently laid out.
        return rows.getChildAt(index);
    }

    static View imageCell(Activity detail, int status, int image) {
        // Reaches the image at the given index inside the media strip of one status row.
        return ((ViewGroup) statusRow(detail, status).findViewById(R.id.linearLayoutMediaList)).getChildAt(image);
    }

    static AlertDialog dialog() {
        // Returns the most recently shown AlertDialog, so call it only after the step that opens
        // the dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void press(AlertDialog dialog, int button) {
        // The buttons exist only once the dialog is shown. Idling lets the work started by the
        // click finish.
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    static void yes(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static Inspection stored(String id) {
        // Takes the task result directly, which assumes the read has already completed. toObject
        // gives null when the document does not exist.
        return FirebaseFirestore.getInstance().collection("inspections").document(id).get().getResult().toObject(Inspection.class);
    }

    static File storage(String path) {
        // Resolves a path under the directory given by the ehs.storage.dir system property, where
        // uploaded files are read back.
        return new File(System.getProperty("ehs.storage.dir"), path);
    }

    static File local(String name) {
        // The app's local folder for assessment images, under external storage.
        return new File(Environment.getExternalStorageDirectory(), "VelritixEHS/images/assessment/" + name);
    }

    static void image(File file, int width, int height) throws Exception {
        // Creates any missing parent folders first, since the JPEG write fails without them. It
        // then writes an all-black RGB image of the given size.
        file.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** Answers the camera the screen started with a photo of the given size at the path it chose. */
    static void takePhoto(Activity detail, int width, int height) throws Exception {
        Intent camera = shadowOf(detail).getNextStartedActivity();
        // A camera is expected to write where EXTRA_OUTPUT points. Only the last path segment is
        // kept as the file name, so the photo lands in the local assessment image folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(local(output.getLastPathSegment()), width, height);
        // The result data is null because a camera given EXTRA_OUTPUT returns the photo through
        // that file, not through the intent.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.idle();
    }

    /** Answers the gallery the screen started with the picked file, served as a content Uri. */
    static void pick(Activity detail, File picked) {
        // The picked result carries the content Uri that AppHost.galleryPick returns for the file,
        // rather than a file path.
        Uri uri = AppHost.galleryPick(picked);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.idle();
    }

    /** Draws a closed stroke round the middle of the loaded image, as a finger would. */
    static void drawRing(EditMarkActivity mark) throws Exception {
        DrawCircleView view = mark.findViewById(R.id.drawCircleView);
        // An off-screen bitmap the size of the view gives draw() something to render onto.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Keeps drawing until the view reports its image loaded, giving up at the limit of 5
        // passed to waitFor. Touches sent before that would land on an empty view.
        AppHost.waitFor(() -> {
            view.draw(canvas);
            return view.isImageLoaded();
        }, 5);
        // Centre of the view, with a radius of a quarter of its smaller side. A 400 by 600 view
        // gives a centre of (200, 300) and r = 100.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, r = Math.min(x, y) / 2;
        // The events share one down time and carry rising event times one millisecond apart, so
        // they read as a single gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + r, y, 0));
        // Twenty-four moves step 15 degrees each round an ellipse with horizontal radius r and
        // vertical radius r / 2. At k = 24 the angle is a full turn, so the stroke ends at (x + r,
        // y), where it began, closing the ring.
        for (int k = 1; k <= 24; k++) {
            double a = 2 * Math.PI * k / 24;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_MOVE, (float) (x + r * Math.cos(a)), (float) (y + r * Math.sin(a) / 2), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_UP, x + r, y, 0));
    }

    /** Lets an app answer the intent, as an installed camera or dialer would. */
    static void installHandler(Activity activity, Intent intent) {
        // A ResolveInfo with a package name and a class name is enough for the package manager to
        // report an app for the intent. The names point to no real activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
