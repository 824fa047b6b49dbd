/*
 * Drives the leave action's menu on the dashboard. It covers the new-request dialog, whose radio
 * buttons switch which fields are shown and whose typed dates and times are masked before sending.
 * It also covers the my-requests list and the banner shown for a decision the user hasn't seen.
 * request() seeds PENDING rows straight into the stub, and stub.decideRequest sets their outcome
 * before login, so the app finds them on its first load. Assertions read the currently shown
 * dialog through dialog() and the server's copy through stub.state().
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Leave and mission requests: the request dialog, my requests and the manager's feedback banner. */
public class RequestsTest extends AppTestBase {

    /** A request of the employee (user 2) as the server stores a new one. */
    private static int request(int id, String type, String startDate, String reason) throws Exception {
        // Seeded unseen (seen_by_user 0) and without a manager note, so only decideRequest adds
        // those.
        seed("requests", "{id: " + id + ", user_id: 2, request_type: '" + type + "', status: 'PENDING', manager_note: null,"
                + " seen_by_user: 0, start_date: '" + startDate + "', reason: '" + reason + "'}");
        // Returns the id so callers can pass it on to decideRequest.
        return id;
    }

    /** Taps the dashboard's leave action and an item of its menu (0 new request, 1 my requests). */
    private static void leaveMenu(MainActivity main, int item) {
        main.findViewById(R.id.actionLeave).performClick();
        // Clicks the menu item by position; the chosen dialog replaces the menu, hence the wait.
        dialog().getListView().performItemClick(null, item, item);
        waitUntil(() -> dialog().isShowing());
    }

    /** The new-request form's fields: start date, end date, start time, end time, destination, reason. */
    private static List<EditText> requestForm() {
        // The EditTexts come in view-tree order, which is the field order listed above.
        return views(dialog().getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void missionRequestShowsItsFieldsAndReachesTheServer() throws Exception {
        MainActivity main = login("employee", "emp1234");
        leaveMenu(main, 0);
        List<EditText> f = requestForm();
        List<RadioButton> types = views(dialog().getWindow().getDecorView(), RadioButton.class);
        // The first type shows only the start time among the optional fields.
        assertTrue(f.get(2).isShown());
        assertFalse(f.get(1).isShown() || f.get(4).isShown());
        // The second type swaps the start time for the end date.
        types.get(1).performClick();
        assertTrue(f.get(1).isShown());
        assertFalse(f.get(2).isShown() || f.get(4).isShown());
        // The third type shows all three fields, and it is the one saved as MISSION.
        types.get(2).performClick();
        assertTrue(f.get(1).isShown() && f.get(2).isShown() && f.get(4).isShown());

        // Digits only: the masks insert the separators, so the server receives 1403/12/30 and
        // 09:30.
        f.get(0).setText("14031230");
        f.get(1).setText("14040102");
        f.get(2).setText("0930");
        f.get(3).setText("1400");
        f.get(4).setText("سازمان آب");
        f.get(5).setText("بازدید از تصفیه‌خانه");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> stub.state().optJSONArray("requests").length() == 1);
        // The dialog closes only after a successful send.
        assertFalse(dialog().isShowing());
        JSONObject saved = stub.state().getJSONArray("requests").getJSONObject(0);
        assertEquals(2, saved.getInt("user_id"));
        assertEquals("MISSION", saved.getString("request_type"));
        assertEquals("PENDING", saved.getString("status"));
        assertEquals("1403/12/30", saved.getString("start_date"));
        assertEquals("1404/01/02", saved.getString("end_date"));
        assertEquals("09:30", saved.getString("start_time"));
        assertEquals("14:00", saved.getString("end_time"));
        assertEquals("سازمان آب", saved.getString("destination"));
        assertEquals("بازدید از تصفیه‌خانه", saved.getString("reason"));
    }

    @Test
    public void requestWithoutAReasonIsRefused() {
        MainActivity main = login("employee", "emp1234");
        leaveMenu(main, 0);
        // A reason of only spaces counts as empty.
        requestForm().get(5).setText("   ");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Validation fails before anything is sent, so the dialog stays open and a toast explains.
        assertTrue(dialog().isShowing());
        assertEquals("\u0644\u0637\u0641\u0627\u064b \u0639\u0644\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.",
                ShadowToast.getTextOfLatestToast());
        // Lets any stray request finish before confirming that the server got none.
        settle();
        assertEquals(0, stub.state().optJSONArray("requests").length());
    }

    // Digits only, slashes after the year and month, a colon after the hour; extra digits are dropped.
    @Test
    public void dateAndTimeMasksFormatWhatIsTyped() {
        MainActivity main = login("employee", "emp1234");
        leaveMenu(main, 0);
        EditText date = requestForm().get(0);
        EditText time = requestForm().get(2);
        // A separator is added only once a digit follows it, dashes are stripped, digits past
        // eight are dropped, and empty input stays empty.
        String[][] dates = {{"1403", "1403"}, {"14031", "1403/1"}, {"1403-12-30", "1403/12/30"},
                {"1403123012", "1403/12/30"}, {"", ""}};
        for (String[] c : dates) {
            date.setText(c[0]);
            assertEquals(c[1], date.getText().toString());
            // The cursor moves to the end after each reformat.
            assertEquals(c[1].length(), date.getSelectionStart());
        }
        // Times follow the same rule: a colon after two digits and at most four digits kept.
        String[][] times = {{"9", "9"}, {"093", "09:3"}, {"12:45", "12:45"}, {"230512", "23:05"}};
        for (String[] c : times) {
            time.setText(c[0]);
            assertEquals(c[1], time.getText().toString());
        }
    }

    @Test
    public void myRequestsListStatusesAndManagerNotes() throws Exception {
        int hourly = request(901, "LEAVE_HOURLY", "1403/12/30", "ویزیت پزشک");
        request(902, "MISSION", "1404/01/05", "نصب تابلو برق");
        int daily = request(903, "LEAVE_DAILY", "1404/01/10", "سفر");
        // The decisions are made before login, so the list shows them on its first load.
        stub.decideRequest(hourly, "APPROVED", "به سلامت");
        stub.decideRequest(daily, "REJECTED", "پروژه در جریان است");
        MainActivity main = login("employee", "emp1234");

        leaveMenu(main, 1);

        waitUntil(() -> dialogText().contains("پیگیری درخواست‌های مرخصی و مأموریت"));
        // Requests are listed highest id first, and each type has its own label; the pending
        // request has no manager-note line.
        assertTrue(dialogText().contains("مرخصی روزانه - 1404/01/10\nوضعیت: رد شد\nعلت: سفر\nنظر مدیر: پروژه در جریان است\n"
                + "مأموریت - 1404/01/05\nوضعیت: در حال بررسی\nعلت: نصب تابلو برق\n"
                + "مرخصی ساعتی - 1403/12/30\nوضعیت: تایید و مجوز صادر شد\nعلت: ویزیت پزشک\nنظر مدیر: به سلامت\n"));
    }

    @Test
    public void unseenDecisionShowsABannerUntilAcknowledged() throws Exception {
        int id = request(901, "LEAVE_DAILY", "1404/01/10", "سفر");
        stub.decideRequest(id, "REJECTED", "پروژه در جریان است");
        MainActivity main = login("employee", "emp1234");
        View banner = main.findViewById(R.id.cardFeedbackBanner);

        // The banner appears on login because the rejection is still unseen.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("درخواست مرخصی رد شد", ((TextView) main.findViewById(R.id.tvFeedbackTitle)).getText().toString());
        assertEquals("درخواست مرخصی شما توسط مدیریت تایید نشد.\nپیام مدیر: پروژه در جریان است",
                ((TextView) main.findViewById(R.id.tvFeedbackMessage)).getText().toString());

        main.findViewById(R.id.btnFeedbackAcknowledge).performClick();

        // Checked right after the tap, so the banner hides at once, before the server confirms;
        // the server's seen_by_user then becomes 1.
        assertEquals(View.GONE, banner.getVisibility());
        waitUntil(() -> stub.state().optJSONArray("requests").optJSONObject(0).optInt("seen_by_user") == 1);
    }
}
