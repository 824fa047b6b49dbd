/*
 * Exercises the manager's dashboard actions against the test server: a template announcement,
 * overtime for a team member, and overtime dates the Shamsi calendar lacks. dialogFrom waits for
 * the manager actions to be visible, taps a button and returns the dialog once its title shows.
 * send presses the dialog's positive button, and held reads an array from the stub's state. Each
 * test checks both the on-screen feedback, a toast with the dialog still open on refusal, and what
 * the stub recorded.
 */
package com.zalvadex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ManagerTest extends AppTestBase {

    /** Taps a manager button on the dashboard and returns the dialog it opens, once shown. */
    private static AlertDialog dialogFrom(MainActivity main, int button, String title) {
        // The button lies inside the manager actions layout, so the tap waits until that layout is
        // visible.
        waitUntil(() -> main.findViewById(R.id.layoutManagerActions).getVisibility() == View.VISIBLE);
        main.findViewById(button).performClick();
        waitUntil(() -> dialogText().contains(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void send(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JSONArray held(String kind) {
        // optJSONArray yields null rather than throwing when the state has no array of that kind.
        return stub.state().optJSONArray(kind);
    }

    @Test
    public void managerSendsATemplateAnnouncementToAllWithoutAcknowledgementAndTitleIsRequired() throws Exception {
        MainActivity main = login("manager", "mgr1234");
        AlertDialog dialog = dialogFrom(main, R.id.btnManagerAnnounce, "ارسال اطلاعیه به پرسنل");
        View form = dialog.getWindow().getDecorView();
        List<EditText> fields = views(form, EditText.class);
        // The form opens filled from its first template.
        assertEquals("بازدید فرماندهی", fields.get(0).getText().toString());

        fields.get(0).setText("");
        send(dialog);
        assertEquals("عنوان و متن پیام الزامی است.", ShadowToast.getTextOfLatestToast());
        // With the title cleared the dialog stays open: the positive button's check keeps it from
        // closing and nothing is sent.
        assertTrue(dialog.isShowing());

        // Choosing another template replaces the title text in the same field.
        viewWithText(form, "هشدار ایمنی (HSE)").performClick();
        assertEquals("الزام تجهیزات ایمنی", fields.get(0).getText().toString());
        // Toggles the second switch of the form; with the template this gives the URGENT priority
        // and require_ack of 0 checked below.
        views(form, SwitchCompat.class).get(1).performClick();
        send(dialog);
        waitUntil(() -> "اطلاعیه برای 3 نفر ارسال شد.".equals(ShadowToast.getTextOfLatestToast()));

        // Index 1, because the stub already holds one announcement before this send.
        JSONObject sent = held("announcements").getJSONObject(1);
        assertEquals("الزام تجهیزات ایمنی", sent.getString("title"));
        assertTrue(sent.getString("body").startsWith("بازدید از طرف فرماندهی"));
        assertEquals("HSE", sent.getString("category"));
        assertEquals("URGENT", sent.getString("priority"));
        assertEquals("ALL", sent.getString("target_type"));
        assertEquals(0, sent.getInt("require_ack"));
        JSONArray notifications = held("notifications");
        // The newest notification points back at this announcement by id.
        JSONObject last = notifications.getJSONObject(notifications.length() - 1);
        assertEquals(sent.getInt("id"), last.getInt("announcement_id"));
    }

    @Test
    public void managerRegistersOvertimeForATeamMemberAndTheReasonIsRequired() throws Exception {
        MainActivity main = login("manager", "mgr1234");
        AlertDialog dialog = dialogFrom(main, R.id.btnManagerOvertime, "ثبت اضافه‌کاری برای پرسنل");
        View form = dialog.getWindow().getDecorView();
        Spinner team = views(form, Spinner.class).get(0);
        // The team spinner lists two people, each shown by name and personnel code.
        assertEquals(2, team.getAdapter().getCount());
        assertEquals("علی محمدی (ZX-2041)", team.getAdapter().getItem(0));
        team.setSelection(1);
        // The third category entry, recorded below as NIGHT.
        views(form, Spinner.class).get(1).setSelection(2);
        List<EditText> fields = views(form, EditText.class);
        fields.get(0).setText("14031230");
        fields.get(1).setText("0245");
        // Eight typed digits are shown as year/month/day.
        assertEquals("1403/12/30", fields.get(0).getText().toString());

        send(dialog);
        assertEquals("ذکر دلیل اضافه‌کاری الزامی است.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        fields.get(2).setText("بتن‌ریزی فوری سقف");
        send(dialog);
        waitUntil(() -> "اضافه‌کاری برای کاربر نمایشی ثبت شد.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject record = held("overtime").getJSONObject(0);
        assertEquals(4, record.getInt("user_id"));
        // Shamsi 1403/12/30 is sent as Gregorian 2025-03-20; 1403 is a leap year, so its Esfand
        // has a 30th day.
        assertEquals("2025-03-20", record.getString("work_date"));
        // The typed 0245 is two hours and 45 minutes: 2 × 60 + 45 = 165 minutes.
        assertEquals(165, record.getInt("minutes"));
        assertEquals("NIGHT", record.getString("category"));
        assertEquals("بتن‌ریزی فوری سقف", record.getString("reason"));

        // An AtomicReference hands the callback's reply to the polling wait below.
        AtomicReference<JSONObject> teamOvertime = new AtomicReference<>();
        NetworkHelper.getTeamOvertime(NetworkHelper.serverUrl(), new DeviceIdentityManager(main),
                new NetworkHelper.Callback() {
                    @Override public void onSuccess(JSONObject response) { teamOvertime.set(response); }
                    @Override public void onError(String errorMessage) { throw new AssertionError(errorMessage); }
                });
        waitUntil(() -> teamOvertime.get() != null);
        assertEquals(165, teamOvertime.get().getInt("totalMinutes"));
        // The team report's first record is the one just created, and its total matches its 165
        // minutes.
        assertEquals(record.getInt("id"), teamOvertime.get().getJSONArray("records").getJSONObject(0).getInt("id"));
    }

    @Test
    public void overtimeOnADayTheShamsiCalendarLacksIsRefused() throws Exception {
        MainActivity main = login("manager", "mgr1234");
        AlertDialog dialog = dialogFrom(main, R.id.btnManagerOvertime, "ثبت اضافه‌کاری برای پرسنل");
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(2).setText("بتن‌ریزی فوری سقف");
        // Esfand 30 of a common year, Mehr 31, a 13th month, a day 0
        for (String date : new String[]{"14041230", "14030731", "14031301", "14030100"}) {
            // Resetting the toasts keeps a message from an earlier round from satisfying this
            // round's assertion.
            ShadowToast.reset();
            fields.get(0).setText(date);
            send(dialog);
            assertEquals(date, "تاریخ نامعتبر است.", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        settle();
        // After settle() nothing was recorded, so every refusal happened before a request went
        // out.
        assertEquals(0, held("overtime").length());
    }
}
