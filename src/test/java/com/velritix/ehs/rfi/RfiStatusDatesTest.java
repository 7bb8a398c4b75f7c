/*
 * Writes a document with a status and two dates into the in-process Firestore under Robolectric,
 * then maps it back onto a SiteQualityInspection. Afterwards it drives setStatus through closed,
 * inspected and in progress. After each step it checks which of the submitted, rectified and
 * closed dates are kept, stamped or cleared.
 */
package com.velritix.ehs.rfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.firebase.firestore.FirebaseFirestore;
import com.velritix.ehs.other.siteQualityInspection.SiteQualityInspection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RfiStatusDatesTest {

    /**
     * Writes the fields to one fixed document path and reads them back from that same path. A task
     * listener added without an executor runs on the main thread, so the main looper must be idled
     * before returning, or read[0] would still be null. The one-element array is there so the
     * lambda can assign the result.
     */
    private static SiteQualityInspection readBack(Map<String, Object> fields) {
        FirebaseFirestore.getInstance().collection("site_quality_inspections").document("rfi-d").set(fields);
        SiteQualityInspection[] read = new SiteQualityInspection[1];
        FirebaseFirestore.getInstance().collection("site_quality_inspections").document("rfi-d").get()
                .addOnCompleteListener(task -> read[0] = task.getResult().toObject(SiteQualityInspection.class));
        ShadowLooper.idleMainLooper();
        return read[0];
    }

    @Test
    public void aStageIsStampedWhenEnteredAndItsDateKeptWhenReadBack() {
        // These are fixed instants, so the read-back checks are exact; assertEquals compares Dates
        // by their millisecond time, not by identity.
        Date submitted = new Date(1793000000000L);
        Date rectified = new Date(1793100000000L);
        Map<String, Object> fields = new HashMap<>();
        fields.put("status", 2);
        fields.put("dateSubmitted", submitted);
        fields.put("dateRectified", rectified);
        SiteQualityInspection rfi = readBack(fields);
        assertEquals(submitted, rfi.getDateSubmitted());
        assertEquals(rectified, rfi.getDateRectified());

        rfi.setStatus(SiteQualityInspection.SQ_INSPECTION_STATUS_CLOSED);
        assertEquals(rectified, rfi.getDateRectified());
        Date closed = rfi.getDateClosed();
        assertNotNull(closed);

        // Inspected again after a rectification: a new submission, and the rectification undone.
        rfi.setStatus(SiteQualityInspection.SQ_INSPECTION_STATUS_INSPECTED);
        assertNotEquals(submitted, rfi.getDateSubmitted());
        assertNull(rfi.getDateRectified());
        assertNull(rfi.getDateClosed());
        rfi.setStatus(SiteQualityInspection.SQ_INSPECTION_STATUS_IN_PROGRESS);
        assertNull(rfi.getDateSubmitted());
    }
}
