/*
 * Checks two sets of rules behind the assessment screens: the severity-weighted compliance score
 * that InspectionChecklistSubfield computes and Inspection sums, and which actions
 * InspectionDetailActivity offers for a given signed-in role, assessment status and assigned
 * inspector. The second test writes an inspections document through assessment(), which then
 * refreshes MainActivity's list so that Screens.open can find the row. It opens the detail screen
 * through detail() and reads its menu fields through actions(), so a test depends on the list
 * refresh finishing before any row is searched.
 */
package com.velritix.ehs.assessment;

import static com.velritix.ehs.assessment.Screens.open;
import static com.velritix.ehs.assessment.Screens.openItem;
import static com.velritix.ehs.assessment.Screens.refresh;
import static com.velritix.ehs.assessment.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.activity.assessment.InspectionDetailActivity;
import com.velritix.ehs.other.assessment.Inspection;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfield;
import com.velritix.ehs.other.assessment.InspectionChecklistSubfieldStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the assessment jobs rest on: the score, and who may edit or move an assessment on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AssessmentRulesTest {

    /**
     * Builds one checklist entry with its compliant and non-compliant counts; the item adds both
     * counts to its checked total.
     */
    private static InspectionChecklistSubfieldStatus status(int comply, int notComply) {
        InspectionChecklistSubfieldStatus status = new InspectionChecklistSubfieldStatus();
        status.setCompliance(comply);
        status.setNonCompliance(notComply);
        return status;
    }

    @Test
    public void theScoreIsCompliantOverCheckedWithEachItemWeightedBySeverity() {
        // Two entries give 3 compliant out of 5 checked, and critical severity scales both sides
        // by 3: 3/5 becomes 9/15. A non-compliant count in either entry marks the item.
        InspectionChecklistSubfield rails = new InspectionChecklistSubfield("A1");
        rails.addStatus(status(2, 1));
        rails.addStatus(status(1, 1));
        rails.setSeverity(InspectionChecklistSubfield.SEVERITY_CRITICAL);
        assertEquals("9/15", rails.getStringScore());
        assertTrue(rails.hasNonCompliance());

        // With no severity set, the weight is 1, so 5 compliant out of 5 checked stays 5/5 and the
        // item has no non-compliance.
        InspectionChecklistSubfield tag = new InspectionChecklistSubfield("A2");
        tag.addStatus(status(5, 0));
        assertEquals("5/5", tag.getStringScore());
        assertFalse(tag.hasNonCompliance());

        // Adding or removing an entry rescores the item at once.
        InspectionChecklistSubfield wiring = new InspectionChecklistSubfield("B1");
        wiring.addStatus(status(1, 1));
        assertTrue(wiring.hasNonCompliance());
        // Removing the only entry by its index must bring the checked total back to 0 straight
        // away.
        wiring.removeStatus(0);
        assertEquals(0, wiring.getTotalChecked());

        // An inspection with no items reports 0/0 and a total of 0 percent rather than dividing by
        // zero.
        Inspection inspection = new Inspection();
        assertEquals("0/0", inspection.getScoreRatioString());
        assertEquals(0f, inspection.getTotalScore(), 0);
        inspection.setInspectionChecklistSubfield("A1", rails);
        inspection.setInspectionChecklistSubfield("A2", tag);
        // The inspection sums its items, (9 + 5) over (15 + 5), which gives 14/20, or 70 percent.
        assertEquals("14/20", inspection.getScoreRatioString());
        assertEquals(70f, inspection.getTotalScore(), 0.001);
    }

    /**
     * Writes the document directly with the fields that the list and detail screens read. It then
     * refreshes the list from the menu so that the new row is present before Screens.open searches
     * for it.
     */
    private static void assessment(MainActivity main, String id, String inspectorId, int status) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("inspectionId", id);
        fields.put("checklistTemplateId", "ct-1");
        fields.put("inspectorId", inspectorId);
        fields.put("contractorId", "u-contractor");
        fields.put("status", status);
        fields.put("dateCreated", new Date());
        FirebaseFirestore.getInstance().collection("inspections").document(id).set(fields);
        refresh(main);
    }

    /** Which of edit, delete, submit and close the detail screen offers. */
    private static List<Boolean> actions(InspectionDetailActivity detail) {
        // Entries 0 and 1 (edit, delete) count as offered when their own item is visible. The
        // submit and close entries (2 and 3) sit under the status menu, so they count only when
        // that parent item is also visible.
        String[] items = {"editInspectionMenu", "deleteInspectionMenu", "inspectionStatusMenuSubmit", "inspectionStatusMenuClose"};
        Boolean[] shown = new Boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            MenuItem item = ReflectionHelpers.getField(detail, items[i]);
            shown[i] = item.isVisible() && (i < 2 || ((MenuItem) ReflectionHelpers.getField(detail, "inspectionStatusMenu")).isVisible());
        }
        return Arrays.asList(shown);
    }

    /**
     * Idles after the row tap so that the detail screen's menu and checklist reflect the loaded
     * assessment before anything reads them.
     */
    private static InspectionDetailActivity detail(MainActivity main, String id) throws Exception {
        InspectionDetailActivity detail = (InspectionDetailActivity) open(main, id);
        AppHost.idle();
        return detail;
    }

    @Test
    public void onlyTheAssignedInspectorEditsAnOpenAssessmentAndTheStatusDecidesTheNextStep() throws Exception {
        // Here QA is the assigned inspector (u-qa), so an open assessment offers edit, delete and
        // submit, but not close.
        MainActivity qa = signIn("qa@ehs.test");
        assessment(qa, "qa-open", "u-qa", Inspection.STATUS_OPEN);
        InspectionDetailActivity open = detail(qa, "qa-open");
        assertEquals(Arrays.asList(true, true, true, false), actions(open));
        openItem(open, 0, 0);
        // Opening the first item of the first group shows its severity buttons, which are enabled
        // for QA.
        assertTrue(open.findViewById(R.id.radioButtonSeverityCritical).isEnabled());

        // Once the contractor has rectified the assessment, edit and delete are withdrawn and the
        // status menu offers both submit and close. A closed assessment offers nothing.
        assessment(qa, "qa-rectified", "u-qa", Inspection.STATUS_RECTIFIED_BY_CONTRACTOR);
        assertEquals(Arrays.asList(false, false, true, true), actions(detail(qa, "qa-rectified")));
        assessment(qa, "qa-closed", "u-qa", Inspection.STATUS_CLOSE);
        assertEquals(Arrays.asList(false, false, false, false), actions(detail(qa, "qa-closed")));

        MainActivity sho = signIn("sho@ehs.test");
        assessment(sho, "sho-open", "u-sho", Inspection.STATUS_OPEN);
        InspectionDetailActivity own = detail(sho, "sho-open");
        // The SHO is the assigned inspector here, so the item's control buttons stay visible even
        // though severity is locked.
        openItem(own, 0, 0);
        // Only QA (role 1) sets the severity; the SHO still records the entries.
        assertFalse(own.findViewById(R.id.radioButtonSeverityCritical).isEnabled());
        assertEquals(View.VISIBLE, own.findViewById(R.id.layoutControlButtons).getVisibility());

        MainActivity manager = signIn("manager@ehs.test");
        // Reuses the id qa-open with the same QA inspector, so the manager views an assessment
        // assigned to someone else. The area input is hidden and no action is offered.
        assessment(manager, "qa-open", "u-qa", Inspection.STATUS_OPEN);
        InspectionDetailActivity other = detail(manager, "qa-open");
        assertEquals(View.GONE, other.findViewById(R.id.layoutAreaInput).getVisibility());
        assertEquals(Arrays.asList(false, false, false, false), actions(other));
    }
}
