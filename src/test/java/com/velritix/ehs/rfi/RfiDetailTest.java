/*
 * Exercises the RFI detail screen through the life of seeded rfi-1. It covers subfield status
 * radio buttons, photos from camera and gallery marked in the mark editor, image and RFI deletion,
 * the inspected, rectified and closed status steps, and report requests. Each test signs in with
 * Rfi.list and may rewrite rfi-1 with Rfi.set or Rfi.update before opening it with Rfi.openRfi.
 * Updates made while the screen is open are pushed to it, as the report test shows. Results are
 * read back from Firestore through rfi1 and onlyImage, and from the local and stored image files.
 */
package com.velritix.ehs.rfi;

import static com.velritix.ehs.rfi.Rfi.RFIS;
import static com.velritix.ehs.rfi.Rfi.cell;
import static com.velritix.ehs.rfi.Rfi.dialog;
import static com.velritix.ehs.rfi.Rfi.doc;
import static com.velritix.ehs.rfi.Rfi.field;
import static com.velritix.ehs.rfi.Rfi.local;
import static com.velritix.ehs.rfi.Rfi.menu;
import static com.velritix.ehs.rfi.Rfi.stored;
import static com.velritix.ehs.rfi.Rfi.subfield;
import static com.velritix.ehs.rfi.Rfi.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.activity.siteQualityInspection.EditRFIChecklistImageMarkActivity;
import com.velritix.ehs.activity.siteQualityInspection.SiteQualityInspectionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RfiDetailTest {

    private static Map<String, Object> rfi1() {
        return doc(RFIS + "/rfi-1");
    }

    private static Map<?, ?> onlyImage(String subfield) {
        // Takes the first value of the subfield's images map. That is enough only because each
        // test leaves at most one image per subfield; with no images, next() throws.
        return (Map<?, ?>) ((Map<?, ?>) field(rfi1(), "rfiChecklistSubfields." + subfield + ".images")).values().iterator().next();
    }

    @Test
    public void shoSetsEachSubfieldStatusAndAddsMarkedPhotosByCameraAndGallery() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Activity detail = Rfi.openRfi(main, "rfi-1");
        subfield(detail, "1b").findViewById(R.id.radioButtonNotAcceptable).performClick();
        subfield(detail, "2a").findViewById(R.id.radioButtonAcceptable).performClick();
        subfield(detail, "2b").findViewById(R.id.radioButtonNA).performClick();
        // The three buttons store Not acceptable as 1, Acceptable as 0 and N/A as 2.
        assertEquals("1 0 2", field(rfi1(), "rfiChecklistSubfields.1b.status") + " " + field(rfi1(), "rfiChecklistSubfields.2a.status")
                + " " + field(rfi1(), "rfiChecklistSubfields.2b.status"));

        subfield(detail, "2a").findViewById(R.id.imageButtonBrowseRFIChecklistImage).performClick();
        Rfi.pickPhoto(detail, "IMG 7.jpg");
        Rfi.mark(detail, false, null);
        // The gallery photo is stored under the RFI id as a prefix, with the space in "IMG 7.jpg"
        // turned into an underscore.
        assertEquals("rfi-1_IMG_7.jpg", onlyImage("2a").get("imageName"));

        // The camera app is installed so that the add button's capture intent has an activity to
        // start.
        AppHost.installCamera();
        subfield(detail, "1b").findViewById(R.id.imageButtonAddRFIChecklistImage).performClick();
        Rfi.takePhoto(detail);
        Rfi.mark(detail, true, "Course broken");
        Map<?, ?> photo = onlyImage("1b");
        assertEquals("Course broken", photo.get("remark"));
        assertEquals(1L, photo.get("status"));
        assertEquals("u-sho", photo.get("imageCreatorId"));
        // A marked photo keeps the ellipse drawn on it, and its horizontal radius is asserted to
        // be above 100.
        assertTrue((Double) photo.get("ellipseRx") > 100);
        String name = (String) photo.get("imageName");
        assertTrue(name.startsWith("rfi-1_"));

        // Uploads run in the background, so the test polls until both images are present in
        // storage.
        assertTrue(AppHost.waitFor(() -> stored(name).exists() && stored("rfi-1_IMG_7.jpg").exists(), 8));
        // The 1b cell shows the subfield's status label, not an image name.
        assertEquals("Not acceptable", ((TextView) cell(detail, "1b").findViewById(R.id._imageName)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSubfieldAddedToTheTemplateAfterTheRfiWasMadeTakesItsOwnStatus() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Map<String, Object> rfi = new HashMap<>(rfi1());
        // The subfields map is copied so that 2b can be removed. This makes rfi-1 lack a subfield
        // that the template still has, and the list is refreshed before the RFI is opened again.
        Map<String, Object> subfields = new HashMap<>((Map<String, Object>) rfi.get("rfiChecklistSubfields"));
        subfields.remove("2b");
        rfi.put("rfiChecklistSubfields", subfields);
        Rfi.set("rfi-1", rfi);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        Activity detail = Rfi.openRfi(main, "rfi-1");
        subfield(detail, "2b").findViewById(R.id.radioButtonNA).performClick();
        // Setting N/A on 2b writes 2 for 2b alone, while 1a keeps its 0 and 1b and 2a stay at -1.
        assertEquals("0 -1 -1 2", field(rfi1(), "rfiChecklistSubfields.1a.status") + " " + field(rfi1(), "rfiChecklistSubfields.1b.status")
                + " " + field(rfi1(), "rfiChecklistSubfields.2a.status") + " " + field(rfi1(), "rfiChecklistSubfields.2b.status"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmptyOrUnlocatablePhotoIsRefusedAndOneTakenWhileTheScreenWasRecreatedIsAdded() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Activity detail = Rfi.openRfi(main, "rfi-1");
        AppHost.installCamera();
        // The camera app returns OK with its file left empty; the gallery's pick is an empty file too.
        subfield(detail, "1b").findViewById(R.id.imageButtonAddRFIChecklistImage).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        // Rfi.photo gives the file that the capture intent asked the camera to write.
        File empty = Rfi.photo(camera);
        empty.createNewFile();
        // The camera result carries no data, so the screen has to read the file it requested
        // itself.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        subfield(detail, "2a").findViewById(R.id.imageButtonBrowseRFIChecklistImage).performClick();
        File picked = new File(detail.getCacheDir(), "empty.jpg");
        picked.createNewFile();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(AppHost.galleryPick(picked)));
        AppHost.idle();
        assertEquals("Error resize image", ShadowToast.getTextOfLatestToast());
        // A refused image leaves neither the empty capture file nor a local copy named after the
        // gallery file.
        assertFalse(empty.exists() || local("rfi-1_empty.jpg").exists());
        subfield(detail, "2a").findViewById(R.id.imageButtonBrowseRFIChecklistImage).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(AppHost.fileManagerPick(detail)));
        AppHost.idle();
        assertEquals("Error: image source not found", ShadowToast.getTextOfLatestToast());

        // The system recreates the screen while the camera is open.
        subfield(detail, "1b").findViewById(R.id.imageButtonAddRFIChecklistImage).performClick();
        camera = shadowOf(detail).getNextStartedActivityForResult();
        Bundle state = new Bundle();
        // Saving state and destroying the screen while the camera is open means only the saved
        // bundle can tell the rebuilt screen which file the camera was writing.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(detail, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(detail);
        SiteQualityInspectionDetailActivity again = Robolectric.buildActivity(SiteQualityInspectionDetailActivity.class, detail.getIntent())
                .setup(state).get();
        // A 2400×1800 JPEG is written to the requested file only after the screen has been
        // rebuilt.
        AppHost.jpeg(Rfi.photo(camera), 2400, 1800);
        again.onActivityResult(SiteQualityInspectionDetailActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        Rfi.mark(again, false, null);
        // The added image is named after the camera's file, which shows the pending capture path
        // survived the recreation.
        assertEquals(Rfi.photo(camera).getName(), onlyImage("1b").get("imageName"));
    }

    @Test
    public void anImageSavedBeforeItHasDownloadedKeepsItsMark() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Rfi.set("rfi-1", Rfi.rfi1(0, null, -1, null, -1));
        // The existing image k1 of subfield 1b is given an ellipseRx of 120.0, so the test can
        // check that the mark survives.
        Rfi.update("rfi-1", "rfiChecklistSubfields.1b.images.k1.ellipseRx", 120.0);
        Activity detail = Rfi.openRfi(main, "rfi-1");
        cell(detail, "1b").findViewById(R.id._image).performClick();
        // While the image downloads, the user backs out of the progress dialog, taps reset, types a remark and saves.
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        EditRFIChecklistImageMarkActivity screen = Robolectric.buildActivity(EditRFIChecklistImageMarkActivity.class, started.intent)
                .create().start().resume().get();
        // Backing out of the progress dialog leaves the image undownloaded while reset and save
        // still run.
        ShadowDialog.getLatestDialog().onBackPressed();
        screen.onResetMarkClicked(null);
        ((TextView) screen.findViewById(R.id.imageRemarks)).setText("Course broken");
        screen.onClickSaveMarker(null);
        shadowOf(detail).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppHost.idle();
        // The remark is saved and the earlier ellipse radius of 120.0 is kept, even though reset
        // was tapped on an image that never loaded.
        assertEquals("Course broken 120.0", onlyImage("1b").get("remark") + " " + onlyImage("1b").get("ellipseRx"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inspectedNeedsEverySubfieldSetAndEveryImageUploaded() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Map<String, Object> rfi = Rfi.rfi1(0, null, -1, null, -1);
        // The subfields map is copied into a HashMap so that the put below has a mutable map to
        // change.
        rfi.put("rfiChecklistSubfields", new HashMap<>((Map<?, ?>) rfi.get("rfiChecklistSubfields")));
        ((Map<String, Object>) rfi.get("rfiChecklistSubfields")).put("2b", Map.of("status", -1, "images", Map.of()));
        Rfi.set("rfi-1", rfi);
        local("a2a.jpg").getParentFile().mkdirs();
        // Moving a2a.jpg out of storage into the local folder leaves it on the device but
        // unuploaded, which makes it the one unsynced image reported below.
        Files.move(stored("a2a.jpg").toPath(), local("a2a.jpg").toPath());
        Activity detail = Rfi.openRfi(main, "rfi-1");

        // The first check fails because 2b is still at -1, and the dialog lists it.
        assertTrue(menu(detail, R.id.menuStatusInspected));
        assertEquals("Submission error: The following subfields are not set:\n2b", dialog());
        subfield(detail, "2b").findViewById(R.id.radioButtonNA).performClick();
        menu(detail, R.id.menuStatusInspected);
        assertEquals("Error proceeding: 1 unsynced image(s) detected. Please try again after all images are uploaded.\nReupload unsynced images?", dialog());
        // Confirming re-uploads the unsynced image, and the test polls until it reaches storage.
        yes();
        assertTrue(AppHost.waitFor(() -> stored("a2a.jpg").exists(), 8));
        menu(detail, R.id.menuStatusInspected);
        assertTrue(dialog().startsWith("Confirmation required"));
        yes();
        // Passing inspection finishes the screen, sets status 1, stamps dateSubmitted within the
        // last minute and records the signed-in inspector's name.
        assertTrue(detail.isFinishing());
        assertEquals(1L, rfi1().get("status"));
        assertTrue(((Date) rfi1().get("dateSubmitted")).getTime() > System.currentTimeMillis() - 60000);
        assertEquals("Kumar Selvam", rfi1().get("inspectorName"));
    }

    @Test
    public void contractorRectifiesByCameraAndGalleryAndRectifiedNeedsNoneMissingOrRejected() throws Exception {
        MainActivity main = Rfi.list("contractor@ehs.test");
        // rfi-1 is reseeded at status 1 with a rejected rectification on 1b and none on 2a. The
        // screen shows this as Inspected (Rejected).
        Rfi.set("rfi-1", Rfi.rfi1(1, "r1b.jpg", 0, null, -1));
        Activity detail = Rfi.openRfi(main, "rfi-1");
        assertEquals("Inspected (Rejected)", ((TextView) detail.findViewById(R.id.status)).getText().toString());
        menu(detail, R.id.menuStatusRectified);
        assertEquals("Error: There are items with missing rectification image. Please confirm all rectification images are completed", dialog());

        AppHost.installCamera();
        cell(detail, "2a").findViewById(R.id.rectifiedRfiImage).performClick();
        Rfi.takePhoto(detail);
        Rfi.mark(detail, false, "Joint refilled");
        Map<?, ?> rectified = onlyImage("2a");
        // A rectification photo records its remark and the contractor as its creator.
        assertEquals("Joint refilled u-contractor", rectified.get("rectifiedImageRemark") + " " + rectified.get("rectifiedImageCreatorId"));
        assertTrue(AppHost.waitFor(() -> stored((String) rectified.get("rectifiedImageName")).exists(), 8));
        menu(detail, R.id.menuStatusRectified);
        assertEquals("Error: There are rejected images. Please confirm all rejected images are resolved.", dialog());

        // A long click on an existing rectification asks to delete it. Confirming clears the name,
        // resets approval to -1 and removes the stored file, and a second long click, with nothing
        // left to delete, opens the gallery.
        cell(detail, "1b").findViewById(R.id.rectifiedRfiImage).performLongClick();
        yes();
        assertNull(onlyImage("1b").get("rectifiedImageName"));
        assertEquals(-1L, onlyImage("1b").get("rectifiedImageApproval"));
        assertFalse(stored("r1b.jpg").exists());
        cell(detail, "1b").findViewById(R.id.rectifiedRfiImage).performLongClick();
        Rfi.pickPhoto(detail, "course.jpg");
        Rfi.mark(detail, false, null);
        assertEquals("rfi-1_course.jpg", onlyImage("1b").get("rectifiedImageName"));
        String camera = (String) onlyImage("2a").get("rectifiedImageName");
        assertTrue(AppHost.waitFor(() -> stored(camera).exists() && stored("rfi-1_course.jpg").exists(), 8));

        menu(detail, R.id.menuStatusRectified);
        yes();
        assertTrue(detail.isFinishing());
        Map<String, Object> saved = rfi1();
        // Rectifying sets status 2, keeps the dateSubmitted read back with the RFI and stamps
        // dateRectified within the last minute.
        assertEquals(2L, saved.get("status"));
        // The submission date read back with the RFI is kept, and the rectification stamped now.
        assertEquals(new Date(1793000000000L), saved.get("dateSubmitted"));
        assertTrue(((Date) saved.get("dateRectified")).getTime() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void shoApprovesAndRejectsRectifiedImagesAndClosedNeedsNoneRejected() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Rfi.set("rfi-1", Rfi.rfi1(2, "r1b.jpg", -1, "r2a.jpg", -1));
        Activity detail = Rfi.openRfi(main, "rfi-1");
        // At status 2, the rectified step is not offered to sho.
        assertFalse(menu(detail, R.id.menuStatusRectified));
        cell(detail, "1b").findViewById(R.id.rectifiedRfiImage).performClick();
        Activity approval = Rfi.open(detail);
        approval.findViewById(R.id.rectifiedImageApproveButton).performClick();
        // Approving shows the approval mark before anything is saved.
        assertEquals(View.VISIBLE, approval.findViewById(R.id.rectifiedImageApproveMark).getVisibility());
        ((EditRFIChecklistImageMarkActivity) approval).saveMark();
        Rfi.back(detail, approval);
        cell(detail, "2a").findViewById(R.id.rectifiedRfiImage).performClick();
        approval = Rfi.open(detail);
        approval.findViewById(R.id.rectifiedImageRejectButton).performClick();
        ((EditRFIChecklistImageMarkActivity) approval).saveMark();
        Rfi.back(detail, approval);
        // Approval stores 1 along with the approver's id and date, while rejection stores 0 and
        // leaves the approver id null.
        assertEquals("1 u-sho", onlyImage("1b").get("rectifiedImageApproval") + " " + onlyImage("1b").get("rectifiedImageApprovalUserId"));
        assertNotNull(onlyImage("1b").get("rectifiedImageDateApproved"));
        assertEquals("0 null", onlyImage("2a").get("rectifiedImageApproval") + " " + onlyImage("2a").get("rectifiedImageApprovalUserId"));

        menu(detail, R.id.menuStatusClosed);
        // Closing is refused while any rectification is rejected, so 2a is approved before the
        // retry.
        assertEquals("Error: There are rejected images. Please confirm all rejected images are resolved.", dialog());
        cell(detail, "2a").findViewById(R.id.rectifiedRfiImage).performClick();
        approval = Rfi.open(detail);
        approval.findViewById(R.id.rectifiedImageApproveButton).performClick();
        ((EditRFIChecklistImageMarkActivity) approval).saveMark();
        Rfi.back(detail, approval);
        menu(detail, R.id.menuStatusClosed);
        yes();
        Map<String, Object> saved = rfi1();
        // Closing sets status 3, keeps the seeded dateRectified and adds dateClosed.
        assertEquals(3L, saved.get("status"));
        assertEquals(new Date(1793100000000L), saved.get("dateRectified"));
        assertNotNull(saved.get("dateClosed"));
    }

    @Test
    public void anImageIsDeletedWithItsFilesAndAContractorDeletesAnRfiInProgress() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Activity detail = Rfi.openRfi(main, "rfi-1");
        // sho has no delete item for this RFI, while the contractor below does.
        assertFalse(menu(detail, R.id.deleteSiteQualityInspection));
        AppHost.installCamera();
        subfield(detail, "1b").findViewById(R.id.imageButtonAddRFIChecklistImage).performClick();
        Rfi.takePhoto(detail);
        Rfi.mark(detail, false, null);
        String name = (String) onlyImage("1b").get("imageName");
        assertTrue(AppHost.waitFor(() -> stored(name).exists(), 8));
        cell(detail, "1b").findViewById(R.id._image).performLongClick();
        assertTrue(dialog().startsWith("Delete Image"));
        yes();
        // Deleting an image empties the subfield's images map and removes both the local and the
        // stored file.
        assertEquals(Map.of(), field(rfi1(), "rfiChecklistSubfields.1b.images"));
        assertFalse(local(name).exists() || stored(name).exists());

        MainActivity contractor = Rfi.list("contractor@ehs.test");
        Rfi.set("rfi-1", Rfi.rfi1(0, null, -1, null, -1));
        Activity mine = Rfi.openRfi(contractor, "rfi-1");
        assertTrue(menu(mine, R.id.deleteSiteQualityInspection));
        // Two confirmations come before the RFI is deleted.
        assertTrue(dialog().startsWith("RFI Modified"));
        yes();
        assertEquals("Delete RFI: Are you sure you want to delete this RFI?", dialog());
        yes();
        assertTrue(mine.isFinishing());
        assertNull(rfi1());
        // Deleting the RFI also removes the seeded images a1b.jpg and a2a.jpg from storage.
        assertFalse(stored("a1b.jpg").exists() || stored("a2a.jpg").exists());
        Rfi.back(contractor, mine);
        // The contractor's list drops to zero once it reloads.
        assertTrue(AppHost.waitFor(() -> contractor.getTitle().toString().equals("RFI List (0)"), 5));
    }

    @Test
    public void reportsAreRequestedThroughTheControlsAndAGeneratedOneIsViewed() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Activity detail = Rfi.openRfi(main, "rfi-1");
        // At status 0, only report generation is offered. Requesting a report writes the RFI id
        // into the generateStatus field of controls/rfi_reports.
        assertFalse(menu(detail, R.id.menuGenerateRectifiedPdf));
        assertFalse(menu(detail, R.id.menuDownloadPdf));
        assertTrue(menu(detail, R.id.menuGeneratePdf));
        assertEquals("rfi-1", doc("controls/rfi_reports").get("generateStatus"));

        // With reportFilename set to "Generating report" and the control cleared, the menu warns
        // that a report is in progress, and confirming requests it again.
        Rfi.update("rfi-1", "reportFilename", "Generating report");
        FirebaseFirestore.getInstance().collection("controls").document("rfi_reports").update("generateStatus", "");
        menu(detail, R.id.menuGeneratePdf);
        assertTrue(dialog().startsWith("Report Generation in progress"));
        yes();
        assertEquals("rfi-1", doc("controls/rfi_reports").get("generateStatus"));

        Rfi.update("rfi-1", "reportUrl", "https://reports.ehs.test/rfi-1.pdf");
        Rfi.update("rfi-1", "reportFilename", "RFI_rfi-1.pdf");
        // Waiting 50 ms lets the pushed update reach the report label.
        Rfi.later(50);
        assertEquals("RFI_rfi-1.pdf", ((TextView) detail.findViewById(R.id.report)).getText().toString());
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "Viewer";
        Intent probe = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(
                new File(detail.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf")), "application/pdf");
        // A PDF viewer is registered so that the view intent resolves to an app.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(probe, viewer);
        // Already downloaded: the download itself needs legacy storage, which Robolectric's download
        // manager does not allow above SDK 28.
        File report = new File(Environment.getExternalStorageDirectory(), "VelritixEHS/reports/rfi/RFI_rfi-1.pdf");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "%PDF-1.4".getBytes());
        assertTrue(menu(detail, R.id.menuDownloadPdf));
        Intent view = shadowOf(detail).getNextStartedActivity();
        // The report is served from external storage through the app's file provider, under its
        // external root, as application/pdf.
        assertEquals("application/pdf content://com.velritix.ehs.fileprovider/external/VelritixEHS/reports/rfi/RFI_rfi-1.pdf",
                view.getType() + " " + view.getData());

        Rfi.update("rfi-1", "status", 2);
        // Once the RFI is at status 2, the rectified report can be generated, and the request goes
        // to the separate rfi_rectified_reports control.
        assertTrue(menu(detail, R.id.menuGenerateRectifiedPdf));
        assertEquals("rfi-1", doc("controls/rfi_rectified_reports").get("generateStatus"));
    }
}
