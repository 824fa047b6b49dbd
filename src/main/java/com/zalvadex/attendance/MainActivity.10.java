package com.zalvadex.attendance;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationListener;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private DeviceIdentityManager identityManager;
    private LinearLayout layoutSectionItems;
    private String currentSection = "HOME";

    /* ----------------------------------------------------- MY FILES (SEND + STATUS) */
    private void openMyFilesSection() {
        prepareSection("MY_FILES", "مدارک ارسالی من", "مدارک و عکس‌های ارسالی برای مدیر");
        NetworkHelper.getMyAttachments("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (!"MY_FILES".equals(currentSection) || layoutSectionItems == null) return;
                layoutSectionItems.removeAllViews();

                MaterialButton btnSend = new MaterialButton(MainActivity.this);
                btnSend.setText("ارسال مدرک جدید");
                btnSend.setIconResource(R.drawable.ic_upload);
                btnSend.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                btnSend.setCornerRadius(UiKit.dp(MainActivity.this, 16));
                btnSend.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0D9488")));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(MainActivity.this, 54));
                lp.bottomMargin = UiKit.dp(MainActivity.this, 12);
                btnSend.setLayoutParams(lp);
                btnSend.setOnClickListener(v -> showUploadDialog());
                layoutSectionItems.addView(btnSend);

                JSONArray arr = response.optJSONArray("attachments");
                JSONObject cats = response.optJSONObject("categories");
                if (arr == null || arr.length() == 0) {
                    TextView none = UiKit.text(MainActivity.this, "هنوز مدرکی ارسال نکرده‌اید.", 13, UiKit.MUTED, false);
                    none.setPadding(UiKit.dp(MainActivity.this, 6), UiKit.dp(MainActivity.this, 8), 0, 0);
                    layoutSectionItems.addView(none);
                    return;
                }

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a == null) continue;
                    boolean pdf = "application/pdf".equals(a.optString("mime_type"));
                    String status = a.optString("status", "PENDING");
                    int sc;
                    String st;
                    if ("ACCEPTED".equals(status)) { sc = UiKit.EMERALD; st = "تایید شد"; }
                    else if ("REJECTED".equals(status)) { sc = UiKit.ROSE; st = "رد شد"; }
                    else { sc = UiKit.AMBER; st = "در انتظار بررسی"; }
                    String t = a.optString("title", "");
                    if (t.isEmpty() || "null".equals(t)) t = a.optString("file_name", "فایل");
                    LinearLayout card = UiKit.card(MainActivity.this, 0);
                    LinearLayout col = UiKit.headerRow(MainActivity.this, card,
                            pdf ? R.drawable.ic_doc : R.drawable.ic_image,
                            Color.parseColor(pdf ? "#D946EF" : "#14B8A6"),
                            Color.parseColor(pdf ? "#8B5CF6" : "#0891B2"), t,
                            (cats != null ? cats.optString(a.optString("category"), "") : "") +
                                    " • " + ShamsiDateHelper.toPersianDigits(shortDateTime(a.optString("created_at", ""))),
                            UiKit.TEXT);
                    LinearLayout chips = new LinearLayout(MainActivity.this);
                    chips.setPadding(0, UiKit.dp(MainActivity.this, 6), 0, 0);
                    chips.addView(UiKit.chip(MainActivity.this, st, sc));
                    if (!a.isNull("lat")) {
                        TextView gps = UiKit.chip(MainActivity.this, "دارای موقعیت GPS", UiKit.SKY);
                        ((LinearLayout.LayoutParams) gps.getLayoutParams()).setMarginStart(UiKit.dp(MainActivity.this, 6));
                        chips.addView(gps);
                    }
                    col.addView(chips);
                    String md = a.optString("request_destination", "");
                    if (!md.isEmpty() && !"null".equals(md)) {
                        TextView m = UiKit.text(MainActivity.this, "مأموریت: " + md, 12, UiKit.TEXT_2, false);
                        m.setPadding(0, UiKit.dp(MainActivity.this, 8), 0, 0);
                        card.addView(m);
                    }
                    String note = a.optString("reviewer_note", "");
                    if (!note.isEmpty() && !"null".equals(note)) {
                        TextView n = UiKit.text(MainActivity.this, "پیام مدیر: " + note, 12, sc, true);
                        n.setPadding(0, UiKit.dp(MainActivity.this, 8), 0, 0);
                        card.addView(n);
                    }
                    layoutSectionItems.addView(card);
                }
            }
            @Override public void onError(String errorMessage) { showSectionError(errorMessage); }
        });
    }

    /* ------------------------------------------------------------------ SEND ANNOUNCEMENT */
    private void showSendAnnouncementDialog() {
        LinearLayout layout = DialogHelper.contentContainer(this);
        layout.addView(UiKit.text(this,
                "پیام روی گوشی همه افراد انتخاب‌شده نمایش داده می‌شود (با صدا و لرزش برای موارد فوری).",
                12, UiKit.TEXT_2, false));

        final String[] catKeys = {"VISIT", "HSE", "CLOSURE", "GENERAL", "EVENT"};
        final String[] catNames = {"آماده‌باش / بازدید رسمی", "هشدار ایمنی (HSE)", "تعطیلی کارگاه",
                "اطلاعیه عمومی", "رویداد / جلسه"};
        final String[][] templates = {
                {"بازدید فرماندهی", "بازدید از طرف فرماندهی تا ساعاتی دیگر انجام می‌شود. لطفاً همه افراد در کارگاه آماده باشند و محیط کار مرتب باشد."},
                {"الزام تجهیزات ایمنی", "استفاده از کلاه ایمنی، کفش ایمنی و جلیقه شبرنگ در تمام محوطه کارگاه الزامی است."},
                {"تعطیلی کارگاه", "کارگاه فردا به علت بارندگی تعطیل است."},
                {"", ""},
                {"جلسه هماهنگی", "جلسه هماهنگی فردا ساعت ۸ صبح در دفتر کارگاه برگزار می‌شود."},
        };

        TextView catLabel = UiKit.text(this, "نوع پیام:", 13, UiKit.TEXT, true);
        catLabel.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 4));
        layout.addView(catLabel);
        RadioGroup rg = new RadioGroup(this);
        for (int i = 0; i < catKeys.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(catNames[i]);
            rb.setTextColor(UiKit.TEXT);
            rb.setButtonTintList(ColorStateList.valueOf(UiKit.TEAL));
            rb.setTag(i);
            rg.addView(rb);
        }
        layout.addView(rg);

        final EditText etTitle = new EditText(this);
        etTitle.setHint("عنوان پیام");
        layout.addView(etTitle);
        final EditText etBody = new EditText(this);
        etBody.setHint("متن پیام");
        etBody.setMinLines(3);
        etBody.setGravity(Gravity.TOP | Gravity.START);
        layout.addView(etBody);

        // Picking a category pre-fills empty title/body fields with its template
        rg.setOnCheckedChangeListener((g, id) -> {
            RadioButton rb = g.findViewById(id);
            if (rb == null) return;
            int idx = (Integer) rb.getTag();
            if (!templates[idx][0].isEmpty() && etTitle.getText().toString().trim().isEmpty())
                etTitle.setText(templates[idx][0]);
            if (!templates[idx][1].isEmpty() && etBody.getText().toString().trim().isEmpty())
                etBody.setText(templates[idx][1]);
        });
        ((RadioButton) rg.getChildAt(0)).setChecked(true);

        final SwitchCompat swPresent = new SwitchCompat(this);
        swPresent.setText("فقط افرادی که الان در کارگاه حاضرند");
        swPresent.setTextColor(UiKit.TEXT);
        swPresent.setPadding(0, UiKit.dp(this, 10), 0, 0);
        layout.addView(swPresent);

        final SwitchCompat swAck = new SwitchCompat(this);
        swAck.setText("درخواست تایید «دیدم و آماده‌ام»");
        swAck.setTextColor(UiKit.TEXT);
        swAck.setChecked(true);
        swAck.setPadding(0, UiKit.dp(this, 10), 0, 0);
        layout.addView(swAck);

        final ScrollView sv = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(sv, this);
        layout.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(sv, layout);

        DialogHelper.show(this, DialogHelper.builder(this)
                .setTitle("ارسال اطلاعیه به پرسنل")
                .setView(DialogHelper.wrapDialogContent(this, sv))
                .setNegativeButton("انصراف", null)
                .setPositiveButton("ارسال به گوشی‌ها", DialogHelper.validated(() -> {
                    String title = etTitle.getText().toString().trim();
                    String body = etBody.getText().toString().trim();
                    if (title.isEmpty() || body.isEmpty()) {
                        Toast.makeText(this, "عنوان و متن پیام الزامی است.", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    int sel = rg.getCheckedRadioButtonId();
                    View checked = rg.findViewById(sel);
                    int idx = checked != null ? (Integer) checked.getTag() : 3;
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("title", title);
                        payload.put("body", body);
                        payload.put("category", catKeys[idx]);
                        payload.put("priority",
                                ("VISIT".equals(catKeys[idx]) || "HSE".equals(catKeys[idx])) ? "URGENT" : "NORMAL");
                        payload.put("target_type", swPresent.isChecked() ? "PRESENT" : "ALL");
                        payload.put("require_ack", swAck.isChecked());
                        NetworkHelper.sendAnnouncement("http://203.0.113.10:4000", identityManager, payload, new NetworkHelper.Callback() {
                            @Override public void onSuccess(JSONObject response) {
                                Toast.makeText(MainActivity.this,
                                        response.optString("message", "اطلاعیه ارسال شد."), Toast.LENGTH_LONG).show();
                            }
                            @Override public void onError(String errorMessage) {
                                Toast.makeText(MainActivity.this, "ارسال نشد: " + errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(this, "خطا: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                })));
    }

    /* -------------------------------------------------------- REGISTER OVERTIME */
    private void showRegisterOvertimeDialog() {
        Toast.makeText(this, "در حال دریافت لیست پرسنل زیرمجموعه...", Toast.LENGTH_SHORT).show();
        NetworkHelper.getTeamUsers("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override public void onSuccess(JSONObject response) {
                final JSONArray users = response.optJSONArray("users");
                final List<Integer> ids = new ArrayList<>();
                final List<String> names = new ArrayList<>();
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject u = users.optJSONObject(i);
                        if (u == null) continue;
                        if ("ADMIN".equals(u.optString("role"))) continue;
                        if (u.optInt("id") == identityManager.getUserId()) continue;
                        ids.add(u.optInt("id"));
                        String code = u.optString("personnel_code", "");
                        names.add(u.optString("full_name") + (code.isEmpty() || "null".equals(code) ? "" : " (" + code + ")"));
                    }
                }
                if (ids.isEmpty()) {
                    DialogHelper.show(MainActivity.this, DialogHelper.builder(MainActivity.this)
                            .setTitle("ثبت اضافه‌کاری")
                            .setMessage("هیچ پرسنلی زیرمجموعه شما تعریف نشده است. مدیر ارشد باید در پنل وب «مدیر مستقیم» پرسنل را شما تعیین کند.")
                            .setPositiveButton("متوجه شدم", null));
                    return;
                }
                buildOvertimeDialog(ids, names);
            }
            @Override public void onError(String errorMessage) {
                Toast.makeText(MainActivity.this, "خطا: " + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

}
