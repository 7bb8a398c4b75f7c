/*
 * Checks the RFI list on the main screen and the notifications that follow RFI status changes.
 * copy clones the stored rfi-1 under new ids, statuses, creation times, companies and writers.
 * refresh triggers the list fragment's pull-to-refresh and waits for the title count, and badge
 * reads a row's waiting label. Notifications are looked up by the hashCode of the RFI id, and
 * their content intents are replayed into a live main screen or into a new one after sign-in, to
 * check that the list scrolls to the notified RFI.
 */
package com.velritix.ehs.rfi;

import static com.velritix.ehs.rfi.Rfi.RFIS;
import static com.velritix.ehs.rfi.Rfi.doc;
import static com.velritix.ehs.rfi.Rfi.later;
import static com.velritix.ehs.rfi.Rfi.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.LoginActivity;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RfiListTest {

    /** rfi-1 of the seed under another id, at a status and creation time, for another company or writer. */
    private static void copy(String id, int status, long created, String company, String writer) {
        Map<String, Object> rfi = new HashMap<>(doc(RFIS + "/rfi-1"));
        rfi.put("id", id);
        rfi.put("status", status);
        rfi.put("dateCreated", new Date(created));
        rfi.put("contractorCompanyId", company);
        rfi.put("writeAccessUsers", Collections.singletonList(writer));
        rfi.remove("contractorCompanyName");
        Rfi.set(id, rfi);
    }

    private static String badge(MainActivity main, String id) {
        TextView badge = row(main, R.id.recycleViewSiteQualityInspections, R.id.inspectionId, id).findViewById(R.id.notificationText);
        // A hidden badge reads as an empty string, and newlines become spaces so that two-line
        // labels compare as one line.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString().replace('\n', ' ') : "";
    }

    private static void refresh(MainActivity main, int expected) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        assertTrue(AppHost.waitFor(() -> main.getTitle().toString().equals("RFI List (" + expected + ")"), 5));
        // The refresh spinner must have stopped once the new count is shown.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void eachRoleSeesItsRfisWithWhatWaitsForItAndAPullReloads() throws Exception {
        MainActivity sho = Rfi.list("sho@ehs.test");
        assertEquals("RFI List (1)", sho.getTitle().toString());
        assertEquals(View.VISIBLE, sho.findViewById(R.id.fab).getVisibility());
        copy("rfi-2", 1, 1790000000000L, "c-build", "u-sho");
        copy("rfi-3", 2, 1790000001000L, "c-build", "u-sho");
        copy("rfi-4", 3, 1790000002000L, "c-steel", "u-qa");
        copy("rfi-5", 1, 1800000000000L, "c-steel", "u-sho");
        // sho sees all five RFIs, from both c-build and c-steel.
        refresh(sho, 5);
        assertEquals("Waiting rectification", badge(sho, "rfi-2"));
        assertEquals("Read only", badge(sho, "rfi-4"));
        assertEquals("To approve", badge(sho, "rfi-3"));
        // The newest row names no contractor, though its holder showed rfi-1's before the reload.
        assertEquals("", ((TextView) row(sho, R.id.recycleViewSiteQualityInspections, R.id.inspectionId, "rfi-5")
                .findViewById(R.id.contractorName)).getText().toString());

        MainActivity contractor = Rfi.list("contractor@ehs.test");
        copy("rfi-2", 1, 1790000000000L, "c-build", "u-sho");
        copy("rfi-3", 2, 1790000001000L, "c-build", "u-sho");
        copy("rfi-4", 3, 1790000002000L, "c-steel", "u-qa");
        // The contractor's list counts three, rfi-1 to rfi-3; rfi-4, the only c-steel RFI among
        // the four, is not counted.
        refresh(contractor, 3);
        assertEquals("To rectify", badge(contractor, "rfi-2"));
        assertEquals("Waiting Approval", badge(contractor, "rfi-3"));
        // rfi-1, at its seeded status, shows no badge for the contractor.
        assertEquals("", badge(contractor, "rfi-1"));
    }

    @Test
    @Config(instrumentedPackages = "com.velritix.ehs.service") // the service reads the test's clock
    public void anRfiThatComesToWaitIsNotifiedAndTheTapOpensTheListAtIt() throws Exception {
        MainActivity main = Rfi.list("contractor@ehs.test");
        for (int i = 0; i < 6; i++) {
            // Six more RFIs at status 0, created 0 to 5 ms before now, make seven with rfi-1,
            // which sorts last.
            copy("rfi-n" + i, 0, System.currentTimeMillis() - i, "c-build", "u-sho");
        }
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Rfi.update("rfi-1", "status", 1);
        // The notification id is the RFI id's hashCode, so each RFI has at most one notification.
        Notification posted = notifications.getNotification("rfi-1".hashCode());
        assertEquals("RFI To rectify", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Brickwork - Sentosa Residences", posted.extras.getString(Notification.EXTRA_TEXT));
        Rfi.update("rfi-n0", "status", 1); // both are posted again at once; each keeps its own RFI
        for (String id : new String[]{"rfi-n0", "rfi-1"}) {
            // Each content intent carries its own RFI id in the notification data bundle.
            assertEquals(id, shadowOf(notifications.getNotification(id.hashCode()).contentIntent).getSavedIntent()
                    .getBundleExtra(AppService.NOTIFICATION_INTENT_DATA).getString(AppService.NOTIFICATION_INTENT_DATA_NOTY_RFI_ID));
        }

        // Switching the main screen to another section means the tap has to bring the RFI list
        // back.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuAssessments));
        AppHost.idle();
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
        assertListScrolledToRfi1(main);

        Rfi.update("rfi-1", "status", 2);
        // At status 2, rfi-1 no longer waits for the contractor, and its notification is removed.
        assertNull(notifications.getNotification("rfi-1".hashCode()));
    }

    @Test
    public void aNotificationTappedAfterTheMainScreenClosedOpensItsRfiAfterSignIn() throws Exception {
        MainActivity main = Rfi.list("contractor@ehs.test");
        for (int i = 0; i < 6; i++) {
            copy("rfi-n" + i, 0, System.currentTimeMillis() - i, "c-build", "u-sho");
        }
        Rfi.update("rfi-1", "status", 1);
        Notification posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("rfi-1".hashCode());
        main.onBackPressed();
        // Going back finishes the main screen, so the tap must start a new one.
        assertTrue(main.isFinishing());

        Robolectric.buildActivity(MainActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
        // The new main screen sends the user to the login screen, and after sign-in the reopened
        // list still scrolls to rfi-1.
        MainActivity reopened = (MainActivity) AppHost.signIn((LoginActivity) AppHost.next(), "contractor@ehs.test");
        assertListScrolledToRfi1(reopened);
    }

    /** The list shows all seven RFIs and scrolls down to rfi-1, the oldest. */
    private static void assertListScrolledToRfi1(MainActivity main) throws Exception {
        assertTrue(AppHost.waitFor(() -> main.getTitle().toString().equals("RFI List (7)"), 5));
        RecyclerView list = main.findViewById(R.id.recycleViewSiteQualityInspections);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // The list starts at the top, and the loop gives the scroll 20 waits of 100 ms to reach
        // position 6, the seventh row.
        assertEquals(0, layout.findFirstVisibleItemPosition());
        for (int i = 0; i < 20; i++) {
            later(100);
        }
        assertEquals(6, layout.findLastVisibleItemPosition());
    }

    @Test
    public void anRfiWaitsForItsContractorWhenInspectedAndForItsWritersWhenRectified() throws Exception {
        MainActivity sho = Rfi.list("sho@ehs.test");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) sho.getSystemService(Context.NOTIFICATION_SERVICE));
        Rfi.update("rfi-1", "status", 1);
        // For sho, status 1 raises no notification, status 2 posts To approve, and status 3
        // removes it.
        assertNull(notifications.getNotification("rfi-1".hashCode()));
        Rfi.update("rfi-1", "status", 2);
        assertEquals("RFI To approve", notifications.getNotification("rfi-1".hashCode()).extras.getString(Notification.EXTRA_TITLE));
        Rfi.update("rfi-1", "status", 3);
        assertNull(notifications.getNotification("rfi-1".hashCode()));

        MainActivity contractor = Rfi.list("contractor@ehs.test");
        notifications = shadowOf((NotificationManager) contractor.getSystemService(Context.NOTIFICATION_SERVICE));
        // 1b's image k1 is given a rectified image with approval 0. With that in place, status 1
        // posts nothing for the contractor, and once the approval is set back to -1, To rectify is
        // posted.
        Rfi.update("rfi-1", "rfiChecklistSubfields.1b.images.k1", Map.of("imageName", "a.jpg", "rectifiedImageName", "b.jpg", "rectifiedImageApproval", 0));
        Rfi.update("rfi-1", "status", 1);
        assertNull(notifications.getNotification("rfi-1".hashCode()));
        Rfi.update("rfi-1", "rfiChecklistSubfields.1b.images.k1.rectifiedImageApproval", -1);
        assertEquals("RFI To rectify", notifications.getNotification("rfi-1".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }
}
