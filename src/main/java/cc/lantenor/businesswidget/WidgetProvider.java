/*
 * Renders the home-screen widget from metrics cached in `Store` and keeps `RefreshJob` scheduled
 * through the widget lifecycle. Updates, option changes, refresh taps and boot all end in
 * `updateAll`, which rebuilds every instance with `render`. `render` rereads `Store` each time, so
 * any code that writes there and calls `updateAll` shows fresh values.
 */
package cc.lantenor.businesswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;

import org.json.JSONObject;

public class WidgetProvider extends AppWidgetProvider {
  /**
   * Action of the refresh tap intent built in `render`, matched again in `onReceive`.
   */
  static final String REFRESH = "cc.lantenor.businesswidget.REFRESH";

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { updateAll(c); RefreshJob.schedule(c, true); }
  @Override public void onEnabled(Context c) { RefreshJob.schedule(c, true); }
  @Override public void onDisabled(Context c) { RefreshJob.cancel(c); }
  @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle options) { updateAll(c); }

  @Override public void onReceive(Context c, Intent intent) {
    // The superclass call dispatches the standard widget broadcasts to the callbacks above before
    // the custom actions are checked.
    super.onReceive(c, intent);
    if (REFRESH.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { RefreshJob.schedule(c, true); updateAll(c); }
  }

  static void updateAll(Context c) {
    AppWidgetManager manager = AppWidgetManager.getInstance(c);
    int[] ids = manager.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));
    for (int id : ids) manager.updateAppWidget(id, render(c, id));
  }

  static RemoteViews render(Context c, int id) {
    Store store = new Store(c);
    JSONObject all = store.read();
    JSONObject cache = all.optJSONObject("cache");
    String updatedAt = Store.text(cache, "updatedAt");
    // The cache counts only if its `updatedAt` falls on the same day as now. Otherwise values and
    // growth are treated as absent.
    boolean today = DataMath.sameDay(updatedAt, Instant.now().toString());
    boolean dark = all.optBoolean("darkText", false);
    int primary = dark ? Color.rgb(24, 35, 56) : Color.WHITE;
    int secondary = dark ? Color.rgb(22, 128, 60) : Color.rgb(74, 222, 128);
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
    int[] textViews = {R.id.title, R.id.updated, R.id.refresh, R.id.profitLabel, R.id.firstProfitLabel, R.id.renewalProfitLabel,
        R.id.visitorsLabel, R.id.firstPaymentsLabel, R.id.renewalPaymentsLabel, R.id.firstProfit, R.id.renewalProfit,
        R.id.visitors, R.id.firstPayments, R.id.renewalPayments, R.id.profitSource};
    for (int view : textViews) v.setTextColor(view, primary);
    JSONObject values = today && cache != null ? cache.optJSONObject("values") : null;
    JSONObject changes = today && cache != null ? cache.optJSONObject("growth") : null;
    String[] keys = {"profit", "firstProfit", "renewalProfit", "visitors", "firstPayments", "renewalPayments"};
    int[] textIds = {R.id.profit, R.id.firstProfit, R.id.renewalProfit, R.id.visitors, R.id.firstPayments, R.id.renewalPayments};
    int[] growthIds = {R.id.profitGrowth, R.id.firstProfitGrowth, R.id.renewalProfitGrowth,
        R.id.visitorsGrowth, R.id.firstPaymentsGrowth, R.id.renewalPaymentsGrowth};
    for (int i = 0; i < keys.length; i++) {
      String value = Store.text(values, keys[i]), change = Store.text(changes, keys[i]);
      // The first three keys are money amounts and the rest are counts. The growth suffix is 人 for
      // visitors (index 3) and 笔 for the two payment counts.
      boolean money = i < 3;
      v.setTextViewText(textIds[i], money ? DataMath.money(value) : DataMath.count(value));
      v.setViewVisibility(growthIds[i], change == null ? View.GONE : View.VISIBLE);
      v.setTextColor(growthIds[i], secondary);
      v.setTextViewText(growthIds[i], change == null ? "" : "📈 +" + (money ? DataMath.money(change) : DataMath.count(change) + (i == 3 ? "人" : "笔")));
    }
    // The payment-source line appears only when profit growth exists.
    v.setViewVisibility(R.id.profitSource, Store.text(changes, "profit") == null ? View.GONE : View.VISIBLE);
    JSONObject sourceChanges = cache == null ? null : cache.optJSONObject("paymentChanges");
    v.setTextViewText(R.id.profitSource, countChange("首充", Store.text(sourceChanges, "firstPayments")) + " · " + countChange("续费", Store.text(sourceChanges, "renewalPayments")));
    String message = all.optString("message", "");
    // A progress message whose `messageUntil` has passed becomes a timeout prompt. A missing token
    // then overrides every message, and a stale cache with no message shows "waiting for refresh".
    if (all.has("messageUntil") && all.optLong("messageUntil") < System.currentTimeMillis() && (message.startsWith("正在") || message.contains("采集中"))) message = "更新超时，点击重试";
    if (store.token().isEmpty()) message = "点击标题配对";
    else if (!today && message.isEmpty()) message = "等待刷新";
    v.setTextViewText(R.id.updated, message.isEmpty() ? DataMath.updated(updatedAt) : message);
    // The different request codes, 1 and 2, keep the two pending intents from replacing each
    // other.
    PendingIntent refresh = PendingIntent.getBroadcast(c, 1, new Intent(c, WidgetProvider.class).setAction(REFRESH),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent configure = PendingIntent.getActivity(c, 2, new Intent(c, ConfigActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.refresh, refresh);
    v.setOnClickPendingIntent(R.id.title, configure);
    return v;
  }

  /**
   * For example, "3" gives label+"+3笔", "-2" gives label+"-2笔", and null gives label+"待对比".
   */
  private static String countChange(String label, String value) {
    return label + (value == null ? "待对比" : (value.startsWith("-") ? value : "+" + value) + "笔");
  }
}
