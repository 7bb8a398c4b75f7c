/*
 * Drives the assessment screens under Robolectric the way a signed-in user would, then checks the
 * screen text and the document stored in Firestore. Each test signs a role in, seeds or changes
 * documents in the "inspections" collection, and works the list, add, detail and mark screens
 * through clicks, dialogs and menu items. The private helpers create an open assessment, open its
 * detail screen, add a status entry through its dialog and read back the first entry's images.
 * AppHost.idle() follows most steps so that posted work and listeners settle before the next
 * assertion. Uploads are polled with AppHost.waitFor and a limit of 10, and some helpers rebuild a
 * screen from its Intent to catch it before its data arrives or while it is recreated.
 */
package com.velritix.ehs.assessment;

import static com.velritix.ehs.assessment.Screens.dialog;
import static com.velritix.ehs.assessment.Screens.imageCell;
import static com.velritix.ehs.assessment.Screens.list;
import static com.velritix.ehs.assessment.Screens.local;
import static com.velritix.ehs.assessment.Screens.open;
import static com.velritix.ehs.assessment.Screens.openItem;
import static com.velritix.ehs.assessment.Screens.refresh;
import static com.velritix.ehs.assessment.Screens.returnTo;
import static com.velritix.ehs.assessment.Screens.signIn;
import static com.velritix.ehs.assessment.Screens.statusRow;
import static com.velritix.ehs.assessment.Screens.storage;
import static com.velritix.ehs.assessment.Screens.stored;
import static com.velritix.ehs.assessment.Screens.text;
import static com.velritix.ehs.assessment.Screens.type;
import static com.velritix.ehs.assessment.Screens.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.activity.assessment.AddInspectionActivity;
import com.velritix.ehs.activity.assessment.EditMarkActivity;
import com.velritix.ehs.activity.assessment.InspectionDetailActivity;
import com.velritix.ehs.activity.assessment.InspectionDetailContractorActivity;
import com.velritix.ehs.fragment.FragmentInspectionSubfieldDetail;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatus;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatusImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each job of the assessments, run from sign-in through MainActivity's list as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AssessmentJobsTest {
    /**
     * getInstance returns the default Firestore instance, so every seed, update and read in these
     * tests goes to the same database the screens query.
     */
    private static final FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /** An open assessment of the QA inspector for the contractor user, on the seeded template. */
    private static void openAssessment(MainActivity main, String id) {
        // Every field a list row or detail screen reads is set here; the ids refer to the
        // township, project, template and users the other assertions expect, and the template id
        // is the one the edit test later checks is kept.
        Map<String, Object> fields = new HashMap<>();
        fields.put("inspectionId", id);
        fields.put("checklistTemplateId", "ct-1");
        fields.put("townshipId", "t-1");
        fields.put("townshipName", "Bandar Sentosa");
        fields.put("projectId", "p-1");
        fields.put("projectName", "Sentosa Residences");
        fields.put("inspectorId", "u-qa");
        fields.put("inspectorName", "Daniel Lim");
        fields.put("contractorId", "u-contractor");
        // Open status keeps the assessment editable by its inspector, unlike the submitted seeded
        // one, whose area input the detail test finds hidden.
        fields.put("status", Inspection.STATUS_OPEN);
        fields.put("dateCreated", new Date());
        // set replaces any document with this id, so seeding the same id again, as the contractor
        // half of the first test does, still leaves one document.
        db().collection("inspections").document(id).set(fields);
        // The write is asynchronous and the list only shows what its query returns, so the list is
        // refreshed before callers read the title count.
        refresh(main);
    }

    private static InspectionDetailActivity openDetail(MainActivity main, String id) throws Exception {
        // The cast only holds for a role that gets the inspector's screen; contractor tests cast
        // the result of open to the contractor detail screen instead.
        InspectionDetailActivity detail = (InspectionDetailActivity) open(main, id);
        // Lets the document and template loads finish so the checklist is filled before the caller
        // opens an item.
        AppHost.idle();
        return detail;
    }

    /**
     * With area null the area box in the dialog is left untouched, so the value typed into the
     * screen's area field is used; an empty string is typed as is and triggers the missing-area
     * error.
     */
    private static void addStatus(InspectionDetailActivity detail, String area, String comply, String notComply) {
        detail.findViewById(R.id.buttonAddNewStatus).performClick();
        AppHost.idle();
        // dialog() is read right after the click and the idle, so it is the entry dialog the add
        // button just showed.
        AlertDialog entry = dialog();
        if (area != null) {
            type(entry, R.id.editTextArea, area);
        }
        type(entry, R.id.editTextComply, comply);
        type(entry, R.id.editTextNotComply, notComply);
        // When validation fails the entry is not stored and the reason appears as a toast, which
        // is what the callers assert on.
        yes(entry);
    }

    private static List<InspectionChecklistSubfieldStatusImage> images(String id) {
        // Reads item A1's first status entry from the stored document; it throws if A1 has no
        // entry yet, so call it only after one is stored.
        return stored(id).getInspectionChecklistSubfields().get("A1").getStatusList().get(0).getImages();
    }

    @Test
    public void theListShowsAnInspectorsOwnAssessmentsAndAContractorsSubmittedOnes() throws Exception {
        MainActivity qa = signIn("qa@ehs.test");
        String row = text(list(qa).getChildAt(0));
        // The row is compared as '|'-separated text, so the order of id, inspector, contractor,
        // template, score and read state is part of what is checked.
        assertTrue(row, row.contains("|insp-1|Daniel Lim|Build Co - Farid Hassan|Workplace Safety Checklist|S|87.5%|Unread|"));
        openAssessment(qa, "sho-open");
        // Moving the inspector after creation is what takes this assessment out of the QA user's
        // list.
        db().collection("inspections").document("sho-open").update("inspectorId", "u-sho");
        openAssessment(qa, "qa-open");
        assertEquals("Assessment List (2)", qa.getTitle().toString());

        MainActivity contractor = signIn("contractor@ehs.test");
        // Rewriting the open assessment does not raise the contractor's count above 1, because
        // only the submitted one is listed for them.
        openAssessment(contractor, "qa-open");
        assertEquals("Assessment List (1)", contractor.getTitle().toString());
        assertTrue(text(list(contractor).getChildAt(0)).contains("|insp-1|"));
        // Contractors cannot create assessments, so the add button is expected to be hidden.
        assertNotEquals(View.VISIBLE, contractor.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void loadMoreAsksForTheNextPage() throws Exception {
        // 21 new assessments plus the seeded one make 22, while the first page stops at 20; one
        // load-more click is expected to bring in the other 2.
        MainActivity main = signIn("manager@ehs.test");
        for (int i = 0; i < 21; i++) {
            openAssessment(main, "page-" + i);
        }
        assertEquals("Assessment List (20)", main.getTitle().toString());
        main.findViewById(R.id.textLoadMoreData).performClick();
        AppHost.idle();
        assertEquals("Assessment List (22)", main.getTitle().toString());
    }

    @Test
    public void theAdvancedViewShowsTheFullStatusAndIsRemembered() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        // Calling onOptionsItemSelected with a RoboMenuItem runs the menu handler without showing
        // the options menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdvanceView));
        AppHost.idle();
        // In the advanced view the row begins with the id and the full date and time rather than
        // with a separator, and shows the full status label instead of the short read state.
        assertTrue(text(list(main).getChildAt(0)).startsWith("insp-1|(Mon) 02/11/2026 - 09:30:00|Bandar Sentosa|"));
        assertTrue(text(list(main).getChildAt(0)).contains("|Submitted to contractor (Unread)|87.5%|"));

        // Switching to another section and back rebuilds the list; the row still starting with the
        // id shows the advanced choice was kept.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuSiteQualityInspections));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuAssessments));
        AppHost.idle();
        assertTrue(text(list(main).getChildAt(0)).startsWith("insp-1|"));
    }

    @Test
    public void anInspectorCreatesAnAssessmentAndSeesItListed() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        // The add button starts the add screen, and AppHost.next() returns the screen that click
        // started.
        main.findViewById(R.id.fab).performClick();
        AddInspectionActivity add = (AddInspectionActivity) AppHost.next();
        ((Spinner) add.findViewById(R.id.townshipList)).setSelection(1);
        AppHost.idle();
        ((Spinner) add.findViewById(R.id.contractorList)).setSelection(0);
        ((Spinner) add.findViewById(R.id.checklistTemplateList)).setSelection(1);
        AppHost.idle();
        // The date dialog comes first and its OK opens the time dialog, so each is fetched as the
        // latest dialog after the previous one is confirmed.
        add.showDatePickerDialog(null);
        AppHost.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, yet the stored month-year is expected to end in 11, so
        // it is saved as the year followed by the 1-based month.
        date.updateDate(2026, Calendar.NOVEMBER, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.save).performClick();
        AppHost.idle();
        // Save finishes the add screen only when the input is accepted.
        assertTrue(add.isFinishing());
        // Delivers the add screen's result back to the list so its title and rows are refreshed.
        returnTo(main, add);

        assertEquals("Assessment List (2)", main.getTitle().toString());
        // The new assessment is expected as the first row; its id sits at index 4 of the split row
        // text.
        String id = text(list(main).getChildAt(0)).split("\\|")[4];
        Inspection created = stored(id);
        assertEquals(Arrays.asList("t-2", "Taman Harmoni", "p-3", "Harmoni Villas", "u-contractor", "ct-1", "Workplace Safety Checklist", "u-qa", "Daniel Lim", Inspection.STATUS_OPEN),
                Arrays.asList(created.getTownshipId(), created.getTownshipName(), created.getProjectId(), created.getProjectName(), created.getContractorId(),
                        created.getChecklistTemplateId(), created.getChecklistTemplateVersion(), created.getInspectorId(), created.getInspectorName(), created.getStatus()));
        // A new assessment's submitted date starts equal to its created date.
        assertEquals(created.getDateCreated(), created.getDateSubmitted());
        assertEquals(202611, created.getInspectionMonthYear());
    }

    /** Builds the screen the app started last, shown but with none of its data arrived yet. */
    private static <T extends Activity> ActivityController<T> openedBeforeItsData(Class<T> type) {
        // Takes the Intent the app last started and builds that screen through resume without
        // idling, so none of its asynchronous loads have returned yet.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, opened).create().start().resume();
    }

    @Test
    public void savingBeforeTheTemplatesArriveIsRefusedAndOnlyTheLastPickedTownshipsProjectsAreListed() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        main.findViewById(R.id.fab).performClick();
        ActivityController<AddInspectionActivity> screen = openedBeforeItsData(AddInspectionActivity.class);
        AddInspectionActivity add = screen.get();
        // Saving before the template list has loaded is refused with a toast, not saved.
        add.findViewById(R.id.save).performClick();
        assertEquals("Error: Inspection type not assigned", ShadowToast.getTextOfLatestToast());
        // Only now is the screen made visible and its loads allowed to finish.
        screen.visible();
        AppHost.idle();

        // Taman Harmoni, then Bandar Sentosa again, before the first pick's projects arrive.
        Spinner townships = add.findViewById(R.id.townshipList);
        // Both selections are sent to the listener with no idle between them, so two project loads
        // are pending at once; only the later pick's two projects are expected in the spinner.
        townships.getOnItemSelectedListener().onItemSelected(townships, null, 1, 1);
        townships.getOnItemSelectedListener().onItemSelected(townships, null, 0, 0);
        AppHost.idle();
        Spinner projects = add.findViewById(R.id.projectList);
        assertEquals(2, projects.getCount());
        assertEquals("Sentosa Commercial Hub", projects.getSelectedItem().toString());
    }

    @Test
    public void editingMovesTheAssessmentToAnotherProjectAndKeepsItsTemplate() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        // The edit menu item reopens the add screen in edit mode with the template spinner
        // disabled, which keeps the template id unchanged.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.editInspection));
        AddInspectionActivity edit = (AddInspectionActivity) AppHost.next();
        assertEquals("Edit Assessment", edit.getTitle().toString());
        assertFalse(edit.findViewById(R.id.checklistTemplateList).isEnabled());
        Spinner projects = edit.findViewById(R.id.projectList);
        assertEquals("Sentosa Residences", projects.getSelectedItem().toString());
        // Index 0 is the other project of the same township, stored as p-2 with the township name
        // unchanged.
        projects.setSelection(0);
        AppHost.idle();
        edit.findViewById(R.id.save).performClick();
        AppHost.idle();
        // After returning, the detail screen shows the edited project's name, as the last
        // assertion checks.
        returnTo(detail, edit);

        Inspection edited = stored("qa-open");
        assertEquals("p-2", edited.getProjectId());
        assertEquals("Bandar Sentosa", edited.getTownshipName());
        assertEquals("ct-1", edited.getChecklistTemplateId());
        assertEquals(edited.getProjectName(), ((TextView) detail.findViewById(R.id.projectName)).getText().toString());
    }

    @Test
    public void theInspectorOpensTheChecklistFromTheStoredTemplate() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        InspectionDetailActivity detail = openDetail(main, "insp-1");
        // The template is stored as a JSON file under the app's external "templates" folder once
        // the detail screen has loaded it.
        assertTrue(new File(detail.getExternalFilesDir("templates"), "assessment/workplace_safety_v1.json").exists());
        android.widget.ExpandableListAdapter items = ((android.widget.ExpandableListView) detail.findViewById(R.id.checklistItemList)).getExpandableListAdapter();
        // A group label is its code and title, with the text in parentheses on a second line when
        // the template gives one.
        assertEquals(Arrays.asList("A - Scaffolding\n(Working platforms above 2 m)", "B - Electrical"), Arrays.asList(items.getGroup(0), items.getGroup(1)));
        assertEquals("A2 - Scaffold tag displayed and current", items.getChild(0, 1).toString());
        assertEquals("Build Co - Farid Hassan", ((TextView) detail.findViewById(R.id.contractorName)).getText().toString());
        assertEquals("Submitted to contractor (Unread)", ((TextView) detail.findViewById(R.id.status)).getText().toString());
        // Opening the assessment as its inspector clears the notifyInspector flag.
        assertFalse(stored("insp-1").isNotifyInspector());
        // Submitted: the inspector may read it but no longer edit it.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutAreaInput).getVisibility());
    }

    @Test
    public void aDetailScreenLeftBeforeItsTemplateIsFoundStartsNoDownloadOrListener() throws Exception {
        // Runs once for each role, since the two roles open different detail screens.
        for (String email : Arrays.asList("qa@ehs.test", "contractor@ehs.test")) {
            MainActivity main = signIn(email);
            // The row click starts the role's detail screen, which is then built without idling so
            // its template lookup is still pending.
            list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
            Class<? extends Activity> screen = email.startsWith("qa") ? InspectionDetailActivity.class : InspectionDetailContractorActivity.class;
            ActivityController<? extends Activity> detail = openedBeforeItsData(screen);
            detail.get().onBackPressed();
            // The screen is left and destroyed before its data arrives; the template download and
            // the document listener must then not start.
            detail.pause().stop().destroy();
            AppHost.idle();
            // A status change made after the screen is gone must not reach it: no template file
            // appears and no remote-update toast is shown.
            db().collection("inspections").document("insp-1").update("status", Inspection.STATUS_CLOSE);
            AppHost.idle();
            assertFalse(new File(detail.get().getExternalFilesDir("templates"), "assessment/workplace_safety_v1.json").exists());
            assertNotEquals("Inspection status updated remotely", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theContractorOpensOnlyTheItemsWithNonCompliance() throws Exception {
        MainActivity main = signIn("contractor@ehs.test");
        // The contractor's screen lists only items with non-compliance, so the seeded assessment
        // shows a single item.
        InspectionDetailContractorActivity detail = (InspectionDetailContractorActivity) open(main, "insp-1");
        AppHost.idle();
        androidx.recyclerview.widget.RecyclerView items = detail.findViewById(R.id.recycleViewChecklistItems);
        assertEquals(1, items.getAdapter().getItemCount());
        assertEquals("A1 - Guard rails and toe boards fitted", ((TextView) items.getChildAt(0).findViewById(R.id.textViewSubfieldDescription)).getText().toString());
        assertEquals("Velritix - Daniel Lim", ((TextView) detail.findViewById(R.id.inspectorName)).getText().toString());
        // Opening as the contractor clears the notifyContractor flag.
        assertFalse(stored("insp-1").isNotifyContractor());
    }

    @Test
    public void statusEntriesAreAddedEditedAndDeletedWithTheTotalsSaved() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        ((EditText) detail.findViewById(R.id.autocompleteTextViewAreaList)).setText(" level 5 ");
        // openItem(detail, 0, 0) opens the first item of the first group, which the stored
        // document holds under the key A1.
        openItem(detail, 0, 0);

        addStatus(detail, "", "1", "0");
        assertEquals("Error: Area is not set", ShadowToast.getTextOfLatestToast());
        addStatus(detail, null, "0", "0");
        assertEquals("Error: Compliance value cannot be both zero", ShadowToast.getTextOfLatestToast());
        // 3 compliant and 1 non-compliant give the saved ratio 3/4.
        addStatus(detail, null, "3", "1");
        assertEquals("Level 5", stored("qa-open").getInspectionChecklistSubfields().get("A1").getStatusList().get(0).getArea());
        assertEquals("3/4", stored("qa-open").getScoreRatioString());

        // The edit dialog opens filled with the entry's current counts.
        statusRow(detail, 0).findViewById(R.id.imageButtonEditSubfieldDetail).performClick();
        AppHost.idle();
        AlertDialog edit = dialog();
        assertEquals("3", ((EditText) edit.findViewById(R.id.editTextComply)).getText().toString());
        type(edit, R.id.editTextNotComply, "2");
        yes(edit);
        // The first entry is now 3 and 2 and the new one 1 and 0, so the saved total is 4/6.
        addStatus(detail, "Level 6", "1", "0");
        assertEquals("4/6", stored("qa-open").getScoreRatioString());

        // Deleting the first entry leaves the Level 6 one at index 0, so the total falls to 1/1
        // and the score to 100.
        statusRow(detail, 0).findViewById(R.id.imageButtonDeleteSubfieldDetail).performClick();
        AppHost.idle();
        yes(dialog());
        InspectionChecklistSubfieldStatus left = stored("qa-open").getInspectionChecklistSubfields().get("A1").getStatusList().get(0);
        assertEquals("Level 6", left.getArea());
        assertEquals("1/1", stored("qa-open").getScoreRatioString());
        assertEquals(100f, stored("qa-open").getTotalScore(), 0);
    }

    @Test
    public void severityAndControlMeasuresAreSavedByFinishAndRevertedByBack() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        openItem(detail, 0, 0);
        // One entry of 3 compliant and 1 non-compliant; the 9/12 shown after choosing critical is
        // that 3/4 with both sides tripled.
        addStatus(detail, "Level 5", "3", "1");
        ((RadioButton) detail.findViewById(R.id.radioButtonSeverityCritical)).setChecked(true);
        ((EditText) detail.findViewById(R.id.editTextControlMeasures)).setText(" Fit rails ");
        assertEquals("9/12", ((TextView) detail.findViewById(R.id.textViewScore)).getText().toString());
        // Back leaves the item without saving: the stored severity stays 1 and no control measures
        // are stored.
        detail.onBackPressed();
        AppHost.idle();
        assertEquals(1, stored("qa-open").getInspectionChecklistSubfields().get("A1").getSeverity());
        assertNull(stored("qa-open").getInspectionChecklistSubfields().get("A1").getControlMeasures());

        openItem(detail, 0, 0);
        ((RadioButton) detail.findViewById(R.id.radioButtonSeveritySevere)).setChecked(true);
        ((EditText) detail.findViewById(R.id.editTextControlMeasures)).setText(" Fit rails ");
        // Finish saves the item: severity 2, control measures trimmed, and the stored ratio 6/8,
        // which is the same 3/4 doubled.
        detail.findViewById(R.id.buttonFinish).performClick();
        AppHost.idle();
        assertEquals(2, stored("qa-open").getInspectionChecklistSubfields().get("A1").getSeverity());
        assertEquals("Fit rails", stored("qa-open").getInspectionChecklistSubfields().get("A1").getControlMeasures());
        assertEquals("6/8", stored("qa-open").getScoreRatioString());
    }

    @Test
    public void aPhotoByCameraOrGalleryIsQueuedUploadedAndMarked() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        openItem(detail, 0, 0);
        addStatus(detail, "Level 5", "3", "1");
        // Registers an app for the capture Intent so the screen finds a camera to start.
        Screens.installHandler(detail, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        statusRow(detail, 0).findViewById(R.id.imageButtonAddImageSubfieldDetail).performClick();
        // Answers the camera with a 1600 by 1200 photo, after which the mark screen is started.
        Screens.takePhoto(detail, 1600, 1200);
        EditMarkActivity mark = (EditMarkActivity) AppHost.next();
        // Drawing a ring is what gives the stored image its ellipse radii above zero.
        Screens.drawRing(mark);
        ((EditText) mark.findViewById(R.id.imageRemarks)).setText(" Loose plank ");
        shadowOf(mark).clickMenuItem(R.id.saveEditMark);
        returnTo(detail, mark);
        InspectionChecklistSubfieldStatusImage photo = images("qa-open").get(0);
        // A camera photo is named after the assessment id, then a group of 8 digits and a group of
        // 7 to 9 digits, with a .jpg ending.
        assertTrue(photo.getImageName().matches("qa-open_\\d{8}_\\d{7,9}\\.jpg"));
        assertEquals(InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_NOT_COMPLY, photo.getImageType());
        assertEquals("Loose plank", photo.getRemark());
        assertTrue(photo.getEllipseRx() > 0 && photo.getEllipseRy() > 0);
        // The upload is asynchronous, so the storage copy is polled with a limit of 10.
        assertTrue(AppHost.waitFor(() -> storage("images/qa-open/" + photo.getImageName()).exists(), 10));

        // A gallery photo keeps its file name with the assessment id in front and the space turned
        // into an underscore, giving the name asserted below.
        File picked = new File(detail.getCacheDir(), "site photo.jpg");
        Screens.image(picked, 800, 600);
        statusRow(detail, 0).findViewById(R.id.imageButtonBrowseImageSubfieldDetail).performClick();
        Screens.pick(detail, picked);
        mark = (EditMarkActivity) AppHost.next();
        shadowOf(mark).clickMenuItem(R.id.saveEditMark);
        returnTo(detail, mark);
        assertEquals("qa-open_site_photo.jpg", images("qa-open").get(1).getImageName());
        assertTrue(local("qa-open_site_photo.jpg").exists());
        assertTrue(AppHost.waitFor(() -> storage("images/qa-open/qa-open_site_photo.jpg").exists(), 10));
    }

    /** The system rebuilds the screen while its camera is open; the photo comes before it resumes. */
    private static <T extends Activity> String photoTakenWhileRecreated(T detail, Class<T> type) throws Exception {
        // The camera Intent carries the Uri where the photo must be written; its last path segment
        // is the file name the screen will look for.
        Uri output = shadowOf(detail).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bundle state = new Bundle();
        // Saving state and destroying the screen stand in for the system rebuilding it while the
        // camera is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(detail, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(detail);
        // The new instance is created and restored from the saved state but not resumed, which is
        // when a real camera result is delivered.
        ActivityController<T> again = Robolectric.buildActivity(type, detail.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The photo is written to the same local file name the camera Uri pointed at before the
        // result arrives.
        Screens.image(local(output.getLastPathSegment()), 1600, 1200);
        // Sending the result before resume checks that the rebuilt screen still knows which item
        // and status entry the photo belongs to.
        shadowOf(again.get()).callOnActivityResult(FragmentInspectionSubfieldDetail.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        again.resume();
        AppHost.idle();
        return output.getLastPathSegment();
    }

    @Test
    public void aPhotoTakenWhileAnItemScreenIsRecreatedIsAddedAndTheOtherItemsKept() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        // An entry is stored on the second item first, so the test can check it survives the
        // recreation that happens while the first item is open.
        openItem(detail, 0, 1);
        addStatus(detail, "Level 4", "2", "0");
        detail.onBackPressed();
        AppHost.idle();
        openItem(detail, 0, 0);
        addStatus(detail, "Level 5", "3", "1");
        Screens.installHandler(detail, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        statusRow(detail, 0).findViewById(R.id.imageButtonAddImageSubfieldDetail).performClick();
        String photo = photoTakenWhileRecreated(detail, InspectionDetailActivity.class);
        assertEquals(photo, images("qa-open").get(0).getImageName());
        assertEquals("Level 4", stored("qa-open").getInspectionChecklistSubfields().get("A2").getStatusList().get(0).getArea());
        assertTrue(AppHost.waitFor(() -> storage("images/qa-open/" + photo).exists(), 10));

        // The contractor half repeats the recreation for a rectified photo on the seeded submitted
        // assessment.
        InspectionDetailContractorActivity rectify = (InspectionDetailContractorActivity) open(signIn("contractor@ehs.test"), "insp-1");
        AppHost.idle();
        ((androidx.recyclerview.widget.RecyclerView) rectify.findViewById(R.id.recycleViewChecklistItems)).getChildAt(0).performClick();
        AppHost.idle();
        Screens.installHandler(rectify, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        imageCell(rectify, 0, 0).findViewById(R.id._imageRectified).performClick();
        AppHost.idle();
        // Option 1 of the choice dialog leads to the camera, whose Intent the helper then reads.
        shadowOf(dialog()).clickOnItem(1);
        String rectified = photoTakenWhileRecreated(rectify, InspectionDetailContractorActivity.class);
        assertEquals(rectified, images("insp-1").get(0).getImageNameRectified());
        assertTrue(AppHost.waitFor(() -> storage("images/insp-1/" + rectified).exists(), 10));
    }

    /** Answers the picker the screen started with a content Uri, as a file manager would. */
    private static void pickUri(android.app.Activity detail, Uri uri) {
        // Delivers the content Uri as the result of the pick Intent the screen started last.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.idle();
    }

    /** A damaged photo that no image decoder can read. */
    private static File unreadable(android.app.Activity detail) throws Exception {
        // The file has a .jpg name but holds plain text bytes, so decoding it as an image fails.
        return Files.write(new File(detail.getCacheDir(), "broken.jpg").toPath(), "not a photo".getBytes()).toFile();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPickBeforeAnyPhotoIsAddedAndAnUnreadablePickIsRefused() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        openItem(detail, 0, 0);
        addStatus(detail, "Level 5", "3", "1");
        View browse = statusRow(detail, 0).findViewById(R.id.imageButtonBrowseImageSubfieldDetail);

        browse.performClick();
        // A file-manager Uri that does not lead to an image file is refused with a toast.
        pickUri(detail, AppHost.fileManagerPick(detail));
        assertEquals("Error: image source not found", ShadowToast.getTextOfLatestToast());
        browse.performClick();
        Screens.pick(detail, AppHost.jpeg(new File(detail.getCacheDir(), "site.jpg"), 800, 600));
        // A valid pick starts the mark screen and, as the next line checks, the image is already
        // in the stored entry before that screen is saved.
        assertEquals(EditMarkActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("qa-open_site.jpg", images("qa-open").get(0).getImageName());
        // The upload toast is polled for, since the upload finishes after the pick.
        assertTrue(AppHost.waitFor(() -> "Uploaded image: qa-open_site.jpg".equals(ShadowToast.getTextOfLatestToast()), 10));
        browse.performClick();
        // An unreadable pick is refused and the list still holds only the one image.
        Screens.pick(detail, unreadable(detail));
        assertEquals("Error resize image", ShadowToast.getTextOfLatestToast());
        assertEquals(1, images("qa-open").size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theContractorsGalleryPickIsTurnedUprightAndAnUnreadablePickIsRefused() throws Exception {
        MainActivity main = signIn("contractor@ehs.test");
        InspectionDetailContractorActivity detail = (InspectionDetailContractorActivity) open(main, "insp-1");
        AppHost.idle();
        ((androidx.recyclerview.widget.RecyclerView) detail.findViewById(R.id.recycleViewChecklistItems)).getChildAt(0).performClick();
        AppHost.idle();

        // For the contractor a long press on the rectified cell opens the gallery directly, while
        // a plain click shows the choice dialog.
        imageCell(detail, 0, 0).findViewById(R.id._imageRectified).performLongClick();
        pickUri(detail, AppHost.fileManagerPick(detail));
        assertEquals("Error: image source not found", ShadowToast.getTextOfLatestToast());
        imageCell(detail, 0, 0).findViewById(R.id._imageRectified).performLongClick();
        Screens.pick(detail, unreadable(detail));
        assertEquals("Error resize image", ShadowToast.getTextOfLatestToast());

        // A 2400 by 1600 photo tagged in EXIF as rotated 90 degrees.
        File sideways = AppHost.jpeg(new File(detail.getCacheDir(), "rail.jpg"), 2400, 1600);
        android.media.ExifInterface exif = new android.media.ExifInterface(sideways.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        imageCell(detail, 0, 0).findViewById(R.id._imageRectified).performLongClick();
        // The stored copy is expected upright and scaled so its long side is 1920: turning the
        // photo gives 1600 by 2400, and scaling by 0.8 gives 1280 by 1920.
        Screens.pick(detail, sideways);
        assertEquals("insp-1_rail.jpg", images("insp-1").get(0).getImageNameRectified());
        android.graphics.BitmapFactory.Options stored = new android.graphics.BitmapFactory.Options();
        stored.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(local("insp-1_rail.jpg").getPath(), stored);
        assertEquals(Arrays.asList(1280, 1920), Arrays.asList(stored.outWidth, stored.outHeight));
    }

    @Test
    public void bothDetailScreensKeepTheirChecklistWhenTheDeviceIsTurned() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        // recreate() stands in for turning the device; the old instance is replaced, so the new
        // one is found with resumed().
        open(main, "insp-1").recreate();
        AppHost.idle();
        android.widget.ExpandableListView items = resumed(InspectionDetailActivity.class).findViewById(R.id.checklistItemList);
        assertEquals(2, items.getExpandableListAdapter().getGroupCount());

        MainActivity contractor = signIn("contractor@ehs.test");
        open(contractor, "insp-1").recreate();
        AppHost.idle();
        androidx.recyclerview.widget.RecyclerView rows = resumed(InspectionDetailContractorActivity.class).findViewById(R.id.recycleViewChecklistItems);
        assertEquals(1, rows.getAdapter().getItemCount());

        // Turned again with a checklist item open: the item's screen is rebuilt, then the checklist.
        InspectionDetailActivity detail = (InspectionDetailActivity) open(signIn("qa@ehs.test"), "insp-1");
        // With an item open the item's screen is rebuilt as well; the checklist must still show
        // both groups afterwards.
        openItem(detail, 0, 0);
        detail.recreate();
        AppHost.idle();
        items = resumed(InspectionDetailActivity.class).findViewById(R.id.checklistItemList);
        assertEquals(2, items.getExpandableListAdapter().getGroupCount());
        InspectionDetailContractorActivity rectify = (InspectionDetailContractorActivity) open(signIn("contractor@ehs.test"), "insp-1");
        ((androidx.recyclerview.widget.RecyclerView) rectify.findViewById(R.id.recycleViewChecklistItems)).getChildAt(0).performClick();
        AppHost.idle();
        rectify.recreate();
        AppHost.idle();
        rows = resumed(InspectionDetailContractorActivity.class).findViewById(R.id.recycleViewChecklistItems);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    /** The screen of that type that the system shows after turning the device. */
    private static android.app.Activity resumed(Class<?> type) {
        // Asks the lifecycle monitor for every activity now resumed and returns the first of the
        // given type, failing the test if none is.
        for (android.app.Activity shown : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (type.isInstance(shown)) {
                return shown;
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    @Test
    public void aMarkIsResetOrSavedOnlyOnceItsImageHasDownloaded() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        Map<String, Object> status = new HashMap<>();
        status.put("area", "Level 5");
        // The image exists only in storage, not locally, so the mark screen has to download it
        // before it can reset or save a mark.
        status.put("images", Collections.singletonList(Collections.singletonMap("imageName", "qa-open_a.jpg")));
        db().collection("inspections").document("qa-open").update("inspectionChecklistSubfields",
                Collections.singletonMap("A1", Collections.singletonMap("statusList", Collections.singletonList(status))));
        Screens.image(storage("images/qa-open/qa-open_a.jpg"), 10, 10);
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        openItem(detail, 0, 0);

        imageCell(detail, 0, 0).findViewById(R.id._image).performClick();
        // Built without idling, so the download has not finished; the progress dialog it shows is
        // cancelled to reach the controls.
        EditMarkActivity mark = openedBeforeItsData(EditMarkActivity.class).get();
        ShadowDialog.getLatestDialog().cancel();
        mark.findViewById(R.id.resetMark).performClick();
        shadowOf(mark).clickMenuItem(R.id.saveEditMark);
        // Before the image arrives, a reset and save are refused with a toast and the mark screen
        // stays open.
        assertEquals("Image is not ready", ShadowToast.getTextOfLatestToast());
        assertFalse(mark.isFinishing());
        // After the download completes, the same save succeeds and sets the OK result.
        AppHost.idle();
        shadowOf(mark).clickMenuItem(R.id.saveEditMark);
        assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
    }

    @Test
    public void aRemarkOnlyEntryIsSavedAndEditedByTapping() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        openItem(detail, 0, 0);
        // An entry with 0 compliant and 1 non-compliant, to which a remark without a photo is then
        // added.
        addStatus(detail, "Level 5", "0", "1");
        statusRow(detail, 0).findViewById(R.id.imageButtonAddRemarksSubfieldDetail).performClick();
        AppHost.idle();
        AlertDialog remarks = dialog();
        // The dialog's positive button stays disabled until a remark is typed.
        assertFalse(remarks.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(remarks, R.id.editTextRemarks, "Housekeeping poor ");
        ((android.widget.RadioGroup) remarks.findViewById(R.id.radioGroupCompliance)).check(R.id.radioButtonNotComply);
        yes(remarks);
        InspectionChecklistSubfieldStatusImage entry = images("qa-open").get(0);
        // A remark-only entry uses a fixed image name, the trimmed remark and image type 3 when
        // marked as not complying.
        assertEquals(Arrays.asList("remarks_status_image", "Housekeeping poor", 3),
                Arrays.asList(entry.getImageName(), entry.getRemark(), entry.getImageType()));

        // Tapping the remark cell reopens the dialog, and choosing comply changes the stored type.
        imageCell(detail, 0, 0).findViewById(R.id._image).performClick();
        AppHost.idle();
        AlertDialog edit = dialog();
        ((android.widget.RadioGroup) edit.findViewById(R.id.radioGroupCompliance)).check(R.id.radioButtonComply);
        yes(edit);
        assertEquals(InspectionChecklistSubfieldStatusImage.IMAGE_TYPE_REMARKS_COMPLY, images("qa-open").get(0).getImageType());
    }

    @Test
    public void aLongPressedImageIsDeletedHereAndFromStorage() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        // The image is written both locally and in storage, so its delete can be checked in both
        // places.
        Map<String, Object> photo = new HashMap<>();
        photo.put("imageName", "qa-open_a.jpg");
        Map<String, Object> status = new HashMap<>();
        status.put("area", "Level 5");
        status.put("nonCompliance", 1);
        status.put("images", Collections.singletonList(photo));
        db().collection("inspections").document("qa-open").update("inspectionChecklistSubfields",
                Collections.singletonMap("A1", Collections.singletonMap("statusList", Collections.singletonList(status))));
        Screens.image(local("qa-open_a.jpg"), 10, 10);
        Screens.image(storage("images/qa-open/qa-open_a.jpg"), 10, 10);
        InspectionDetailActivity detail = openDetail(main, "qa-open");
        openItem(detail, 0, 0);

        // A long press asks for confirmation and then removes the image from the entry, the device
        // and storage.
        imageCell(detail, 0, 0).findViewById(R.id._image).performLongClick();
        AppHost.idle();
        yes(dialog());
        assertTrue(images("qa-open").isEmpty());
        assertFalse(local("qa-open_a.jpg").exists());
        assertFalse(storage("images/qa-open/qa-open_a.jpg").exists());
    }

    @Test
    public void submitWaitsForUnsyncedImagesThenTheRectifiedOneIsClosed() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        Map<String, Object> photo = new HashMap<>();
        photo.put("imageName", "insp-2_a.jpg");
        Map<String, Object> status = new HashMap<>();
        // Two images, one with a photo file and one remark-only; only the photo counts, which
        // gives "1 unsynced image(s)".
        status.put("images", Arrays.asList(photo, Collections.singletonMap("imageName", "remarks_status_image")));
        openAssessment(main, "insp-2");
        db().collection("inspections").document("insp-2").update("inspectionChecklistSubfields",
                Collections.singletonMap("A1", Collections.singletonMap("statusList", Collections.singletonList(status))));
        // The photo exists locally but not in storage, which is what makes it unsynced.
        Screens.image(local("insp-2_a.jpg"), 10, 10);
        InspectionDetailActivity detail = openDetail(main, "insp-2");

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuStatusSubmitContractor));
        AppHost.idle();
        assertEquals("1 unsynced image(s) detected. Please try again after all images are uploaded.\nReupload unsynced images?",
                shadowOf(dialog()).getMessage().toString());
        // Confirming re-uploads the missing image; the upload is polled before submit is tried
        // again.
        yes(dialog());
        assertTrue(AppHost.waitFor(() -> storage("images/insp-2/insp-2_a.jpg").exists(), 10));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuStatusSubmitContractor));
        AppHost.idle();
        // With every image uploaded, submit asks for confirmation and then finishes the detail
        // screen.
        assertEquals("Confirmation required", shadowOf(dialog()).getTitle().toString());
        yes(dialog());
        assertTrue(detail.isFinishing());
        returnTo(main, detail);
        Inspection submitted = stored("insp-2");
        assertEquals(Inspection.STATUS_SUBMITTED_TO_CONTRACTOR, submitted.getStatus());
        // Submitting sets notifyContractor, and the row shows the unread state.
        assertTrue(submitted.isNotifyContractor());
        assertTrue(text(list(main).getChildAt(0)).contains("|insp-2|") && text(list(main).getChildAt(0)).contains("|Unread|"));

        // The status is changed directly in Firestore to stand in for the contractor's
        // rectification.
        db().collection("inspections").document("insp-2").update("status", Inspection.STATUS_RECTIFIED_BY_CONTRACTOR);
        refresh(main);
        detail = openDetail(main, "insp-2");
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuStatusClose));
        AppHost.idle();
        yes(dialog());
        // Closing sets the closed status and clears notifyContractor.
        assertEquals(Inspection.STATUS_CLOSE, stored("insp-2").getStatus());
        assertFalse(stored("insp-2").isNotifyContractor());
    }

    @Test
    public void deletingAnAssessmentRemovesItAndItsImages() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        openAssessment(main, "qa-open");
        Map<String, Object> status = new HashMap<>();
        status.put("images", Collections.singletonList(Collections.singletonMap("imageName", "qa-open_a.jpg")));
        db().collection("inspections").document("qa-open").update("inspectionChecklistSubfields",
                Collections.singletonMap("A1", Collections.singletonMap("statusList", Collections.singletonList(status))));
        Screens.image(local("qa-open_a.jpg"), 10, 10);
        Screens.image(storage("images/qa-open/qa-open_a.jpg"), 10, 10);
        InspectionDetailActivity detail = openDetail(main, "qa-open");

        // Delete removes the document and the image locally and in storage; the list then holds
        // only the seeded assessment.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.deleteInspection));
        AppHost.idle();
        yes(dialog());
        assertFalse(db().collection("inspections").document("qa-open").get().getResult().exists());
        assertFalse(local("qa-open_a.jpg").exists());
        assertFalse(storage("images/qa-open/qa-open_a.jpg").exists());
        returnTo(main, detail);
        assertEquals("Assessment List (1)", main.getTitle().toString());
    }

    @Test
    public void aReportIsRequestedThroughTheControlsDocumentAndViewedOnline() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        InspectionDetailActivity detail = openDetail(main, "insp-1");
        // Requesting a report writes the assessment id into the controls document's generateStatus
        // field.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuGeneratePdf));
        AppHost.idle();
        assertEquals("insp-1", db().collection("controls").document("server_monthly").get().getResult().getString("generateStatus"));

        // The report link is written remotely; the open screen's listener must pick it up before
        // download is chosen.
        db().collection("inspections").document("insp-1").update("reportUrl", "https://reports.test/insp-1.pdf");
        AppHost.idle();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuDownloadPdf));
        AppHost.idle();
        yes(dialog());
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // endsWith allows the report link to be wrapped inside another Uri.
        assertTrue(view.getDataString().endsWith("https://reports.test/insp-1.pdf"));
    }

    @Test
    public void theContractorIsReachedByWhatsAppMailOrPhone() throws Exception {
        MainActivity main = signIn("qa@ehs.test");
        InspectionDetailActivity detail = openDetail(main, "insp-1");
        // Installing this package makes the chat app appear installed, and the dial handler lets a
        // call Intent resolve.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(detail.getPackageManager()).installPackage(whatsApp);
        Screens.installHandler(detail, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+60123456704")));

        detail.contactContractor(null);
        dialog().findViewById(R.id.imageButtonWhatsapp).performClick();
        // Each contact choice is started wrapped in a chooser, so the real Intent is read from
        // EXTRA_INTENT.
        Intent chat = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO, "smsto:+60123456704", "com.whatsapp"), Arrays.asList(chat.getAction(), chat.getDataString(), chat.getPackage()));

        detail.contactContractor(null);
        dialog().findViewById(R.id.imageButtonMail).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contractor@ehs.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        detail.contactContractor(null);
        dialog().findViewById(R.id.imageButtonCall).performClick();
        assertEquals("tel:+60123456704", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactingAnInspectorWhoseDetailsAreMissingSaysSo() throws Exception {
        MainActivity main = signIn("contractor@ehs.test");
        // With the inspector's user document deleted, contacting the inspector shows a toast
        // instead of the contact dialog.
        db().collection("users").document("u-qa").delete();
        InspectionDetailContractorActivity detail = (InspectionDetailContractorActivity) open(main, "insp-1");
        AppHost.idle();
        detail.contactInspector(null);
        assertEquals("Inspector details not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContractorAddsARectifiedPhotoAndRemarkThenMarksItRectified() throws Exception {
        MainActivity main = signIn("contractor@ehs.test");
        // Two remark-only findings of type 3; only the statusList of A1 is replaced, through a
        // dotted field path, so the rest of the item stays.
        Map<String, Object> second = new HashMap<>();
        second.put("imageName", "remarks_status_image");
        second.put("imageType", 3);
        second.put("remark", "Toe board missing");
        Map<String, Object> seeded = new HashMap<>();
        seeded.put("imageName", "remarks_status_image");
        seeded.put("imageType", 3);
        seeded.put("remark", "Mid rail missing on bay 4");
        Map<String, Object> status = new HashMap<>();
        status.put("area", "Level 2 east");
        status.put("compliance", 3);
        status.put("nonCompliance", 1);
        status.put("images", Arrays.asList(seeded, second));
        db().collection("inspections").document("insp-1").update("inspectionChecklistSubfields.A1.statusList", Collections.singletonList(status));
        // The list is refreshed so the changed document is opened.
        refresh(main);
        InspectionDetailContractorActivity detail = (InspectionDetailContractorActivity) open(main, "insp-1");
        AppHost.idle();
        ((androidx.recyclerview.widget.RecyclerView) detail.findViewById(R.id.recycleViewChecklistItems)).getChildAt(0).performClick();
        AppHost.idle();
        Screens.installHandler(detail, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        imageCell(detail, 0, 0).findViewById(R.id._imageRectified).performClick();
        AppHost.idle();
        // Option 1 of the choice dialog takes a rectified photo with the camera.
        shadowOf(dialog()).clickOnItem(1);
        Screens.takePhoto(detail, 1200, 1600);
        EditMarkActivity mark = (EditMarkActivity) AppHost.next();
        // The image-type toggle is hidden on the contractor's mark screen.
        assertEquals(View.GONE, mark.findViewById(R.id.toggleButtonImageType).getVisibility());
        Screens.drawRing(mark);
        ((EditText) mark.findViewById(R.id.imageRemarks)).setText("Mid rail fitted");
        shadowOf(mark).clickMenuItem(R.id.saveEditMark);
        returnTo(detail, mark);
        InspectionChecklistSubfieldStatusImage rectified = images("insp-1").get(0);
        assertTrue(rectified.getImageNameRectified().startsWith("insp-1_"));
        assertEquals("Mid rail fitted", rectified.getRemarkRectified());
        assertTrue(rectified.getEllipseRxRectified() > 0);
        assertTrue(AppHost.waitFor(() -> storage("images/insp-1/" + rectified.getImageNameRectified()).exists(), 10));

        imageCell(detail, 0, 1).findViewById(R.id._imageRectified).performClick();
        AppHost.idle();
        // Option 0 of the choice dialog adds a rectified remark instead of a photo, keeping the
        // fixed remark image name.
        shadowOf(dialog()).clickOnItem(0);
        type(dialog(), R.id.editTextRemarks, "Toe board fitted");
        yes(dialog());
        assertEquals(Arrays.asList("remarks_status_image", "Toe board fitted"),
                Arrays.asList(images("insp-1").get(1).getImageNameRectified(), images("insp-1").get(1).getRemarkRectified()));

        // Back closes the item so the menu acts on the whole assessment.
        detail.onBackPressed();
        AppHost.idle();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuStatusRectified));
        AppHost.idle();
        yes(dialog());
        returnTo(main, detail);
        Inspection done = stored("insp-1");
        assertEquals(Inspection.STATUS_RECTIFIED_BY_CONTRACTOR, done.getStatus());
        // Marking it rectified sets notifyInspector, and the contractor's list then shows no
        // assessments.
        assertTrue(done.isNotifyInspector());
        assertEquals("Assessment List (0)", main.getTitle().toString());
    }
}
