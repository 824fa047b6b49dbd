/*
 * Logs the employee in against the stub server and checks the notice board from both ends. On the
 * app side it checks the dashboard badge and preview and the system notifications the polling
 * posts. On the server side it checks the read_at, acked_at and delivered_at stamps.
 * documentAccepted makes the server create a second notification for user 2, and
 * serverNotification reads either one back from stub.state() by title, so assertions follow the
 * server's copy rather than the screen. The second test also starts MainActivity from a posted
 * notification's saved intent to see which section opens.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NoticeBoardTest extends AppTestBase {

    /** The seeded pinned, urgent HSE announcement that asks for an acknowledgement. */
    private static final String ANNOUNCEMENT = "کلاه و کفش ایمنی الزامی است";
    private static final String REVIEWED = "مدرک شما تایید شد";

    /** The manager accepts a document of the employee's in the web panel; the server notifies the employee. */
    private static void documentAccepted() throws Exception {
        // The attachment has to exist and be PENDING before reviewAttachment can accept it, and
        // the review is what creates the REVIEWED notification for user 2.
        seed("attachments", "{id: 900, user_id: 2, status: 'PENDING'}");
        stub.reviewAttachment(900, "ACCEPTED", "خوانا است");
    }

    /** The employee's notification with this title, as the server holds it. */
    private static JSONObject serverNotification(String title) {
        JSONArray all = stub.state().optJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.optJSONObject(i);
            // Matching on user_id as well as title keeps other users' copies of the same
            // announcement out.
            if (n.optInt("user_id") == 2 && title.equals(n.optString("title"))) return n;
        }
        // Throws instead of returning null, so a missing notification fails with its title named.
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void noticeBoardShowsAnnouncementsAndRecentMessagesMarksThemReadAndTakesTheAcknowledgement()
            throws Exception {
        MainActivity main = login("employee", "emp1234");
        TextView badge = main.findViewById(R.id.tvBoardBadge);
        TextView previewTitle = main.findViewById(R.id.tvAnnPreviewTitle);
        // The badge shows a Persian-digit count; one means only the seeded announcement is unread
        // at this point.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && "۱".contentEquals(badge.getText())
                && ANNOUNCEMENT.contentEquals(previewTitle.getText()));
        assertEquals("هشدار ایمنی (HSE) • جدید",
                ((TextView) main.findViewById(R.id.tvAnnPreviewCategory)).getText().toString());

        // Accepted after login, so the review shows up as a recent message when the board opens.
        documentAccepted();
        main.findViewById(R.id.cardAnnouncementPreview).performClick();
        View section = main.findViewById(R.id.layoutSectionItems);
        waitUntil(() -> screenText(section).contains(REVIEWED));
        String board = screenText(section);
        for (String shown : new String[]{ANNOUNCEMENT, "سنجاق‌شده", "فوری", "پیام‌های اخیر"}) {
            assertTrue(shown, board.contains(shown));
        }
        // Opening the board marks both notifications read on the server, after which the badge has
        // to disappear.
        waitUntil(() -> !serverNotification(ANNOUNCEMENT).isNull("read_at")
                && !serverNotification(REVIEWED).isNull("read_at"));
        waitUntil(() -> badge.getVisibility() == View.GONE);

        TextView ack = viewWithText(section, "دیدم و آماده‌ام");
        ack.performClick();
        // The button's own text changes to confirm, and the server records acked_at.
        waitUntil(() -> "تایید شما برای مدیر ارسال شد".contentEquals(ack.getText()));
        assertTrue(!serverNotification(ANNOUNCEMENT).isNull("acked_at"));
    }

    @Test
    public void polledNotificationsAreShownUrgentOnesVibrateAndATapOpensTheirSectionAndMarksItRead()
            throws Exception {
        // Done before login, so both notifications are already waiting at the first poll.
        documentAccepted();
        MainActivity main = login("employee", "emp1234");
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // Waiting for exactly two also catches a notification posted twice.
        waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 2);
        waitUntil(() -> !serverNotification(ANNOUNCEMENT).isNull("delivered_at")
                && !serverNotification(REVIEWED).isNull("delivered_at"));

        Notification urgent = null;
        Notification review = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            if (ANNOUNCEMENT.equals(title)) urgent = n;
            if (REVIEWED.equals(title)) review = n;
        }
        // The vibration pattern expected on the urgent channel, in milliseconds: an initial wait,
        // then alternating on and off.
        long[] pattern = {0, 400, 200, 400, 200, 700};
        assertEquals(ZalvadexNotifier.CHANNEL_URGENT, urgent.getChannelId());
        assertTrue(manager.getNotificationChannel(ZalvadexNotifier.CHANNEL_URGENT).shouldVibrate());
        assertArrayEquals(pattern, manager.getNotificationChannel(ZalvadexNotifier.CHANNEL_URGENT).getVibrationPattern());
        assertEquals(ZalvadexNotifier.CHANNEL_ALERTS, review.getChannelId());
        assertFalse(manager.getNotificationChannel(ZalvadexNotifier.CHANNEL_ALERTS).shouldVibrate());

        // The PendingIntent's saved Intent stands for the user's tap.
        Intent tapped = shadowOf(review.contentIntent).getSavedIntent();
        MainActivity opened = start(MainActivity.class, tapped);
        waitUntil(() -> !serverNotification(REVIEWED).isNull("read_at"));
        assertEquals("مدارک ارسالی من",
                ((TextView) opened.findViewById(R.id.tvTopBarTitle)).getText().toString());
        // Only the tapped notification is marked read; the announcement stays unread.
        assertTrue(serverNotification(ANNOUNCEMENT).isNull("read_at"));
    }
}
