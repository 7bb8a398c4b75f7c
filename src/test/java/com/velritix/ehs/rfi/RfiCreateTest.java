package com.velritix.ehs.rfi;

import static com.velritix.ehs.rfi.Rfi.RFIS;
import static com.velritix.ehs.rfi.Rfi.doc;
import static com.velritix.ehs.rfi.Rfi.field;
import static com.velritix.ehs.rfi.Rfi.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class RfiCreateTest {

    private static Activity addScreen(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        return Rfi.open(main);
    }

    private static void create(Activity add) {
        ((ViewGroup) add.findViewById(R.id.inputTable)).getChildAt(9).performClick();
        AppHost.idle();
    }

    private static List<String> zones(Activity add) {
        Rfi.later(200);
        Spinner spinner = add.findViewById(R.id.zoneList);
        List<String> zones = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            zones.add(spinner.getItemAtPosition(i).toString());
        }
        return zones;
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
        date.updateDate(2026, 10, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(((TextView) add.findViewById(R.id.inspectionDate)).getText().toString().startsWith("(Fri) 20/11/2026 - 14:30:"));

        create(add);
        assertTrue(Rfi.dialog().startsWith("Confirm create RFI"));
        assertEquals("Unit 1-02", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.zoneUnit)).getText().toString());
        Rfi.yes();
        assertTrue(AppHost.waitFor(add::isFinishing, 3));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Rfi.back(main, add);
        assertTrue(AppHost.waitFor(() -> main.getTitle().toString().equals("RFI List (2)"), 5));

        String id = shadowOf(add).getResultIntent().<SiteQualityInspection>getParcelableExtra("siteQualityInspection").getId();
        Map<String, Object> rfi = doc(RFIS + "/" + id);
        assertEquals("Unit 1-02", field(rfi, "zones.z-2.zoneName"));
        assertEquals("Bandar Sentosa / Sentosa Residences / Block A / Level 1 / Architecture / Brickwork / c-build / u-sho",
                rfi.get("townshipName") + " / " + rfi.get("projectName") + " / " + rfi.get("blockName") + " / " + rfi.get("areaName")
                        + " / " + rfi.get("checklistTradeName") + " / " + rfi.get("checklistName") + " / " + rfi.get("contractorCompanyId")
                        + " / " + rfi.get("creatorId"));
        assertEquals("[1a, 1b, 2a, 2b]", new TreeMap<>((Map<?, ?>) rfi.get("rfiChecklistSubfields")).keySet().toString());
        assertEquals(-1L, field(rfi, "rfiChecklistSubfields.2a.status"));
        assertEquals(202611L, rfi.get("rfiMonthYear"));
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
        assertEquals("[Unit 1-02]", zones(add).toString());
        pick(add, R.id.checklistList, "Plastering");
        assertEquals("[Unit 1-01, Unit 1-02, Unit 1-03]", zones(add).toString());
        pick(add, R.id.areaList, "Level 2");
        assertEquals("[]", zones(add).toString());

        create(add);
        assertEquals("Error: Zone not assigned", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }
}
