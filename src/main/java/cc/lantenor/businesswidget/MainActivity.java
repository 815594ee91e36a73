/*
 * Builds a dashboard screen in code that shows today's business figures, today's download counts,
 * a notice banner and a status line, all read from the JSON state kept by Store. A refresh can
 * come from a pull on the page, the refresh button, or the first resume with a saved token; each
 * one starts RefreshRunner, whose completion callback re-renders on the UI thread. While the
 * activity is resumed, a 500 ms tick re-renders too and reloads the notice when a refresh goes
 * from busy to idle. The maps fields and growth use the same string keys as the cache's "values"
 * and "growth" objects, which is how render matches stored numbers to views.
 */
package cc.lantenor.businesswidget;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends UiActivity {
  private TextView downloadsAndroid;
  private TextView downloadsApple;
  private TextView downloadsTotal;
  private TextView noticeBanner;
  /**
   * Set once the first automatic update has been started from onResume, so later resumes do not
   * refresh again.
   */
  private boolean initial;
  private LinearLayout yesterdayMetrics;
  private TextView yesterdayProfit;
  private TextView yesterdayVisitors;
  private TextView yesterdayFirst;
  private TextView yesterdayRenewal;
  /**
   * True while a notice request is in flight; it is cleared on the UI thread when that request
   * ends, whether it succeeds or fails.
   */
  private boolean noticeLoading;
  private RefreshScrollView page;
  private TextView status;
  private TextView source;
  private PressButton refresh;
  private ObjectAnimator refreshSpin;
  /**
   * Busy state seen by the previous tick, used to detect the moment a refresh ends.
   */
  private boolean wasBusy;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Maps each metric key (profit, firstProfit, renewalProfit, visitors, firstPayments,
   * renewalPayments) to its value view; render iterates these keys.
   */
  private final HashMap<String, TextView> fields = new HashMap<>();
  /**
   * Maps the same keys to trend labels, which stay hidden until the cache holds a growth entry for
   * that key.
   */
  private final HashMap<String, TextView> growth = new HashMap<>();

  // 每 500ms 重绘一次；刷新刚结束时重新读取公告
  final Runnable tick = new Runnable() {
    @Override
    public void run() {
      boolean busy = RefreshRunner.busy();
      render();
      // Reloads the notice only on a busy-to-idle change; for example, ticks that see true and
      // then false trigger exactly one reload.
      if (wasBusy && !busy) loadNotice();
      wasBusy = busy;
      // Reschedules itself; onPause removes it and onResume posts it again, so it only runs while
      // the screen is in the foreground.
      handler.postDelayed(this, 500);
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // A pull gesture calls the same update path as the refresh button.
    page = new RefreshScrollView(this, this::update);
    LinearLayout root = screen(page);
    page.attachIndicator(root);
    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    // -1 is MATCH_PARENT, so the header bar spans the full width at a fixed 56dp height.
    LinearLayout.LayoutParams topLayout = new LinearLayout.LayoutParams(-1, dp(56));
    topLayout.bottomMargin = dp(12);
    root.addView(top, topLayout);
    TextView title = new TextView(this);
    title.setText("今日经营数据");
    title.setTextSize(24);
    title.setTextColor(0xFF182638);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    // 标题保持一行，放不下时在 18–24sp 之间自动缩小
    title.setMaxLines(1);
    title.setHorizontallyScrolling(false);
    title.setAutoSizeTextTypeUniformWithConfiguration(18, 24, 1, TypedValue.COMPLEX_UNIT_SP);
    // Zero width with weight 1 lets the title take whatever space the settings button leaves.
    top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    ghost(top, "设置", R.drawable.ic_settings, 68, v -> settings(false));
    noticeBanner = text(root, "", 12, 0xFFB51E2B);
    noticeBanner.setSingleLine(true);
    noticeBanner.setEllipsize(TextUtils.TruncateAt.END);
    noticeBanner.setPadding(dp(12), dp(10), dp(12), dp(10));
    noticeBanner.setBackground(background(0xFFFFF0F1, 10));
    noticeBanner.setVisibility(View.GONE);
    status = text(root, "读取本机数据…", 12, 0xFF5F6D7C);
    status.setPadding(0, dp(10), 0, dp(14));
    LinearLayout hero = panel(root);
    LinearLayout profitHead = row(hero);
    profitHead.setGravity(Gravity.CENTER_VERTICAL);
    text(column(profitHead, 1f), "总盈利", 12, 0xFF5F6D7C);
    // 刷新按钮放在总盈利标签这一行的右侧
    refresh = new PressButton(this);
    refresh.setSurface(background(Color.TRANSPARENT, 10));
    // 透明底按钮去掉默认的阴影
    refresh.setStateListAnimator(null);
    refresh.setElevation(0);
    refresh.setPadding(0, 0, 0, 0);
    // 图标作为前景居中绘制
    refresh.setForeground(icon(R.drawable.ic_refresh, 0xFF182638));
    refresh.setForegroundGravity(Gravity.CENTER);
    refresh.setContentDescription("刷新数据");
    refresh.setTooltipText("刷新数据");
    refresh.setOnClickListener(v -> update());
    profitHead.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // A full turn every 850 ms, repeated forever; animateRefresh starts it only while a refresh is
    // busy.
    refreshSpin = ObjectAnimator.ofFloat(refresh, View.ROTATION, 0f, 360f);
    refreshSpin.setDuration(850);
    refreshSpin.setInterpolator(new LinearInterpolator());
    refreshSpin.setRepeatCount(ObjectAnimator.INFINITE);
    // The main profit figure has no separate label because the header row above already names it.
    metric(hero, "profit", null, 42);
    // Shows how payment counts changed; render makes it visible only when a profit growth value
    // exists.
    source = text(hero, "", 12, 0xFF5F6D7C);
    source.setPadding(0, dp(3), 0, 0);
    divider(hero, 18, 15);
    LinearLayout incomeRow = row(hero);
    metric(column(incomeRow, 1f), "firstProfit", "首充盈利", 24);
    columnDivider(incomeRow);
    metric(column(incomeRow, 1f), "renewalProfit", "续费盈利", 24);

    LinearLayout traffic = panel(root);
    traffic.setPadding(dp(18), dp(18), dp(18), dp(18));
    LinearLayout trafficRow = row(traffic);
    LinearLayout visitorsCard = column(trafficRow, 1.3f);
    visitorsCard.setPadding(0, 0, dp(8), 0);
    metric(visitorsCard, "visitors", "访问人数", 25);
    LinearLayout firstCard = column(trafficRow, 1);
    firstCard.setPadding(0, 0, dp(8), 0);
    metric(firstCard, "firstPayments", "首充笔数", 25);
    metric(column(trafficRow, 1f), "renewalPayments", "续费笔数", 25);

    LinearLayout downloads = panel(root);
    TextView downloadTitle = text(downloads, "今日下载统计", 16, 0xFF182638);
    downloadTitle.setTypeface(null, android.graphics.Typeface.BOLD);
    downloadTitle.setPadding(0, 0, 0, dp(12));
    LinearLayout downloadRow = row(downloads);
    downloadsTotal = downloadMetric(downloadRow, "下载总数");
    downloadsAndroid = downloadMetric(downloadRow, "安卓");
    downloadsApple = downloadMetric(downloadRow, "苹果");

    LinearLayout actions = actionRow(root);
    compactButton(actions, "昨日数据统计", 0, false, v -> showYesterday());
    compactButton(actions, "提现", R.drawable.ic_wallet, false, v -> startActivity(new Intent(this, WalletActivity.class)));
    compactButton(actions, "原后台", R.drawable.ic_external, false, v -> openBackend());
    // The first render shows whatever is cached, or dashes, before any refresh runs.
    render();
  }

  /**
   * Adds an optional label, a value view that starts at "—", and a hidden trend label, and
   * registers both views under key for render to fill in.
   */
  void metric(LinearLayout parent, String key, String label, int size) {
    if (label != null) {
      text(parent, label, 12, 0xFF5F6D7C);
    }
    // The value colour depends on the key: red for profit, green for visitors, dark for all the
    // others.
    TextView value = text(parent, "—", size, key.equals("profit") ? 0xFFDF2635 : key.equals("visitors") ? 0xFF177344 : 0xFF182638);
    value.setPadding(0, dp(5), 0, dp(5));
    number(value, size);
    fields.put(key, value);
    TextView arrow = text(parent, "", 12, 0xFF177344);
    arrow.setCompoundDrawables(icon(R.drawable.ic_trend, 0xFF177344), null, null, null);
    arrow.setCompoundDrawablePadding(dp(4));
    arrow.setVisibility(View.GONE);
    growth.put(key, arrow);
  }

  /**
   * Builds a fresh dialog each time. yesterdayMetrics is non-null only while the dialog is open,
   * so the renderYesterday call made by each tick updates the dialog only while it is shown.
   */
  void showYesterday() {
    LinearLayout body = dialogContent("昨日数据统计");
    yesterdayNote = text(body, "暂无昨天的 23:55 采集记录", 12, 0xFF5F6D7C);
    yesterdayNote.setPadding(0, dp(5), 0, dp(10));
    yesterdayMetrics = new LinearLayout(this);
    yesterdayMetrics.setOrientation(LinearLayout.VERTICAL);
    body.addView(yesterdayMetrics);
    LinearLayout top = row(yesterdayMetrics);
    yesterdayProfit = dailyMetric(column(top, 1f), "总盈利", 0xFFDF2635);
    yesterdayVisitors = dailyMetric(column(top, 1f), "访问人数", 0xFF177344);
    LinearLayout bottom = row(yesterdayMetrics);
    bottom.setPadding(0, dp(8), 0, 0);
    yesterdayFirst = dailyMetric(column(bottom, 1f), "首充", 0xFF182638);
    yesterdayRenewal = dailyMetric(column(bottom, 1f), "续费", 0xFF182638);
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    compactButton(actionRow(body), "确定", 0, true, v -> dialog.dismiss());
    // Clearing the reference on dismiss stops render from writing into a closed dialog.
    dialog.setOnDismissListener(ignored -> yesterdayMetrics = null);
    // Fills the dialog at once from the stored cache instead of waiting for the next tick.
    renderYesterday(new Store(this).read().optJSONObject("cache"));
    showDialog(dialog, body);
  }

  private TextView yesterdayNote;

  TextView dailyMetric(LinearLayout parent, String label, int color) {
    text(parent, label, 12, 0xFF5F6D7C);
    return text(parent, "—", 16, color);
  }

  // 下载统计单格：标签加定宽数字
  TextView downloadMetric(LinearLayout parent, String label) {
    LinearLayout metric = column(parent, 1f);
    metric.setPadding(0, 0, dp(6), 0);
    text(metric, label, 12, 0xFF5F6D7C).setPadding(0, 0, 0, dp(4));
    TextView value = text(metric, "—", 22, 0xFF182638);
    number(value, 22);
    return value;
  }

  void renderYesterday(JSONObject cache) {
    if (yesterdayMetrics == null) return;
    JSONObject snapshot = cache == null ? null : cache.optJSONObject("yesterday");
    // The snapshot counts only when its date is yesterday relative to now; otherwise the metrics
    // block is hidden and the placeholder note is shown.
    boolean present = DataMath.isYesterday(Store.text(snapshot, "date"), Instant.now());
    yesterdayMetrics.setVisibility(present ? View.VISIBLE : View.GONE);
    yesterdayNote.setText(present ? "采集于 " + DataMath.updated(Store.text(snapshot, "capturedAt"))
      : "暂无昨天的 23:55 采集记录");
    if (!present) return;
    JSONObject values = snapshot.optJSONObject("values");
    yesterdayProfit.setText(money(Store.text(values, "profit")));
    yesterdayVisitors.setText(DataMath.count(Store.text(values, "visitors")) + " 人");
    yesterdayFirst.setText(money(Store.text(values, "firstProfit")) + " · "
      + DataMath.count(Store.text(values, "firstPayments")) + " 笔");
    yesterdayRenewal.setText(money(Store.text(values, "renewalProfit")) + " · "
      + DataMath.count(Store.text(values, "renewalPayments")) + " 笔");
  }

  /**
   * openAfter is passed on as "openDashboardAfterPair"; update and openBackend pass true when no
   * token is stored.
   */
  void settings(boolean openAfter) {
    Intent intent = new Intent(this, ConfigActivity.class);
    intent.putExtra("settingsOnly", true);
    intent.putExtra("openDashboardAfterPair", openAfter);
    startActivity(intent);
  }

  void update() {
    // 未连接账号时先进入设置完成绑定
    if (new Store(this).token().isEmpty()) { settings(true); return; }
    // The completion callback is wrapped in runOnUiThread and skipped once the activity is
    // destroyed, because it touches views.
    RefreshRunner.start(this, () -> runOnUiThread(() -> { if (!isDestroyed()) render(); }));
    // Renders right away so the busy state shows before the refresh finishes.
    render();
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.post(tick);
    loadNotice();
    // 首次回到前台且已连接账号时自动刷新一次
    if (!initial && !new Store(this).token().isEmpty()) {
      initial = true;
      update();
    }
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(tick);
    animateRefresh(false);
    super.onPause();
  }

  /**
   * Repeated calls cause no harm: spinning starts only if not already started, and stopping always
   * resets rotation to 0 so the icon is not left tilted.
   */
  void animateRefresh(boolean spinning) {
    if (spinning) {
      if (!refreshSpin.isStarted()) refreshSpin.start();
      return;
    }
    if (refreshSpin.isStarted()) refreshSpin.cancel();
    refresh.setRotation(0);
  }

  void render() {
    JSONObject state = new Store(this).read();
    JSONObject cache = state.optJSONObject("cache");
    // 跨天的旧快照不显示
    boolean fresh = DataMath.sameDay(Store.text(cache, "updatedAt"), Instant.now().toString());
    JSONObject values = fresh && cache != null ? cache.optJSONObject("values") : null;
    // This local growth JSON shadows the growth field; the loop below reaches the view map through
    // this.growth.
    JSONObject growth = fresh && cache != null ? cache.optJSONObject("growth") : null;
    for (String key : fields.keySet()) {
      // Keys "profit" and any key ending in "Profit" are formatted as money; visitors and the
      // payment counts are formatted as counts.
      boolean money = key.equals("profit") || key.endsWith("Profit");
      TextView value = fields.get(key);
      String amount = Store.text(values, key);
      value.setText(money ? money(amount) : DataMath.count(amount));
      String shown = Store.text(growth, key);
      TextView arrow = this.growth.get(key);
      arrow.setVisibility(shown == null ? View.GONE : View.VISIBLE);
      // Money growth swaps the full-width yen sign for "¥"; count growth gets a "人" suffix for
      // visitors and "笔" for payments.
      arrow.setText(shown == null ? "" : money ? "增长 " + DataMath.money(shown).replace('￥', '¥')
        : "增加 " + DataMath.count(shown) + (key.equals("visitors") ? " 人" : " 笔"));
    }
    JSONObject changes = cache == null ? null : cache.optJSONObject("paymentChanges");
    // The payment-change line is tied to whether profit has a growth value, not to paymentChanges
    // itself.
    boolean isGrowth = Store.text(growth, "profit") != null;
    source.setVisibility(isGrowth ? View.VISIBLE : View.GONE);
    source.setText(countChange("首充", Store.text(changes, "firstPayments"))
      + " · " + countChange("续费", Store.text(changes, "renewalPayments")));
    String message = state.optString("message", "");
    // A missing messageUntil defaults to Long.MAX_VALUE, so a message without a deadline never
    // expires.
    long messageUntil = state.optLong("messageUntil", Long.MAX_VALUE);
    // For example, a stored "正在…" progress message whose deadline has passed, with no refresh
    // running, is replaced by the timeout prompt.
    if (messageUntil < System.currentTimeMillis() && !RefreshRunner.busy()
      && (message.startsWith("正在") || message.contains("采集中"))) {
      // 进度提示已过期且不在刷新中，改为超时提示
      message = "更新超时，点击重试";
    }
    boolean busy = RefreshRunner.busy();
    page.setRefreshing(busy);
    // The order of precedence is: missing token, then any stored message, then the busy text, then
    // the last update time.
    status.setText(new Store(this).token().isEmpty() ? "请先连接账号"
      : message.isEmpty()
      ? (busy ? "正在更新经营数据…" : "更新于 " + DataMath.updated(Store.text(cache, "updatedAt")))
      : message);
    refresh.setContentDescription(busy ? "正在更新经营数据" : "刷新数据");
    refresh.setEnabled(!busy);
    // The icon spins only while the window has focus, so it stops when a dialog takes focus.
    animateRefresh(busy && hasWindowFocus());
    String alert = Store.text(state.optJSONObject("notice"), "line");
    noticeBanner.setText(alert != null ? alert : "");
    noticeBanner.setVisibility(alert != null && !alert.isEmpty() ? View.VISIBLE : View.GONE);
    // Keeps the yesterday dialog in step with each render while it is open.
    renderYesterday(cache);
    // 下载统计只显示当天的快照
    JSONObject downloadSnapshot = cache != null
      && DataMath.sameDay(Store.text(cache, "downloadUpdatedAt"), Instant.now().toString())
      ? cache.optJSONObject("downloads") : null;
    downloadsTotal.setText(DataMath.count(Store.text(downloadSnapshot, "total")));
    downloadsAndroid.setText(DataMath.count(Store.text(downloadSnapshot, "android")));
    downloadsApple.setText(DataMath.count(Store.text(downloadSnapshot, "apple")));
  }

  void loadNotice() {
    String token = new Store(this).token();
    // Skips the request when no token is stored or when a request is already running.
    if (token.isEmpty() || noticeLoading) return;
    noticeLoading = true;
    // The network call runs on a background thread; its result is applied through Store and a
    // UI-thread render.
    new Thread(() -> {
      try {
        JSONObject notice = Api.request("/api/v1/notice", token, null).data;
        // 只在返回了公告内容时才覆盖本地缓存
        if (!notice.isNull("line")) new Store(this).edit(json -> json.put("notice", notice));
      } catch (Exception ignored) {
      } finally {
        // Runs in finally, so the flag is cleared even when the request fails; failures are
        // ignored and the previous notice stays.
        runOnUiThread(() -> { noticeLoading = false; if (!isDestroyed()) render(); });
      }
    }, "notice-read").start();
  }

  void openBackend() {
    String token = new Store(this).token();
    // Without a token the user is sent to settings to pair first.
    if (token.isEmpty()) { settings(true); return; }
    new Thread(() -> {
      try {
        // getString throws if the response has no url, and the catch below turns that into a
        // toast.
        String value = Api.request("/api/v1/backend-link", token, null).data.getString("url");
        Uri uri = Uri.parse(value);
        // Only http and https links are opened; any other scheme becomes an error toast.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))
          throw new Exception("后台网址无效");
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (Exception ignored) {
            Toast.makeText(this, "没有可打开链接的浏览器", Toast.LENGTH_SHORT).show();
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          // Uses a generic failure text when the exception carries no message.
          if (!isDestroyed()) Toast.makeText(this, error.getMessage() == null
            ? "后台链接读取失败" : error.getMessage(), Toast.LENGTH_SHORT).show();
        });
      }
    }, "backend-link").start();
  }

  /**
   * Gives, for example, ("首充", "3") → "首充+3笔", ("首充", "-2") → "首充-2笔", and ("首充", null) → "首充待对比".
   */
  String countChange(String name, String value) {
    return value == null ? name + "待对比"
      : name + (value.startsWith("-") ? value : "+" + value) + "笔";
  }

}
