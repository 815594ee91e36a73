/*
 * Runs the widget configuration screen, used both when a home-screen widget is placed and when
 * pairing is opened from a deep link or a settings entry. Each time it draws, it rebuilds a
 * scrolling form. When the app is not paired, or a pairing code has arrived, the form takes a
 * one-time code, exchanges it with the server on a background thread and stores the returned
 * token. When paired, it offers saving the text colour, pinning a widget and re-pairing. All state
 * lives in the shared Store, and WidgetProvider is told to redraw after each change.
 */
package cc.lantenor.businesswidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class ConfigActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the screen was not opened by widget placement;
     * completeWidget and the save button's label branch on this.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Store store;
    private LinearLayout content;
    private EditText code;
    private TextView status;
    private Switch dark;
    /**
     * Pairing code carried by a deep link; it may become null when the link has no code parameter,
     * and the code handles that case.
     */
    private String incoming = "";

    /**
     * Converts dp to pixels with the screen density; for example, 24 dp at density 2.75 gives 66
     * px.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        widgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // The result is preset to cancelled, so leaving before completeWidget makes the launcher
        // drop the widget being placed.
        setResult(RESULT_CANCELED);
        store = new Store(this);

        Uri data = getIntent().getData();
        // With no widget, no link and no settingsOnly flag there is nothing to configure, so the
        // main screen opens instead.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                && data == null
                && !getIntent().getBooleanExtra("settingsOnly", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        if (data != null && "lwccwidget".equals(data.getScheme())
                && "pair".equals(data.getHost())) {
            incoming = data.getQueryParameter("code");
        }
        draw();
    }

    /**
     * Appends the view to content, so it may only be called after draw has created that layout.
     */
    TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(24, 35, 56));
        view.setPadding(0, dp(9), 0, dp(9));
        content.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Hands the default background to PressButton and clears the state list animator before adding
     * a full-width 52 dp button.
     */
    Button button(String value, View.OnClickListener listener) {
        PressButton view = new PressButton(this);
        view.setSurface(view.getBackground());
        view.setStateListAnimator(null);
        view.setText(value);
        view.setOnClickListener(listener);
        content.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52)));
        return view;
    }

    /**
     * Replaces the whole view tree on every call, so the dark, status and code fields always point
     * at the newest views.
     */
    void draw() {
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(32), dp(24), dp(24));
        scroll.addView(content);
        setContentView(scroll);

        text("今日经营数据", 25);
        boolean paired = !store.token().isEmpty();
        text(paired ? "已连接 www.shop-stats.example" : "连接你的桌面组件", 15);
        text("透明背景 · 总利润红色大字 · 点击组件上的 ↻ 刷新", 13);

        dark = new Switch(this);
        dark.setText("深色文字（适合浅色壁纸）");
        dark.setChecked(store.read().optBoolean("darkText", false));
        content.addView(dark, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52)));

        status = text("", 13);

        // An incoming link shows the code form even when a token already exists, which allows
        // re-pairing straight from a link.
        if (!paired || (incoming != null && !incoming.isEmpty())) {
            text("输入一次性配对码", 14);
            code = new EditText(this);
            code.setSingleLine(true);
            code.setHint("粘贴配对码或配对链接");
            code.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(256)});
            code.setText(incoming == null ? "" : incoming);
            content.addView(code, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(52)));
            button("连接", view -> pair((Button) view));
        } else {
            button(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                            ? "保存并刷新" : "保存并完成",
                    view -> {
                        saveColor();
                        // The true argument is passed through to RefreshJob.schedule when a save
                        // is made.
                        RefreshJob.schedule(this, true);
                        completeWidget();
                        Toast.makeText(this, "保存成功",
                                Toast.LENGTH_SHORT).show();
                    });
            button("添加到手机桌面", view -> pin());
            button("重新配对", view -> {
                // Re-pairing is refused while a withdrawal result is still pending, so that state
                // is not dropped with the old token.
                if (!store.read().optString("withdrawPending", "").isEmpty()) {
                    Toast.makeText(this, "请先在提现页核对上一笔结果",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dropping the token and cached data makes the next draw show the pairing form,
                // and the widgets redraw as unpaired.
                store.edit(state -> {
                    state.remove("token");
                    state.remove("cache");
                    state.put("message", "");
                });
                incoming = "";
                WidgetProvider.updateAll(this);
                draw();
            });
            text("也可长按桌面空白处，在原子组件或应用挂件中找到“今日经营数据”。",
                    13);
        }
    }

    /**
     * Accepts a bare code, a lwccwidget link with a code query parameter, or a server pair link
     * with the code in a "code=" fragment, then strips whitespace and hyphens and upper-cases the
     * result. For example, " abcd-efgh " becomes "ABCDEFGH". A parse failure, or a link with no
     * code, yields "".
     */
    String normalizedCode(String raw) {
        String value = raw.trim();
        try {
            if (value.startsWith("lwccwidget://")) {
                value = Uri.parse(value).getQueryParameter("code");
            } else if (value.startsWith("https://www.shop-stats.example/pair")) {
                String fragment = Uri.parse(value).getFragment();
                value = fragment != null && fragment.startsWith("code=")
                        ? Uri.decode(fragment.substring(5)) : "";
            }
        } catch (Exception ignored) {
            return "";
        }
        return value == null ? ""
                : value.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    void pair(Button button) {
        String pairCode = normalizedCode(code.getText().toString());
        // The code must be exactly 20 characters from A–Z and 2–7; anything else is rejected
        // locally without a request.
        if (!pairCode.matches("[A-Z2-7]{20}")) {
            status.setText("配对码格式不正确");
            return;
        }
        button.setEnabled(false);
        status.setText("正在连接…");
        // The network call runs off the UI thread, and every view change goes back through
        // runOnUiThread. The button stays disabled until the request fails or the form is redrawn.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("code", pairCode)
                        .put("deviceName", android.os.Build.MANUFACTURER
                                + " " + android.os.Build.MODEL);
                Api.Response response = Api.request(
                        "/api/v1/pair", null, body);
                // getString throws when the token is missing, which lands in the catch like any
                // other failure.
                String token = response.data.getString("token");
                if (!token.matches("[A-Za-z0-9_-]{43}")) {
                    throw new Exception("返回的连接凭据无效");
                }
                // The old cache is removed along with storing the new token, so data from a
                // previous pairing is not shown.
                store.edit(state -> state.put("token", token)
                        .put("message", "").remove("cache"));
                runOnUiThread(() -> {
                    saveColor();
                    incoming = "";
                    RefreshJob.schedule(this, true);
                    completeWidget();
                    // completeWidget may already have finished the activity, so redrawing is
                    // skipped in that case.
                    if (!isFinishing()) {
                        draw();
                    }
                    Toast.makeText(this, "配对成功", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    // Only messages containing the pairing keyword, such as Api's message for a
                    // 401, are shown verbatim; any other error shows a generic retry message.
                    status.setText(error.getMessage() != null
                            && error.getMessage().contains("配对")
                            ? error.getMessage() : "连接失败，请稍后重试");
                });
            }
        }, "widget-pair").start();
    }

    /**
     * Reads the switch at the time of the call and pushes the new colour to every widget right
     * away.
     */
    void saveColor() {
        boolean darkMode = dark.isChecked();
        store.edit(state -> state.put("darkText", darkMode));
        WidgetProvider.updateAll(this);
    }

    /**
     * When the screen was opened to place a widget, returning RESULT_OK with the id confirms the
     * placement; otherwise it finishes only if the launching intent asked for that after pairing.
     */
    void completeWidget() {
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_OK, new Intent().putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            WidgetProvider.updateAll(this);
            finish();
        } else if (getIntent().getBooleanExtra(
                "openDashboardAfterPair", false)) {
            finish();
        }
    }

    void pin() {
        saveColor();
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (manager.isRequestPinAppWidgetSupported()) {
            // Request code 3 identifies this callback, which sends the REFRESH action to
            // WidgetProvider once the launcher has pinned the widget.
            PendingIntent callback = PendingIntent.getBroadcast(
                    this, 3,
                    new Intent(this, WidgetProvider.class)
                            .setAction(WidgetProvider.REFRESH),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            manager.requestPinAppWidget(new ComponentName(
                    this, WidgetProvider.class), null, callback);
        } else {
            Toast.makeText(this, "请长按桌面，在原子组件或应用挂件中添加",
                    Toast.LENGTH_LONG).show();
        }
    }
}
