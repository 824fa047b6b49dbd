package com.zalvadex.attendance;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {
    private DeviceIdentityManager identityManager;
    private LinearLayout layoutSectionItems;
    private TextView tvBoardBadge;
    // Notice-board preview card on the HOME screen
    private View cardAnnouncementPreview;
    private View tileAnnPreview;
    private ImageView ivAnnPreviewIcon;
    private TextView tvAnnPreviewCategory;
    private TextView tvAnnPreviewTitle;
    private TextView tvAnnPreviewBody;
    private String currentSection = "HOME";

    // Maps an announcement category to its icon drawable + [tint, gradientEnd, label-color] palette.
    private static int[] categoryVisual(String category) {
        if ("HSE".equals(category)) {
            return new int[]{R.drawable.ic_shield, Color.parseColor("#F59E0B"), Color.parseColor("#EA580C"), Color.parseColor("#FCD34D")};
        } else if ("VISIT".equals(category)) {
            return new int[]{R.drawable.ic_warning, Color.parseColor("#F43F5E"), Color.parseColor("#BE185D"), Color.parseColor("#FDA4AF")};
        } else if ("CLOSURE".equals(category)) {
            return new int[]{R.drawable.ic_event_busy, Color.parseColor("#3B82F6"), Color.parseColor("#0891B2"), Color.parseColor("#93C5FD")};
        } else if ("EVENT".equals(category)) {
            return new int[]{R.drawable.ic_event, Color.parseColor("#14B8A6"), Color.parseColor("#0891B2"), Color.parseColor("#5EEAD4")};
        } else {
            return new int[]{R.drawable.ic_megaphone, Color.parseColor("#8B5CF6"), Color.parseColor("#6366F1"), Color.parseColor("#C4B5FD")};
        }
    }

    private void updateBoardBadge(int unread) {
        if (tvBoardBadge == null) {
            return;
        }
        if (unread > 0) {
            tvBoardBadge.setVisibility(View.VISIBLE);
            tvBoardBadge.setText(ShamsiDateHelper.toPersianDigits(unread > 99 ? "99+" : String.valueOf(unread)));
        } else {
            tvBoardBadge.setVisibility(View.GONE);
        }
    }

    // Updates the board badge and the HOME preview card, preferring the first unread
    // announcement. The preview views may still be null, so every use is guarded.
    private void refreshNoticePreview() {
        if (identityManager == null) {
            return;
        }
        NetworkHelper.getNoticeBoard("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray board = response.optJSONArray("board");
                int unread = 0;
                JSONObject pick = null;
                if (board != null) {
                    for (int i = 0; i < board.length(); i++) {
                        JSONObject a = board.optJSONObject(i);
                        if (a == null) {
                            continue;
                        }
                        boolean isUnread = a.isNull("read_at");
                        if (isUnread) {
                            unread++;
                        }
                        if (pick == null || (isUnread && !pick.isNull("read_at"))) {
                            pick = a;
                        }
                    }
                }
                updateBoardBadge(unread);
                if (cardAnnouncementPreview == null) {
                    return;
                }
                if (pick == null) {
                    cardAnnouncementPreview.setVisibility(View.GONE);
                    return;
                }
                String cat = pick.optString("category", "GENERAL");
                int[] vis = categoryVisual(cat);
                cardAnnouncementPreview.setVisibility(View.VISIBLE);
                cardAnnouncementPreview.setBackground(UiKit.rounded(UiKit.tint(vis[1], 0.16f), UiKit.tint(vis[1], 0.45f),
                        20, MainActivity.this));
                if (tileAnnPreview != null) {
                    tileAnnPreview.setBackground(UiKit.gradient(vis[1], vis[2], 14, MainActivity.this));
                }
                if (ivAnnPreviewIcon != null) {
                    ivAnnPreviewIcon.setImageResource(vis[0]);
                }
                if (tvAnnPreviewCategory != null) {
                    String label = pick.optString("category_fa", "اطلاعیه");
                    if (pick.isNull("read_at")) {
                        label += " • جدید";
                    }
                    tvAnnPreviewCategory.setText(label);
                    tvAnnPreviewCategory.setTextColor(vis[3]);
                }
                if (tvAnnPreviewTitle != null) {
                    tvAnnPreviewTitle.setText(pick.optString("title", ""));
                }
                if (tvAnnPreviewBody != null) {
                    tvAnnPreviewBody.setText(pick.optString("body", ""));
                }
            }
            @Override
            public void onError(String errorMessage) {}
        });
    }

    // Notice-board section: announcements followed by other recent notifications.
    // Unread announcements are marked read once shown.
    private void openNoticeBoardSection() {
        prepareSection("BOARD", "تابلو اعلانات", "تابلو اعلانات و پیام‌های کارگاه");

        NetworkHelper.getNoticeBoard("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!"BOARD".equals(currentSection) || layoutSectionItems == null) {
                    return;
                }
                layoutSectionItems.removeAllViews();
                JSONArray board = response.optJSONArray("board");
                JSONArray unreadIds = new JSONArray();
                if (board == null || board.length() == 0) {
                    LinearLayout empty = UiKit.card(MainActivity.this, 0);
                    UiKit.headerRow(MainActivity.this, empty, R.drawable.ic_megaphone, Color.parseColor("#8B5CF6"),
                            Color.parseColor("#6366F1"), "فعلاً اطلاعیه فعالی وجود ندارد",
                            "پیام‌ها، هشدارهای ایمنی و آماده‌باش‌های مدیر اینجا نمایش داده می‌شوند.", UiKit.TEXT);
                    layoutSectionItems.addView(empty);
                } else {
                    for (int i = 0; i < board.length(); i++) {
                        JSONObject a = board.optJSONObject(i);
                        if (a == null) {
                            continue;
                        }
                        addAnnouncementCard(a);
                        if (a.isNull("read_at")) {
                            unreadIds.put(a.optInt("notification_id"));
                        }
                    }
                }
                // Append the other recent notifications after the board entries
                appendOtherNotifications();
                // Mark unread announcements read, then refresh the preview card
                if (unreadIds.length() > 0) {
                    NetworkHelper.markNotificationsRead("http://203.0.113.10:4000", identityManager, unreadIds, new NetworkHelper.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            refreshNoticePreview();
                        }
                        @Override public void onError(String e) {}
                    });
                }
            }
            @Override
            public void onError(String errorMessage) {
                showSectionError(errorMessage);
            }
        });
    }

    private void addAnnouncementCard(final JSONObject a) {
        String cat = a.optString("category", "GENERAL");
        final int[] vis = categoryVisual(cat);
        final boolean urgent = "URGENT".equals(a.optString("priority"));

        LinearLayout card = UiKit.card(MainActivity.this, vis[1]);
        LinearLayout col = UiKit.headerRow(MainActivity.this, card, vis[0], vis[1], vis[2], a.optString("title", ""),
                a.optString("category_fa", "اطلاعیه") + " • " + a.optString("created_by_name", "مدیریت") + " • "
                        + ShamsiDateHelper.toPersianDigits(shortDateTime(a.optString("created_at", ""))), UiKit.TEXT);

        // Badges row: pinned + urgent
        LinearLayout chips = new LinearLayout(MainActivity.this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, UiKit.dp(MainActivity.this, 6), 0, 0);
        if (a.optInt("is_pinned", 0) == 1) {
            chips.addView(UiKit.chip(MainActivity.this, "سنجاق‌شده", UiKit.VIOLET));
        }
        if (urgent) {
            TextView c = UiKit.chip(MainActivity.this, "فوری", UiKit.ROSE);
            ((LinearLayout.LayoutParams) c.getLayoutParams()).setMarginStart(UiKit.dp(MainActivity.this, 6));
            chips.addView(c);
        }
        if (chips.getChildCount() > 0) {
            col.addView(chips);
        }

        TextView body = UiKit.text(MainActivity.this, a.optString("body", ""), 13, UiKit.TEXT_2, false);
        body.setPadding(0, UiKit.dp(MainActivity.this, 12), 0, 0);
        card.addView(body);

        // Acknowledge button reflecting the current ack status
        if (a.optInt("require_ack", 0) == 1) {
            final int notifId = a.optInt("notification_id", 0);
            final boolean acked = !a.isNull("acked_at");
            final MaterialButton ack = new MaterialButton(MainActivity.this);
            ack.setText(acked ? "تایید شما ثبت شده است" : "دیدم و آماده‌ام");
            ack.setAllCaps(false);
            ack.setTypeface(null, Typeface.BOLD);
            ack.setCornerRadius(UiKit.dp(MainActivity.this, 14));
            ack.setBackgroundTintList(ColorStateList.valueOf(acked ? UiKit.SURFACE_2 : vis[1]));
            ack.setTextColor(acked ? UiKit.EMERALD : 0xFFFFFFFF);
            ack.setEnabled(!acked);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, UiKit.dp(MainActivity.this, 52));
            alp.topMargin = UiKit.dp(MainActivity.this, 12);
            ack.setLayoutParams(alp);
            ack.setOnClickListener(v -> {
                ack.setEnabled(false);
                NetworkHelper.acknowledgeNotification("http://203.0.113.10:4000", identityManager, notifId, new NetworkHelper.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        ack.setText("تایید شما برای مدیر ارسال شد");
                        ack.setTextColor(UiKit.EMERALD);
                        ack.setBackgroundTintList(ColorStateList.valueOf(UiKit.SURFACE_2));
                    }
                    @Override public void onError(String errorMessage) {
                        ack.setEnabled(true);
                        Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            card.addView(ack);
        }

        layoutSectionItems.addView(card);
    }

    // Non-announcement recent notifications (at most 25) appended under the board list
    private void appendOtherNotifications() {
        NetworkHelper.getNotifications("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!"BOARD".equals(currentSection) || layoutSectionItems == null) {
                    return;
                }
                JSONArray arr = response.optJSONArray("notifications");
                if (arr == null) {
                    return;
                }
                boolean headerAdded = false;
                int shown = 0;
                JSONArray unread = new JSONArray();
                for (int i = 0; i < arr.length() && shown < 25; i++) {
                    JSONObject n = arr.optJSONObject(i);
                    if (n == null) {
                        continue;
                    }
                    String t = n.optString("type");
                    if ("ANNOUNCEMENT".equals(t)) {
                        continue;
                    }
                    if (!headerAdded) {
                        TextView h = UiKit.text(MainActivity.this, "پیام‌های اخیر", 15, UiKit.TEXT, true);
                        h.setPadding(0, UiKit.dp(MainActivity.this, 10), 0, UiKit.dp(MainActivity.this, 10));
                        layoutSectionItems.addView(h);
                        headerAdded = true;
                    }
                    int icon = R.drawable.ic_bell;
                    int c1 = Color.parseColor("#3B82F6");
                    int c2 = Color.parseColor("#06B6D4");
                    if ("OVERTIME".equals(t)) {
                        icon = R.drawable.ic_bolt; c1 = Color.parseColor("#F43F5E"); c2 = Color.parseColor("#DB2777");
                    } else if ("SELFIE_REMINDER".equals(t)) {
                        icon = R.drawable.ic_camera; c1 = Color.parseColor("#F59E0B"); c2 = Color.parseColor("#F97316");
                    } else if ("ATTACHMENT_REVIEW".equals(t)) {
                        icon = R.drawable.ic_attach; c1 = Color.parseColor("#D946EF"); c2 = Color.parseColor("#8B5CF6");
                    } else if ("REQUEST_STATUS".equals(t)) {
                        icon = R.drawable.ic_leave; c1 = Color.parseColor("#10B981"); c2 = Color.parseColor("#059669");
                    }
                    LinearLayout card = UiKit.card(MainActivity.this, 0);
                    UiKit.headerRow(MainActivity.this, card, icon, c1, c2, n.optString("title"),
                            ShamsiDateHelper.toPersianDigits(shortDateTime(n.optString("created_at", ""))), UiKit.TEXT);
                    String body = n.optString("body", "");
                    if (!body.isEmpty()) {
                        TextView b = UiKit.text(MainActivity.this, body, 12, UiKit.TEXT_2, false);
                        b.setPadding(0, UiKit.dp(MainActivity.this, 10), 0, 0);
                        card.addView(b);
                    }
                    layoutSectionItems.addView(card);
                    if (n.isNull("read_at")) {
                        unread.put(n.optInt("id"));
                    }
                    shown++;
                }
                if (unread.length() > 0) {
                    NetworkHelper.markNotificationsRead("http://203.0.113.10:4000", identityManager, unread, null);
                }
            }
            @Override
            public void onError(String errorMessage) {
                // ignored
            }
        });
    }

    private String shortDateTime(String value) {
        if (value == null || value.length() < 16) {
            return value == null ? "" : value;
        }
        try {
            if (value.contains("T")) {
                return ShamsiDateHelper.formatIsoToShamsiDate(value) + " " + ShamsiDateHelper.formatIsoToTehranTime(value);
            }
            return ShamsiDateHelper.isoDateToSolarPersian(value.substring(0, 10)) + " " + value.substring(11, 16);
        } catch (Exception e) {
            return value;
        }
    }

    private void showSectionError(String msg) {
        if (layoutSectionItems == null) {
            return;
        }
        layoutSectionItems.removeAllViews();
        LinearLayout card = UiKit.card(MainActivity.this, UiKit.ROSE);
        UiKit.headerRow(MainActivity.this, card, R.drawable.ic_warning, Color.parseColor("#F43F5E"),
                Color.parseColor("#DB2777"), "خطا در دریافت اطلاعات", msg, UiKit.TEXT);
        layoutSectionItems.addView(card);
    }

    // Overtime registered by the manager, appended to the OVERTIME section
    private void appendRegisteredOvertime() {
        NetworkHelper.getMyOvertime("http://203.0.113.10:4000", identityManager, new NetworkHelper.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!"OVERTIME".equals(currentSection) || layoutSectionItems == null) {
                    return;
                }
                JSONArray records = response.optJSONArray("records");
                JSONObject cats = response.optJSONObject("categories");
                int total = response.optInt("totalMinutes", 0);

                LinearLayout head = UiKit.card(MainActivity.this, Color.parseColor("#EC4899"));
                UiKit.headerRow(MainActivity.this, head, R.drawable.ic_bolt, Color.parseColor("#F43F5E"),
                        Color.parseColor("#DB2777"), "اضافه‌کاری ثبت‌شده توسط مدیر",
                        "مجموع: " + formatMinutesFa(total), UiKit.TEXT);
                layoutSectionItems.addView(head);

                if (records != null && records.length() > 0) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject r = records.optJSONObject(i);
                        if (r == null) {
                            continue;
                        }
                        LinearLayout card = UiKit.card(MainActivity.this, 0);
                        LinearLayout row = new LinearLayout(MainActivity.this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        TextView date = UiKit.text(MainActivity.this, ShamsiDateHelper.isoDateToSolarPersian(r.optString("work_date")), 14, UiKit.TEXT, true);
                        date.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        row.addView(date);
                        row.addView(UiKit.chip(MainActivity.this, "+" + formatMinutesFa(r.optInt("minutes")), UiKit.PINK));
                        card.addView(row);
                        String catFa = "";
                        if (cats != null) {
                            catFa = cats.optString(r.optString("category"), "");
                        }
                        TextView meta = UiKit.text(MainActivity.this, catFa + " • ثبت توسط " + r.optString("created_by_name", "مدیر"), 11, UiKit.MUTED, false);
                        meta.setPadding(0, UiKit.dp(MainActivity.this, 4), 0, 0);
                        card.addView(meta);
                        TextView reason = UiKit.text(MainActivity.this, "دلیل: " + r.optString("reason", ""), 12, UiKit.TEXT_2, false);
                        reason.setPadding(0, UiKit.dp(MainActivity.this, 8), 0, 0);
                        card.addView(reason);
                        layoutSectionItems.addView(card);
                    }
                } else {
                    TextView none = UiKit.text(MainActivity.this, "تاکنون اضافه‌کاری برای شما ثبت نشده است.", 12, UiKit.MUTED, false);
                    none.setPadding(UiKit.dp(MainActivity.this, 6), 0, 0, UiKit.dp(MainActivity.this, 12));
                    layoutSectionItems.addView(none);
                }
            }
            @Override
            public void onError(String errorMessage) {
                // ignored
            }
        });
    }

}
