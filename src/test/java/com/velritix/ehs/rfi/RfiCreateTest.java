/*
 * Drives the RFI add screen from the main list under Robolectric. The tests pick project, block,
 * checklist type, group, checklist, area and zone in the spinners, then press Create and check the
 * confirmation dialog, the stored RFI document and which zones are offered. Each test signs in
 * through Rfi.list, opens the add screen with addScreen, makes its picks and only then calls
 * create, because Create acts on whatever the spinners hold. Firestore and Storage contents come
 * from the test seed, which is why assertions name seeded ids such as z-2, c-build and u-sho.
 */
package com.velritix.ehs.rfi;

import static com.velritix.ehs.rfi.Rfi.RFIS;
import static com.velritix.ehs.rfi.Rfi.doc;
import static com.velritix.ehs.rfi.Rfi.field;
import static com.velritix.ehs.rfi.Rfi.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class RfiCreateTest {

    /**
     * The add button must be clicked first; Rfi.open then takes the activity that the click
     * started, so without the click there is no screen to open.
     */
    private static Activity addScreen(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        return Rfi.open(main);
    }

    /**
     * Create is found by position, as child 9 (the tenth row) of the input table, so reordering
     * the layout's rows changes which control is clicked. Idling afterwards lets the dialog or
     * toast it raises appear before the caller asserts.
     */
    private static void create(Activity add) {
        ((ViewGroup) add.findViewById(R.id.inputTable)).getChildAt(9).performClick();
        AppHost.idle();
    }

    private static List<String> zones(Activity add) {
        // Waits 200 ms so the zone replies for the latest picks have landed before the spinner is
        // read. An empty spinner yields "[]".
        Rfi.later(200);
        Spinner spinner = add.findViewById(R.id.zoneList);
        List<String> zones = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            zones.add(spinner.getItemAtPosition(i).toString());
        }
        return zones;
    }

    /** The user picks the first label and then the second before the replies to the first have come. */
    private static void pickQuickly(Activity add, int spinnerId, String first, String second) {
        Spinner spinner = add.findViewById(spinnerId);
        for (String label : new String[]{first, second}) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).toString().equals(label)) {
                    // The listener is called directly instead of setSelection, so both selections
                    // fire at once, and the second fires before any reply to the first has
                    // arrived.
                    spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                }
            }
        }
    }

    @Test
    public void aCreatedRfiIsListedAndItsZoneChecklistOpened() throws Exception {
        MainActivity main = Rfi.list("sho@ehs.test");
        Activity add = addScreen(main);
        pick(add, R.id.projectList, "Sentosa Residences");
        assertEquals("Bandar Sentosa", ((TextView) add.findViewById(R.id.townshipName)).getText().toString());
        pick(add, R.id.blockList, "Block A");
        pick(add, R.id.checklistTypeList, "Architecture");
        pick(add, R.id.checklistGroupList, "Masonry & Finishes");
        pick(add, R.id.checklistList, "Brickwork");
        pick(add, R.id.areaList, "Level 1");
        pick(add, R.id.zoneList, "Unit 1-02");
        add.findViewById(R.id.inspectionDate).performClick();
        AppHost.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 10 is November, which matches the 20/11/2026
        // expected below.
        date.updateDate(2026, 10, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // startsWith leaves the trailing seconds open. The expected hour is 14:30, while 6:30 was
        // picked in the dialog.
        assertTrue(((TextView) add.findViewById(R.id.inspectionDate)).getText().toString().startsWith("(Fri) 20/11/2026 - 14:30:"));

        // Backing out of the confirmation, or a template download that fails, leaves Create ready for another try.
        create(add);
        Dialog backedOut = ShadowAlertDialog.getLatestDialog();
        backedOut.onBackPressed();
        AppHost.idle();
        // The template in Storage (seeded when Storage is first used) is out of reach for a while.
        FirebaseStorage.getInstance();
        File template = new File(System.getProperty("ehs.storage.dir"), "templates/RFIs/p-1/rfi_brickwork_v1.json");
        File aside = new File(template.getPath() + ".aside");
        assertTrue(template.renameTo(aside));
        create(add);
        assertNotSame(backedOut, ShadowAlertDialog.getLatestDialog());
        Rfi.yes();
        assertEquals("Template load error: Failed to download template rfi_brickwork_v1.json", ShadowToast.getTextOfLatestToast());
        assertTrue(aside.renameTo(template));
        create(add);
        assertTrue(Rfi.dialog().startsWith("Confirm create RFI"));
        assertEquals("Unit 1-02", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.zoneUnit)).getText().toString());
        Rfi.yes();
        // Confirming a successful create finishes the add screen with RESULT_OK and hands the new
        // inspection back in the result intent.
        assertTrue(AppHost.waitFor(add::isFinishing, 3));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Rfi.back(main, add);
        // The title count rises from the one seeded RFI to two once the list has reloaded.
        assertTrue(AppHost.waitFor(() -> main.getTitle().toString().equals("RFI List (2)"), 5));

        String id = shadowOf(add).getResultIntent().<SiteQualityInspection>getParcelableExtra("siteQualityInspection").getId();
        Map<String, Object> rfi = doc(RFIS + "/" + id);
        assertEquals("Unit 1-02", field(rfi, "zones.z-2.zoneName"));
        assertEquals("Bandar Sentosa / Sentosa Residences / Block A / Level 1 / Architecture / Brickwork / c-build / u-sho",
                rfi.get("townshipName") + " / " + rfi.get("projectName") + " / " + rfi.get("blockName") + " / " + rfi.get("areaName")
                        + " / " + rfi.get("checklistTradeName") + " / " + rfi.get("checklistName") + " / " + rfi.get("contractorCompanyId")
                        + " / " + rfi.get("creatorId"));
        // Copying the keys into a TreeMap sorts them, so the comparison does not depend on the
        // stored map's order.
        assertEquals("[1a, 1b, 2a, 2b]", new TreeMap<>((Map<?, ?>) rfi.get("rfiChecklistSubfields")).keySet().toString());
        // A newly created RFI's subfields start at status -1, the not-set value that the detail
        // tests also rely on.
        assertEquals(-1L, field(rfi, "rfiChecklistSubfields.2a.status"));
        // 202611 is 2026 × 100 + 11, the year and month of the inspection date picked above.
        assertEquals(202611L, rfi.get("rfiMonthYear"));
        // Creating the RFI records checklist ci-1 as opened in zone z-2's arch checklist. That
        // record is what later keeps the zone off the offer list for the same checklist.
        assertNotNull(field(doc("zones/z-2/checklists/arch"), "openedChecklists.ci-1"));
        Rfi.row(main, R.id.recycleViewSiteQualityInspections, R.id.inspectionId, id);
    }

    @Test
    public void onlyZonesWhereTheChecklistIsAssignedAndNotYetOpenedAreOffered() throws Exception {
        Activity add = addScreen(Rfi.list("contractor@ehs.test"));
        pick(add, R.id.projectList, "Sentosa Residences");
        pick(add, R.id.blockList, "Block A");
        pick(add, R.id.checklistTypeList, "Architecture");
        pick(add, R.id.checklistGroupList, "Masonry & Finishes");
        pick(add, R.id.areaList, "Level 1");
        pick(add, R.id.checklistList, "Brickwork");
        // For Brickwork on Level 1, only Unit 1-02 is offered.
        assertEquals("[Unit 1-02]", zones(add).toString());
        // Each zone is offered once, and only for the area picked last.
        pickQuickly(add, R.id.checklistList, "Plastering", "Brickwork");
        assertEquals("[Unit 1-02]", zones(add).toString());
        pickQuickly(add, R.id.areaList, "Level 2", "Level 1");
        assertEquals("[Unit 1-02]", zones(add).toString());
        pick(add, R.id.checklistList, "Plastering");
        // Plastering on Level 1 offers three zones, while Level 2 below offers none.
        assertEquals("[Unit 1-01, Unit 1-02, Unit 1-03]", zones(add).toString());
        pick(add, R.id.areaList, "Level 2");
        assertEquals("[]", zones(add).toString());

        // With no zone available, Create refuses with a toast and the add screen stays open.
        create(add);
        assertEquals("Error: Zone not assigned", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }
}
