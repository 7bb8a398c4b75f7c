/*
 * Plays the user and Android around the RFI screens under Robolectric: signing in, opening screens
 * started for a result and sending their results back, finding list rows by label, tapping menus
 * and dialogs, faking the camera and gallery, and reading or writing Firestore documents. The
 * static requests map links open to back. open stores the intent each screen was built from, and
 * back removes it to deliver that screen's result. Each open therefore needs a matching back.
 * Between steps, later advances the main looper's clock and AppHost.idle runs pending work, so
 * posted callbacks take effect before the next check.
 */
package com.velritix.ehs.rfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.activity.siteQualityInspection.EditRFIChecklistImageMarkActivity;
import com.velritix.ehs.other.DrawCircleView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Plays the user and the system around the RFI screens, as the app joins them from MainActivity. */
final class Rfi {
    /**
     * Firestore collection name for RFI documents; set and update write to it, and rfi1 reads
     * rfi-1 from it.
     */
    static final String RFIS = "site_quality_inspections";
    /**
     * Maps each screen built by open to the intent that started it; an entry lives until back
     * removes it.
     */
    private static final Map<Activity, Intent> requests = new HashMap<>();

    private Rfi() {
    }

    /** Signs in, lets the service start and opens the RFI list from the menu. */
    static MainActivity list(String email) throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn(email);
        // Runs the step after sign-in before the menu is used, then waits until the title contains
        // "(" as the sign that the list has loaded.
        AppHost.next();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuSiteQualityInspections));
        AppHost.waitFor(() -> main.getTitle().toString().contains("("), 5);
        return main;
    }

    /** Runs what is due within the next ms of the main thread's clock. */
    static void later(int ms) {
        // The main looper is paused, so nothing posted runs until this advances its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the screen the activity started for a result; the starter is paused meanwhile. */
    static Activity open(Activity from) {
        // Takes the most recent result request the starter made; if nothing was started, started
        // is null and the next lines throw.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Robolectric does not pause an activity when another is built separately, so onPause is
        // driven by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, from, "performPause");
        // setup takes the new screen through create, start and resume, and the 100 ms that follow
        // let its posted work run.
        Activity screen = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        requests.put(screen, started.intent);
        later(100);
        return screen;
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name a component, or getComponent returns null; a missing class
            // fails the test as an AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen has finished: its result reaches the starter, which resumes. */
    static void back(Activity from, Activity screen) {
        // If the screen was not opened through open, the removed intent is null and the result
        // goes out without a request.
        shadowOf(from).receiveResult(requests.remove(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Calls the hidden performResume(boolean, String) by reflection, so the starter gets
        // onResume as it would after a real return.
        ReflectionHelpers.callInstanceMethod(Activity.class, from, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        AppHost.idle();
    }

    static View row(Activity activity, int recyclerId, int labelId, String label) {
        later(50);
        RecyclerView list = activity.findViewById(recyclerId);
        // A RecyclerView binds only the rows in view, so each position is scrolled to and given 20
        // ms to bind; holders still unbound are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            later(20);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The label must match exactly; the first matching row is returned, and a missing
            // label fails the test.
            if (holder != null && label.equals(((TextView) holder.itemView.findViewById(labelId)).getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    static Activity openRfi(MainActivity main, String id) {
        // Clicking the row makes the list start the detail for a result, which open then builds.
        row(main, R.id.recycleViewSiteQualityInspections, R.id.inspectionId, id).performClick();
        return open(main);
    }

    static View subfield(Activity detail, String key) {
        return row(detail, R.id.recycleViewRfiChecklistSubfields, R.id.label, key);
    }

    /** The image cell of a subfield (only one image each in these tests). */
    static View cell(Activity detail, String key) {
        // Only the first image in the subfield's media list is reached.
        return ((ViewGroup) subfield(detail, key).findViewById(R.id.linearLayoutMediaList)).getChildAt(0);
    }

    static void pick(Activity add, int spinnerId, String label) {
        // Waits for the spinner's items to load, matches items by their toString text, and waits
        // again after selecting so the selection listener can run.
        later(200);
        Spinner spinner = add.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                later(200);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    /** Taps an item of the screen's options menu; false when it is not shown. */
    static boolean menu(Activity activity, int itemId) {
        later(50);
        // Finds the menu inside the decor view; an id that is not in the menu gives a null item
        // and throws.
        MenuItem item = actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(itemId);
        // An item that is hidden is not tapped, which lets a test check that a role cannot reach
        // an action.
        if (!item.isVisible()) {
            return false;
        }
        activity.onOptionsItemSelected(item);
        AppHost.idle();
        return true;
    }

    /**
     * Depth-first over the view tree, returning the first ActionMenuView in child order, or null
     * if there is none.
     */
    private static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        // The instanceof test in the loop condition skips views that have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Title and message are joined as "title: message", so one assertEquals checks both.
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }



    /** The camera writes its photo to the file the app named and returns OK. */
    static void takePhoto(Activity detail) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // Writes a 2400 x 1800 JPEG where the app asked the camera to save it, then answers OK
        // with no data intent, because the app reads the file it named.
        AppHost.jpeg(photo(started), 2400, 1800);
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.idle();
    }

    /** The file the app named for the camera's photo. */
    static File photo(ShadowActivity.IntentForResult camera) {
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri path begins with "/external/"; the rest is resolved under external
        // storage, so "/external/a/b.jpg" becomes a/b.jpg there.
        return new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
    }

    /** The gallery answers the pick with a content Uri whose data column is the picked file. */
    static void pickPhoto(Activity detail, String name) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // The picked file is an 800 x 600 JPEG in the cache directory, returned as a content Uri
        // through AppHost.galleryPick.
        File picked = new File(detail.getCacheDir(), name);
        AppHost.jpeg(picked, 800, 600);
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(AppHost.galleryPick(picked)));
        AppHost.idle();
    }


    /** The mark screen the detail opened: waits for its image, circles it if asked, types a remark, saves. */
    static void mark(Activity detail, boolean circle, String remark) throws Exception {
        Activity screen = open(detail);
        DrawCircleView image = screen.findViewById(R.id.drawCircleView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Waits at most 200 rounds of 20 ms on the looper plus 10 ms of real time. Each round also
        // draws the view on a 4 x 4 canvas. After 200 rounds it goes on even if the image is not
        // ready.
        for (int i = 0; i < 200 && !image.isReady(); i++) {
            later(20);
            Thread.sleep(10);
            image.draw(canvas);
        }
        if (circle) {
            long t = SystemClock.uptimeMillis();
            // The circle is centred in the view with a quarter of the smaller side as its radius;
            // a 400 x 300 view gives centre (200, 150) and radius 75.
            float x = image.getWidth() / 2f, y = image.getHeight() / 2f, r = Math.min(x, y) / 2;
            // Down at the top of the circle, then 24 moves 15 degrees apart through one full
            // clockwise turn, then up back at the top.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - r, 0));
            for (int i = 1; i <= 24; i++) {
                double a = Math.PI * i / 12;
                image.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                        (float) (x + r * Math.sin(a)), (float) (y - r * Math.cos(a)), 0));
            }
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y - r, 0));
        }
        if (remark != null) {
            ((TextView) screen.findViewById(R.id.imageRemarks)).setText(remark);
        }
        ((EditRFIChecklistImageMarkActivity) screen).onClickSaveMarker(null);
        back(detail, screen);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> doc(String path) {
        // The lambda can only write to an effectively final holder, so a one-slot array carries
        // the result out.
        Map<String, Object>[] data = new Map[1];
        // The path splits at its last slash, so "site_quality_inspections/rfi-1" gives the
        // collection and the document id.
        int slash = path.lastIndexOf('/');
        FirebaseFirestore.getInstance().collection(path.substring(0, slash)).document(path.substring(slash + 1)).get()
                .addOnCompleteListener(task -> data[0] = task.getResult().getData());
        // The result stays null unless the listener has run by the time idle returns.
        AppHost.idle();
        return data[0];
    }

    /** A field of a stored map by its dotted path, e.g. "rfiChecklistSubfields.1b.status". */
    @SuppressWarnings("unchecked")
    static Object field(Map<String, Object> data, String dotted) {
        Object value = data;
        // Walks nested maps one key at a time; once a key is missing, the rest of the path stays
        // null.
        for (String key : dotted.split("\\.")) {
            value = value == null ? null : ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    static void set(String id, Map<String, Object> data) {
        // set replaces the whole document, while update below changes one field and leaves the
        // rest.
        FirebaseFirestore.getInstance().collection(RFIS).document(id).set(data);
        AppHost.idle();
    }

    static void update(String id, String field, Object value) {
        FirebaseFirestore.getInstance().collection(RFIS).document(id).update(field, value);
        AppHost.idle();
    }

    static File stored(String name) {
        return new File(System.getProperty("ehs.storage.dir"), "rfi_images/rfi-1/" + name);
    }

    static File local(String name) {
        return new File(Environment.getExternalStorageDirectory(), "VelritixEHS/images/rfi/" + name);
    }

    /** rfi-1 of the seed at the given status, with one not-acceptable image (and its rectified one, if named) on 1b and 2a, stored remotely. */
    static Map<String, Object> rfi1(int status, String rectified1b, int approval1b, String rectified2a, int approval2a) throws Exception {
        // Copies the seeded document into a mutable map and overrides its status and dates;
        // dateRectified is set only for status 2.
        Map<String, Object> rfi = new HashMap<>(doc(RFIS + "/rfi-1"));
        rfi.put("status", status);
        rfi.put("dateSubmitted", new Date(1793000000000L));
        rfi.put("dateRectified", status == 2 ? new Date(1793100000000L) : null);
        Map<String, Object> subfields = new HashMap<>();
        // Subfield statuses are 0, 1, 1 and 2, and only 1b and 2a carry an image.
        subfields.put("1a", Map.of("status", 0, "images", Map.of()));
        subfields.put("1b", Map.of("status", 1, "images", Map.of("k1", image("a1b.jpg", rectified1b, approval1b))));
        subfields.put("2a", Map.of("status", 1, "images", Map.of("k2", image("a2a.jpg", rectified2a, approval2a))));
        subfields.put("2b", Map.of("status", 2, "images", Map.of()));
        rfi.put("rfiChecklistSubfields", subfields);
        return rfi;
    }

    private static Map<String, Object> image(String name, String rectified, int approval) throws Exception {
        // Each image file is written to the stored location before the document names it.
        AppHost.jpeg(stored(name), 800, 600);
        Map<String, Object> image = new HashMap<>();
        image.put("imageName", name);
        image.put("status", 1);
        // hashCode can be negative, so the offset ranges from -999 to 999 ms and gives different
        // names slightly different times.
        image.put("dateCreated", new Date(1792900000000L + name.hashCode() % 1000));
        if (rectified != null) {
            AppHost.jpeg(stored(rectified), 800, 600);
            image.put("rectifiedImageName", rectified);
            // A creator is recorded only with a rectified image, but the approval code is stored
            // either way.
            image.put("rectifiedImageCreatorId", "u-contractor");
        }
        image.put("rectifiedImageApproval", approval);
        return image;
    }
}
