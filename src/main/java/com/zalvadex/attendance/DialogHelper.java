/*
 * Builds, styles and shows the app's alert dialogs and offers layout helpers for dialog content
 * made in code. A caller starts from builder(), may pass validated(v) as the positive button
 * listener, then calls show or showAndGet. validated parks the validator in a static field that
 * the next show call takes and clears, so these calls must come in that order, one dialog at a
 * time. When the dialog appears, the show listener set in prepare styles it and takes over the
 * positive button so it closes only when the validator returns true. The layout helpers give form
 * fields, ScrollView children and wrapped content full-width params.
 */
package com.zalvadex.attendance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

/**
 * Validation dialogs: OK closes only after {@link Validator#submit()} returns true.
 * Cancel / neutral / back / outside without explicit OK still close without validation.
 */
public final class DialogHelper {

    /**
     * Handoff between validated() and the next show or showAndGet; it holds one validator, so a
     * second validated() call before showing replaces the first.
     */
    private static Validator pendingValidator;

    public interface Validator {
        boolean submit();
    }

    private DialogHelper() {}

    /** Positive button: validate only on OK; dismiss without OK skips validation. */
    public static DialogInterface.OnClickListener validated(Validator validator) {
        // The returned listener does nothing; the check itself is installed by prepare once the
        // dialog is shown, so calling this without a following show call leaves the validator for
        // whichever dialog is shown next.
        pendingValidator = validator;
        return (d, w) -> {};
    }

    private static void prepare(AlertDialog dialog, Context ctx, Validator validator) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            dialog.getWindow().getDecorView().setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        // Styling and the validation hook wait for the show listener because the dialog's buttons
        // are created only when it is shown.
        dialog.setOnShowListener(d -> {
            polishDialog(dialog, ctx);
            if (validator != null) {
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    // Setting the button's own click listener replaces AlertDialog's handling,
                    // which would call the builder's listener and always dismiss; now a false
                    // result keeps the dialog open.
                    positive.setOnClickListener(v -> {
                        if (validator.submit()) dialog.dismiss();
                    });
                }
            }
        });
    }

    public static AlertDialog.Builder builder(Context ctx) {
        return new AlertDialog.Builder(ctx, R.style.Theme_Zalvadex_Dialog);
    }

    public static void show(Context ctx, AlertDialog.Builder builder) {
        try {
            // Taken and cleared before any early return, so a skipped dialog's validator never
            // attaches to a later, unrelated one.
            Validator validator = pendingValidator;
            pendingValidator = null;
            if (ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                // Showing a dialog on a finishing or destroyed activity fails with a bad window
                // token, so it is skipped silently.
                if (act.isFinishing() || act.isDestroyed()) return;
            }
            AlertDialog dialog = builder.create();
            prepare(dialog, ctx, validator);
            dialog.show();
        } catch (Exception ex) {
            pendingValidator = null;
            CrashReporter.logNonFatal(ctx, "Dialog", ex.getMessage(), ex);
            Toast.makeText(ctx, "پیام سیستم نمایش داده نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like show, but returns the dialog; null means it was skipped for a finishing activity or
     * failed, and in that case no toast is shown.
     */
    public static AlertDialog showAndGet(Context ctx, AlertDialog.Builder builder) {
        try {
            Validator validator = pendingValidator;
            pendingValidator = null;
            if (ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                if (act.isFinishing() || act.isDestroyed()) return null;
            }
            AlertDialog d = builder.create();
            prepare(d, ctx, validator);
            d.show();
            return d;
        } catch (Exception e) {
            CrashReporter.logNonFatal(ctx, "Dialog", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Missing buttons come back null and are skipped by styleDialogButton, so a dialog with only a
     * positive button is styled without error.
     */
    private static void polishDialog(AlertDialog dialog, Context ctx) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_window_bg);
        }
        int teal = ContextCompat.getColor(ctx, R.color.teal);
        int muted = ContextCompat.getColor(ctx, R.color.outline_strong);
        styleDialogButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE), teal, true);
        styleDialogButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), muted, false);
        styleDialogButton(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), muted, false);
    }

    private static void styleDialogButton(Button btn, int color, boolean bold) {
        if (btn == null) return;
        btn.setTextColor(color);
        btn.setAllCaps(false);
        if (bold) btn.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Padding is 20 dp truncated to pixels, e.g. 55 px at density 2.75. Children added later go
     * through FormLinearLayout, which widens their params.
     */
    public static LinearLayout contentContainer(Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * d);
        FormLinearLayout layout = new FormLinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundResource(R.drawable.dialog_content_bg);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** Gives every direct child valid full-width LinearLayout params. */
    private static final class FormLinearLayout extends LinearLayout {
        FormLinearLayout(Context ctx) {
            super(ctx);
        }

        @Override
        public void addView(View child) {
            super.addView(child, fieldParams());
        }

        @Override
        public void addView(View child, int index) {
            super.addView(child, index, fieldParams());
        }

        /**
         * Null params get the default; LinearLayout params with a pixel width such as 0 or 300 are
         * widened to MATCH_PARENT, while MATCH_PARENT, WRAP_CONTENT and other param types pass
         * unchanged.
         */
        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            if (params == null) {
                params = fieldParams();
            } else if (params instanceof LinearLayout.LayoutParams
                    && params.width != ViewGroup.LayoutParams.MATCH_PARENT
                    && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                ((LinearLayout.LayoutParams) params).width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            super.addView(child, params);
        }

        /**
         * Null or non-LinearLayout params are replaced by the default, losing any margins; a
         * negative width (MATCH_PARENT or WRAP_CONTENT) becomes MATCH_PARENT, while a pixel width
         * such as 300 is kept, the reverse of the three-argument overload.
         */
        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            if (params == null) {
                params = fieldParams();
            } else if (!(params instanceof LinearLayout.LayoutParams)) {
                params = fieldParams();
            } else if (params.width < 0) {
                ((LinearLayout.LayoutParams) params).width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            super.addView(child, index, params);
        }

        private static LinearLayout.LayoutParams fieldParams() {
            return new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void addFormField(LinearLayout parent, View field) {
        parent.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** ScrollView direct child params for dialog lists — never use LinearLayout.LayoutParams. */
    public static FrameLayout.LayoutParams dialogScrollChildParams() {
        // ScrollView is a FrameLayout, so its child needs FrameLayout params; wrap-content height
        // lets the child grow past the viewport and scroll.
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Add the only allowed child to a dialog-owned ScrollView. */
    public static void attachScrollChild(ScrollView scroll, View child) {
        scroll.addView(child, dialogScrollChildParams());
    }

    /** Scrollable body for dialogs, capped at 62% of the screen height. */
    public static void prepareDialogScrollView(ScrollView scroll, Context ctx) {
        // The height is fixed rather than a maximum: at a 2400 px screen height the view is always
        // 1488 px tall, even with shorter content, and fillViewport off keeps the content at its
        // natural height.
        int maxH = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.62);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxH));
        scroll.setFillViewport(false);
    }

    /** MaterialButton for programmatic dialog layouts. */
    public static MaterialButton materialButton(Context ctx, int styleRes) {
        Context themed = new ContextThemeWrapper(ctx, styleRes);
        return new MaterialButton(themed, null, 0);
    }

    /** Wrap dialog content in a FrameLayout, giving it FrameLayout-compatible params. */
    public static FrameLayout wrapDialogContent(Context ctx, View content) {
        if (content instanceof ScrollView) {
            prepareDialogScrollView((ScrollView) content, ctx);
        }
        FrameLayout frame = new FrameLayout(ctx);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Margin-capable params, FrameLayout ones included, are rebuilt as full-width FrameLayout
        // params with the same margins, keeping the height only if it is a positive pixel value,
        // so a ScrollView sized above keeps its 1488 px and MATCH_PARENT becomes WRAP_CONTENT.
        ViewGroup.LayoutParams child = content.getLayoutParams();
        if (child == null) {
            child = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (child instanceof ViewGroup.MarginLayoutParams) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    child.height > 0 ? child.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.setMargins(
                    ((ViewGroup.MarginLayoutParams) child).leftMargin,
                    ((ViewGroup.MarginLayoutParams) child).topMargin,
                    ((ViewGroup.MarginLayoutParams) child).rightMargin,
                    ((ViewGroup.MarginLayoutParams) child).bottomMargin);
            child = flp;
        } else {
            // Plain params keep their object and height; a width of 0, MATCH_PARENT or
            // WRAP_CONTENT becomes MATCH_PARENT and a pixel width stays.
            if (child.width <= 0) child.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        content.setLayoutParams(child);
        frame.addView(content);
        return frame;
    }
}
