/*
 * Drives the signed-in app end to end under Robolectric. Each test starts a fresh app through
 * AppHost and signs in with a seeded email, then works the screens by calling activity, fragment
 * and preference callbacks directly. It checks titles, toasts, view text, and files written under
 * the directory named by the ehs.storage.dir property. Upload work in AppService runs partly off
 * the main thread, so tests poll with AppHost.waitFor or step the main looper by hand instead of
 * asserting at once.
 */
package com.velritix.ehs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.fragment.FragmentAccount;
import com.velritix.ehs.fragment.FragmentInspections;
import com.velritix.ehs.fragment.FragmentInstructions;
import com.velritix.ehs.fragment.FragmentPQSHInspections;
import com.velritix.ehs.fragment.FragmentProjects;
import com.velritix.ehs.fragment.FragmentSettings;
import com.velritix.ehs.fragment.FragmentSiteQualityInspections;
import com.velritix.ehs.fragment.FragmentUpdateApp;
import com.velritix.ehs.other.User;
import com.velritix.ehs.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The fake menu item goes straight to onOptionsItemSelected, and the looper is idled so the
     * asynchronous fragment transaction commits; without it the container lookup could return the
     * previous fragment.
     */
    private static Fragment open(MainActivity main, int menuId) {
        main.onOptionsItemSelected(new RoboMenuItem(menuId));
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Calls the preference's click listener directly, so the key must exist and have a listener
     * set, or this throws NullPointerException.
     */
    private static void clickPreference(Fragment settings, String key) {
        Preference preference = ((FragmentSettings) settings).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        AppHost.idle();
    }

    /**
     * Uploaded objects are looked for as files under the temporary directory AppHost created for
     * this test.
     */
    private static File storedImage(String path) {
        return new File(System.getProperty("ehs.storage.dir"), path);
    }

    @Test
    public void signInRefusesAnEmptyOrUnknownEmailAndOpensMainForAUser() throws Exception {
        LoginActivity login = AppHost.start();
        EditText email = login.findViewById(R.id.email);
        // The sign-in button is found as the second child of the email field's parent, the same
        // way AppHost.signIn presses it.
        View button = ((ViewGroup) email.getParent()).getChildAt(1);

        // With the field empty, the click is refused with a toast.
        button.performClick();
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        email.setText("nobody@ehs.test");
        button.performClick();
        // An unknown email starts no activity, so next() returns null and only the toast reports
        // the refusal.
        assertNull(AppHost.next());
        assertEquals("Unknown email", ShadowToast.getTextOfLatestToast());

        email.setText("contractor@ehs.test");
        button.performClick();
        MainActivity main = (MainActivity) AppHost.next();
        // A successful sign-in finishes the login screen, and next() has also run the AppService
        // start the app requested.
        assertTrue(login.isFinishing());
        assertEquals("u-contractor", main.currentUser.getId());
        assertEquals(User.USER_ROLE_CONTRACTOR, main.currentUser.getRole());
        assertTrue(main.currentFragment instanceof FragmentInspections);
        assertTrue(AppService.isRunning());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn("qa@ehs.test");
        // Each row is {menu id, fragment class expected in the container, title prefix}. Prefixes
        // are compared because some titles append a count.
        Object[][] entries = {
                {R.id.menuInstructions, FragmentInstructions.class, "Inspection List"},
                {R.id.menuSiteQualityInspections, FragmentSiteQualityInspections.class, "RFI List"},
                {R.id.menuPqshInspections, FragmentPQSHInspections.class, "Inspection List"},
                {R.id.menuProjects, FragmentProjects.class, "Projects List"},
                {R.id.menuSettings, FragmentSettings.class, "Settings"},
                {R.id.menuAccount, FragmentAccount.class, "About"},
                {R.id.menuAssessments, FragmentInspections.class, "Assessment List"}};
        for (Object[] entry : entries) {
            Fragment shown = open(main, (Integer) entry[0]);
            assertEquals(entry[1], shown.getClass());
            assertTrue(main.getTitle().toString().startsWith((String) entry[2]));
        }
        // Assessments is opened last, so the full title checked here includes its count of one
        // entry.
        assertEquals("Assessment List (1)", main.getTitle().toString());
    }

    @Test
    public void aboutShowsTheSignedInUser() throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn("sho@ehs.test");
        // The About screen's fields come from the seeded record for this user.
        View about = open(main, R.id.menuAccount).getView();
        assertEquals("Kumar", ((EditText) about.findViewById(R.id.firstName)).getText().toString());
        assertEquals("sho@ehs.test", ((EditText) about.findViewById(R.id.email)).getText().toString());
        assertEquals("Velritix", ((EditText) about.findViewById(R.id.company)).getText().toString());
    }

    @Test
    public void queuedImagesWaitForWifiWhenTheSwitchIsOnAndUploadWhenItIsOff() throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn("qa@ehs.test");
        Fragment settings = open(main, R.id.menuSettings);
        // The switch is flipped on the preference object itself; AppService is expected to read
        // this setting when deciding whether a queued upload may start.
        TwoStatePreference wifiOnly = ((FragmentSettings) settings).findPreference(FragmentSettings.KEY_PREF_WIFI_IMAGE_UPLOAD);
        wifiOnly.setChecked(true);

        // The file name is reused as the stored object's name, under a folder named for the
        // inspection id.
        File photo = new File(main.getCacheDir(), "insp-9_photo.jpg");
        assertTrue(photo.createNewFile());
        Intent upload = new Intent(AppService.BROADCAST_ACTION_UPLOAD_IMAGE)
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_TYPE, 1)
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_ID, "insp-9")
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_IMAGE, photo.getName())
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_IMAGE_PATH, photo.getPath());
        LocalBroadcastManager.getInstance(main).sendBroadcast(upload);
        File stored = storedImage("instruction_images/insp-9/insp-9_photo.jpg");
        // A false result after the full 4 seconds shows the upload stayed queued while Wi-Fi-only
        // was on.
        assertFalse(AppHost.waitFor(stored::exists, 4));

        wifiOnly.setChecked(false);
        // Turning the switch off must release the queue by itself; no second broadcast is sent.
        assertTrue(AppHost.waitFor(stored::exists, 4));
    }

    /**
     * This is the same upload broadcast as above: inspection type 1 and id insp-9, with the file's
     * name and path as extras.
     */
    private static void queue(MainActivity main, File photo) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(AppService.BROADCAST_ACTION_UPLOAD_IMAGE)
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_TYPE, 1)
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_ID, "insp-9")
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_IMAGE, photo.getName())
                .putExtra(AppService.BROADCAST_DATA_INSPECTION_IMAGE_PATH, photo.getPath()));
    }

    @Test
    public void queuedImagesAreUploadedOnTheMainThreadAndAFailedOneWaitsForTheNextTrigger() throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn("qa@ehs.test");
        File photo = new File(main.getCacheDir(), "insp-9_photo.jpg");
        assertTrue(photo.createNewFile());
        queue(main, photo);
        AppHost.idle();
        // The connection check ends on its own thread while the main thread is busy elsewhere; the
        // queue, which the main thread's broadcasts change, waits for it.
        Thread.sleep(3500);
        File stored = storedImage("instruction_images/insp-9/insp-9_photo.jpg");
        // Nothing ran the main looper during the sleep, so the upload posted there has not
        // happened yet; waitFor idles it and the file should then appear within 2 s.
        assertFalse(stored.exists());
        assertTrue(AppHost.waitFor(stored::exists, 2));

        File second = new File(main.getCacheDir(), "insp-9_second.jpg");
        assertTrue(second.createNewFile());
        // The target path is made a non-empty directory, so a file cannot be written there.
        File refused = storedImage("instruction_images/insp-9/insp-9_second.jpg");
        assertTrue(refused.mkdirs() && new File(refused, "x").createNewFile()); // storage refuses the upload
        // The toast count is taken first so that exactly one new error toast can be checked
        // afterwards.
        int toasts = ShadowToast.shownToastCount();
        queue(main, second);
        // Task by task for 2 s: a retry that posts itself again would keep AppHost.idle() from returning.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                // runOneTask runs a single posted task, so a task that reposts itself runs once
                // per pass instead of trapping the loop.
                looper.runOneTask();
            }
        }
        // Exactly one toast in 2 s shows the failure was reported once and not retried on its own.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Error uploading image: insp-9_second.jpg", ShadowToast.getTextOfLatestToast());

        // Clearing the blocking directory and queuing again is the next trigger; the upload then
        // lands as a regular file.
        assertTrue(new File(refused, "x").delete() && refused.delete());
        queue(main, second);
        assertTrue(AppHost.waitFor(refused::isFile, 2));
    }

    @Test
    public void manualSyncUploadsTheInspectorsMissingImagesAndRefusesOthers() throws Exception {
        MainActivity manager = (MainActivity) AppHost.signIn("manager@ehs.test");
        clickPreference(open(manager, R.id.menuSettings), FragmentSettings.KEY_PREF_MANUAL_SYNC);
        assertEquals("This function is only available to inspector and contractor", ShadowToast.getTextOfLatestToast());
        // The refusal also starts no activity.
        assertNull(AppHost.next());

        MainActivity main = (MainActivity) AppHost.signIn("qa@ehs.test");
        // Builds an inspection owned by u-qa with status 0, whose checklist subfield A1 has one
        // status entry listing the image insp-8_a.jpg; manual sync should find this image missing
        // from storage.
        Map<String, Object> image = new HashMap<>();
        image.put("imageName", "insp-8_a.jpg");
        Map<String, Object> status = new HashMap<>();
        status.put("images", Collections.singletonList(image));
        Map<String, Object> inspection = new HashMap<>();
        inspection.put("inspectorId", "u-qa");
        inspection.put("status", 0);
        inspection.put("inspectionChecklistSubfields",
                Collections.singletonMap("A1", Collections.singletonMap("statusList", Collections.singletonList(status))));
        FirebaseFirestore.getInstance().collection("inspections").document("insp-8").set(inspection);
        // The local copy goes under external storage where assessment images are kept. mkdirs
        // returns false if the folder already exists, so this also asserts a fresh tree.
        File local = new File(Environment.getExternalStorageDirectory(), "VelritixEHS/images/assessment/insp-8_a.jpg");
        assertTrue(local.getParentFile().mkdirs() && local.createNewFile());

        clickPreference(open(main, R.id.menuSettings), FragmentSettings.KEY_PREF_MANUAL_SYNC);
        ResyncDataActivity sync = (ResyncDataActivity) AppHost.next();
        // The sync handler is called directly with a null view.
        sync.onClickStartSync(null);
        // Sync uploads land under images/<inspection id>/, a different folder from the
        // instruction_images used by the broadcast uploads above.
        assertTrue(AppHost.waitFor(() -> storedImage("images/insp-8/insp-8_a.jpg").exists(), 5));
    }

    @Test
    public void checkForUpdateShowsTheLatestVersion() throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn("qa@ehs.test");
        clickPreference(open(main, R.id.menuSettings), FragmentSettings.KEY_PREF_CHECK_APP_UPDATE);
        Fragment update = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(update instanceof FragmentUpdateApp);
        // The seeded latest version is 1.1 and the installed one is 1.0, and the update button is
        // expected to be enabled.
        assertEquals("1.1", ((TextView) update.getView().findViewById(R.id.latestAppVersion)).getText().toString());
        assertEquals("1.0", ((TextView) update.getView().findViewById(R.id.appName)).getText().toString());
        assertTrue(((Button) update.getView().findViewById(R.id.buttonUpdateApp)).isEnabled());
    }

    @Test
    public void aTappedProjectOpensItsScreen() throws Exception {
        MainActivity main = (MainActivity) AppHost.signIn("qa@ehs.test");
        ListView projects = open(main, R.id.menuProjects).getView().findViewById(R.id.listViewProjects);
        // populateItems makes the ListView build its rows so that performItemClick can act on
        // position 2, the third project, whose screen is titled Project 3.
        shadowOf(projects).populateItems();
        shadowOf(projects).performItemClick(2);
        ProjectActivity project = (ProjectActivity) AppHost.next();
        assertEquals("Project 3", project.getTitle().toString());
        assertEquals("Project 3", ((TextView) project.findViewById(R.id.projectName)).getText().toString());
    }
}
