/*
 * Base of the dashboard and the wallet screen: builds their views in code on a light grey page of
 * white rounded panels. Every builder adds the new view to the given parent with
 * LinearLayout.LayoutParams, so callers may cast getLayoutParams() and change its margins.
 */
package cc.lantenor.businesswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Each helper creates its view with this activity as context and appends it to the end of the
 * given parent, so subclasses build a screen top to bottom in the order they call them. No helper
 * keeps state between calls.
 */
public class UiActivity extends Activity {

    /**
     * Scales by screen density and rounds to the nearest pixel. For example, 18 dp at density 2.0
     * gives 36 px, and 1 dp at density 0.75 gives round(0.75) = 1.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * The overload takes the caller's own ScrollView, so a subclass can keep a reference to the
     * page it scrolls.
     */
    LinearLayout screen() {
        return screen(new ScrollView(this));
    }

    // 页面作为内容视图，返回其中带边距的纵向内容布局
    LinearLayout screen(ScrollView page) {
        page.setBackgroundColor(0xFFF3F5F8);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(12), dp(18), dp(24));
        // A ScrollView accepts only one child, so the same page must not be passed to this method
        // twice.
        page.addView(content);
        // setContentView replaces whatever the activity showed before, so each call rebuilds the
        // whole screen from an empty content layout.
        setContentView(page);
        return content;
    }

    /**
     * In LayoutParams, -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the panel takes the full
     * width and the height of its contents. The 12 dp bottom margin spaces one panel from the
     * next; under the last panel it adds to the content's 24 dp bottom padding.
     */
    LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(20), dp(20), dp(20));
        panel.setBackground(background(Color.WHITE, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(panel, params);
        return panel;
    }

    /**
     * A horizontal strip as wide as its parent, with the height of its tallest child. Columns and
     * compact buttons divide its width by weight.
     */
    LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Width 0 plus a weight makes LinearLayout share the row's width by weight. Columns of weight
     * 1 and 2 get one third and two thirds. This only works when the parent is horizontal.
     */
    LinearLayout column(LinearLayout parent, float weight) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        parent.addView(column, new LinearLayout.LayoutParams(0, -2, weight));
        return column;
    }

    LinearLayout actionRow(LinearLayout parent) {
        LinearLayout row = row(parent);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = dp(4);
        return row;
    }

    TextView text(LinearLayout parent, String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    // 定宽数字，单行显示，放不下时缩小
    void number(TextView view, int sp) {
        // tnum asks the font for tabular figures, so every digit has the same width and a number
        // keeps its width when its digits change.
        view.setFontFeatureSettings("tnum");
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setMaxLines(1);
        // Auto-size shrinks the text in 1 sp steps from sp down to 12. When sp is 12 or less, min
        // and max are equal and the text never shrinks. For example, sp 28 gives the range 12 to
        // 28.
        view.setAutoSizeTextTypeUniformWithConfiguration(Math.min(12, sp), sp, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * A fixed-width, 48 dp tall icon button with a transparent rounded background in place of the
     * platform frame. Removing the state list animator drops the press elevation. An empty label
     * gets no gap after the icon.
     */
    Button ghost(LinearLayout parent, String label, int drawableId, int widthDp, View.OnClickListener l) {
        Button button = new Button(this);
        button.setBackground(background(Color.TRANSPARENT, 10));
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(0xFF182638);
        button.setPadding(0, 0, 0, 0);
        button.setCompoundDrawables(icon(drawableId, 0xFF182638), null, null, null);
        button.setCompoundDrawablePadding(label.isEmpty() ? 0 : dp(4));
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(l);
        parent.addView(button, new LinearLayout.LayoutParams(dp(widthDp), dp(48)));
        return button;
    }

    // 主按钮实心，其余描边；禁用时变灰
    Button compactButton(LinearLayout parent, String label, int iconId, boolean primary, View.OnClickListener l) {
        PressButton button = new PressButton(this);
        StateListDrawable surface = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match. The disabled entry must
        // therefore come before the empty state set, which matches every state and acts as the
        // default.
        surface.addState(new int[]{-android.R.attr.state_enabled}, background(0xFFE3E7EC, 10));
        surface.addState(new int[0], primary ? background(0xFFDF2635, 10) : outlined(Color.WHITE, 10, 0xFFD5DBE3));
        button.setSurface(surface);
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        int color = primary ? Color.WHITE : 0xFF182638;
        // The colour list follows the same rule: the disabled grey comes first and the empty state
        // array comes last as the default.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{0xFF98A2AE, color}));
        // An iconId of 0 means no icon. The icon is tinted once with the enabled text colour, so
        // it does not follow the disabled grey.
        if (iconId != 0) {
            button.setCompoundDrawables(icon(iconId, color), null, null, null);
            button.setCompoundDrawablePadding(dp(4));
        }
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setOnClickListener(l);
        // Width 0 with weight 1 lets every compact button in a row share the width equally. The 8
        // dp left gap depends on the parent's existing children, so it also follows any other kind
        // of view added first.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(8);
        parent.addView(button, params);
        return button;
    }

    /**
     * Builds a new GradientDrawable on every call, so a caller such as outlined() can change it
     * without touching other views.
     */
    Drawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    Drawable outlined(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = (GradientDrawable) background(fill, radiusDp);
        // Math.max keeps the stroke at least 1 px, whatever dp(1) rounds to.
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    Drawable icon(int drawableId, int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same resource. Bounds must be set by hand because setCompoundDrawables, unlike
        // the WithIntrinsicBounds variant, draws with the bounds it is given.
        Drawable drawable = getDrawable(drawableId).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(20), dp(20));
        return drawable;
    }

    void divider(LinearLayout parent, int topDp, int bottomDp) {
        View line = new View(this);
        line.setBackgroundColor(0xFFE6EAF0);
        // The line is 1 px tall, not 1 dp, so it stays a hairline on every density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
        params.topMargin = dp(topDp);
        params.bottomMargin = dp(bottomDp);
        parent.addView(line, params);
    }

    void columnDivider(LinearLayout row) {
        View line = new View(this);
        line.setBackgroundColor(0xFFE6EAF0);
        // The line is 1 px wide and fills the row's height, with 16 dp of space on each side
        // between two columns.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, -1);
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        row.addView(line, params);
    }

    /**
     * Returns a padded body whose first child is the bold heading. Callers append their own views
     * below it and then hand the body to showDialog with an AlertDialog they built.
     */
    LinearLayout dialogContent(String title) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(22), dp(24), dp(18));
        TextView heading = text(body, title, 18, 0xFF182638);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, 0, 0, dp(12));
        return body;
    }

    void showDialog(AlertDialog dialog, LinearLayout body) {
        dialog.setView(body);
        dialog.show();
    }

    /**
     * Delegates to DataMath.money. DataMathTest shows a malformed amount such as 1.234 coming back
     * as a dash rather than failing.
     */
    String money(String value) {
        return DataMath.money(value);
    }
}
