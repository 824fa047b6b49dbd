package com.zalvadex.attendance;
import android.graphics.Color;
import android.location.LocationListener;
import android.text.Editable;
import android.text.TextWatcher;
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
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private DeviceIdentityManager identityManager;
    public static class DateMaskWatcher implements TextWatcher {
        private final EditText editText;
        private boolean isUpdating = false;

        public DateMaskWatcher(EditText et) {
            this.editText = et;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (isUpdating) return;
            isUpdating = true;

            String numericOnly = s.toString().replaceAll("[^0-9]", "");
            if (numericOnly.length() > 8) {
                numericOnly = numericOnly.substring(0, 8);
            }

            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < numericOnly.length(); i++) {
                if (i == 4 || i == 6) {
                    formatted.append('/');
                }
                formatted.append(numericOnly.charAt(i));
            }

            editText.setText(formatted.toString());
            editText.setSelection(formatted.length());
            isUpdating = false;
        }
    }

    public static class TimeMaskWatcher implements TextWatcher {
        private final EditText editText;
        private boolean isUpdating = false;

        public TimeMaskWatcher(EditText et) {
            this.editText = et;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (isUpdating) return;
            isUpdating = true;

            String numericOnly = s.toString().replaceAll("[^0-9]", "");
            if (numericOnly.length() > 4) {
                numericOnly = numericOnly.substring(0, 4);
            }

            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < numericOnly.length(); i++) {
                if (i == 2) {
                    formatted.append(':');
                }
                formatted.append(numericOnly.charAt(i));
            }

            editText.setText(formatted.toString());
            editText.setSelection(formatted.length());
            isUpdating = false;
        }
    }

    private void showCreateRequestDialog() {
        LinearLayout root = DialogHelper.contentContainer(this);
        
        TextView lblType = new TextView(this);
        lblType.setText("\u0646\u0648\u0639 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0631\u0627 \u0645\u0634\u062e\u0635 \u0646\u0645\u0627\u06cc\u06cc\u062f:");
        lblType.setTextColor(Color.parseColor("#F1F5FF"));
        lblType.setTextSize(13);
        lblType.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(lblType);
        
        RadioGroup rgType = new RadioGroup(this);
        RadioButton rb_hourly = new RadioButton(this);
        rb_hourly.setText("\u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc");
        rb_hourly.setId(View.generateViewId());
        rb_hourly.setChecked(true);
        
        RadioButton rb_daily = new RadioButton(this);
        rb_daily.setText("\u0645\u0631\u062e\u0635\u06cc \u0631\u0648\u0632\u0627\u0646\u0647");
        rb_daily.setId(View.generateViewId());
        
        RadioButton rb_mission = new RadioButton(this);
        rb_mission.setText("\u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u06a9\u0627\u0631\u06cc");
        rb_mission.setId(View.generateViewId());
        
        rgType.addView(rb_hourly);
        rgType.addView(rb_daily);
        rgType.addView(rb_mission);
        root.addView(rgType);

        String todaySolar = ShamsiDateHelper.getTodaySolarString();

        // Start Date
        TextView lblStartDate = new TextView(this);
        lblStartDate.setText("\u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
        lblStartDate.setTextColor(Color.parseColor("#CBD5E1"));
        lblStartDate.setTextSize(12);
        lblStartDate.setPadding(0, 16, 0, 4);
        root.addView(lblStartDate);

        EditText etStartDate = new EditText(this);
        etStartDate.setHint("----/--/--");
        etStartDate.setText(todaySolar);
        etStartDate.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etStartDate.addTextChangedListener(new DateMaskWatcher(etStartDate));
        root.addView(etStartDate);

        // End Date (Hidden by default)
        LinearLayout layoutEndDate = new LinearLayout(this);
        layoutEndDate.setOrientation(LinearLayout.VERTICAL);
        layoutEndDate.setVisibility(View.GONE);
        
        TextView lblEndDate = new TextView(this);
        lblEndDate.setText("\u062a\u0627 \u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc \u067e\u0627\u06cc\u0627\u0646):");
        lblEndDate.setTextColor(Color.parseColor("#CBD5E1"));
        lblEndDate.setTextSize(12);
        lblEndDate.setPadding(0, 10, 0, 4);
        layoutEndDate.addView(lblEndDate);

        EditText etEndDate = new EditText(this);
        etEndDate.setHint("----/--/--");
        etEndDate.setText(todaySolar);
        etEndDate.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etEndDate.addTextChangedListener(new DateMaskWatcher(etEndDate));
        layoutEndDate.addView(etEndDate);
        root.addView(layoutEndDate);

        // Timesittings panel
        LinearLayout layoutTimesittings = new LinearLayout(this);
        layoutTimesittings.setOrientation(LinearLayout.VERTICAL);
        
        TextView lblTime = new TextView(this);
        lblTime.setText("\u0633\u0627\u0639\u062a (\u0641\u0642\u0637 \u0627\u0639\u062f\u0627\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f --:--):");
        lblTime.setTextColor(Color.parseColor("#CBD5E1"));
        lblTime.setTextSize(12);
        lblTime.setPadding(0, 10, 0, 4);
        layoutTimesittings.addView(lblTime);

        LinearLayout layoutTimesittingsInputs = new LinearLayout(this);
        layoutTimesittingsInputs.setOrientation(LinearLayout.HORIZONTAL);
        layoutTimesittingsInputs.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView lblStartTime = new TextView(this);
        lblStartTime.setText("\u0627\u0632:");
        lblStartTime.setTextSize(12);
        layoutTimesittingsInputs.addView(lblStartTime);

        EditText etStartTime = new EditText(this);
        etStartTime.setHint("--:--");
        etStartTime.setText("08:00");
        etStartTime.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etStartTime.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etStartTime.addTextChangedListener(new TimeMaskWatcher(etStartTime));
        layoutTimesittingsInputs.addView(etStartTime);

        TextView lblEndTime = new TextView(this);
        lblEndTime.setText(" \u062a\u0627:");
        lblEndTime.setTextSize(12);
        layoutTimesittingsInputs.addView(lblEndTime);

        EditText etEndTime = new EditText(this);
        etEndTime.setHint("--:--");
        etEndTime.setText("12:00");
        etEndTime.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etEndTime.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etEndTime.addTextChangedListener(new TimeMaskWatcher(etEndTime));
        layoutTimesittingsInputs.addView(etEndTime);
        
        layoutTimesittings.addView(layoutTimesittingsInputs);
        root.addView(layoutTimesittings);

        // Destination (hidden by default)
        LinearLayout layoutDest = new LinearLayout(this);
        layoutDest.setOrientation(LinearLayout.VERTICAL);
        layoutDest.setVisibility(View.GONE);

        TextView lblDest = new TextView(this);
        lblDest.setText("\u0645\u0642\u0635\u062f \u0645\u0623\u0645\u0648\u0631\u06cc\u062a:");
        lblDest.setTextColor(Color.parseColor("#CBD5E1"));
        lblDest.setTextSize(12);
        lblDest.setPadding(0, 10, 0, 4);
        layoutDest.addView(lblDest);

        EditText etDest = new EditText(this);
        etDest.setHint("\u0645\u062d\u0644 \u06a9\u0627\u0631\u06af\u0627\u0647\u060c \u0633\u0627\u0632\u0645\u0627\u0646 \u06cc\u0627 \u067e\u0631\u0648\u0698\u0647 \u0645\u0642\u0635\u062f");
        layoutDest.addView(etDest);
        root.addView(layoutDest);

        // Reason
        TextView lblReason = new TextView(this);
        lblReason.setText("\u0639\u0644\u062a \u0648 \u0634\u0631\u062d \u062f\u0631\u062e\u0648\u0627\u0633\u062a (\u0627\u0644\u0632\u0627\u0645\u06cc):");
        lblReason.setTextColor(Color.parseColor("#CBD5E1"));
        lblReason.setTextSize(12);
        lblReason.setPadding(0, 10, 0, 4);
        root.addView(lblReason);

        EditText etReason = new EditText(this);
        etReason.setHint("\u0639\u0644\u062a \u0645\u0631\u062e\u0635\u06cc \u06cc\u0627 \u0645\u0648\u0636\u0648\u0639 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f...");
        root.addView(etReason);

        rgType.setOnCheckedChangeListener((group, checkedId) -> {
            onRequestTypeChanged(
                rb_daily,
                lblStartDate,
                layoutEndDate,
                layoutTimesittings,
                layoutDest,
                rb_hourly,
                rb_mission,
                group,
                checkedId);
        });

        ScrollView scrollView = new ScrollView(this);
        DialogHelper.prepareDialogScrollView(scrollView, this);
        root.setLayoutParams(DialogHelper.dialogScrollChildParams());
        DialogHelper.attachScrollChild(scrollView, root);

        AlertDialog.Builder builder = DialogHelper.builder(this)
                .setTitle("\u062b\u0628\u062a \u0645\u0631\u062e\u0635\u06cc / \u0645\u0623\u0645\u0648\u0631\u06cc\u062a")
                .setView(DialogHelper.wrapDialogContent(this, scrollView));
        DialogHelper.show(this, builder
                .setPositiveButton("\u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u0645\u062f\u06cc\u0631", DialogHelper.validated(() -> {
                    String startDateStr = etStartDate.getText().toString().trim();
                    String endDateStr = etEndDate.getText().toString().trim();
                    String reason = etReason.getText().toString().trim();
                    String startTimeStr = etStartTime.getText().toString().trim();
                    String endTimeStr = etEndTime.getText().toString().trim();
                    String destStr = etDest.getText().toString().trim();

                    if (reason.isEmpty()) {
                        Toast.makeText(this, "\u0644\u0637\u0641\u0627\u064b \u0639\u0644\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    String type;
                    if (rb_daily.isChecked()) {
                        type = "LEAVE_DAILY";
                    } else if (rb_mission.isChecked()) {
                        type = "MISSION";
                    } else {
                        type = "LEAVE_HOURLY";
                    }

                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("request_type", type);
                        payload.put("start_date", startDateStr.isEmpty() ? todaySolar : startDateStr);
                        payload.put("reason", reason);

                        if ("LEAVE_DAILY".equals(type)) {
                            if (!endDateStr.isEmpty()) payload.put("end_date", endDateStr);
                        } else if ("LEAVE_HOURLY".equals(type)) {
                            if (!startTimeStr.isEmpty()) payload.put("start_time", startTimeStr);
                            if (!endTimeStr.isEmpty()) payload.put("end_time", endTimeStr);
                        } else if ("MISSION".equals(type)) {
                            if (!destStr.isEmpty()) payload.put("destination", destStr);
                            if (!endDateStr.isEmpty()) payload.put("end_date", endDateStr);
                            if (!startTimeStr.isEmpty()) payload.put("start_time", startTimeStr);
                            if (!endTimeStr.isEmpty()) payload.put("end_time", endTimeStr);
                        }

                        NetworkHelper.createRequest("http://203.0.113.10:4000", identityManager, identityManager.getDeviceUuid(), payload, new NetworkHelper.Callback() {
                            @Override public void onSuccess(JSONObject response) {
                                Toast.makeText(MainActivity.this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f \u0648 \u0628\u0631\u0627\u06cc \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u06af\u0631\u062f\u06cc\u062f.", Toast.LENGTH_LONG).show();
                            }
                            @Override public void onError(String error) {
                                Toast.makeText(MainActivity.this, "\u062e\u0637\u0627: " + error, Toast.LENGTH_LONG).show();
                            }
                        });
                        return true;
                    } catch (Exception ex) {
                        Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u062b\u0628\u062a: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }))
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null));
    }

    // Shows the fields that fit the chosen request type and relabels the start date.
    private static void onRequestTypeChanged(
            RadioButton rbDaily,
            TextView tvStartDateLabel,
            LinearLayout layoutEndDate,
            LinearLayout layoutTimesittings,
            LinearLayout layoutDest,
            RadioButton rbHourly,
            RadioButton rbMission,
            RadioGroup rgType,
            int checkedId) {
        if (checkedId == rbDaily.getId()) {
            tvStartDateLabel.setText("\u0627\u0632 \u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
            layoutEndDate.setVisibility(View.VISIBLE);
            layoutTimesittings.setVisibility(View.GONE);
            layoutDest.setVisibility(View.GONE);
        } else if (checkedId == rbHourly.getId()) {
            tvStartDateLabel.setText("\u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
            layoutEndDate.setVisibility(View.GONE);
            layoutTimesittings.setVisibility(View.VISIBLE);
            layoutDest.setVisibility(View.GONE);
        } else if (checkedId == rbMission.getId()) {
            tvStartDateLabel.setText("\u0627\u0632 \u0645\u0648\u0631\u062e\u0647 (\u062a\u0627\u0631\u06cc\u062e \u0634\u0645\u0633\u06cc):");
            layoutEndDate.setVisibility(View.VISIBLE);
            layoutTimesittings.setVisibility(View.VISIBLE);
            layoutDest.setVisibility(View.VISIBLE);
        }
    }

}
