/*
 * Robolectric tests of the dashboard against ServerStandIn. The first resume of a paired
 * MainActivity refreshes, then shows the profit figures, the download counts and an updated line.
 * An unpaired dashboard asks to connect, and its update() opens ConfigActivity instead of
 * refreshing. The tests also check that the notice banner shows the server's line and that the
 * yesterday dialog shows either a note or the stored figures. Finally, the back-office button
 * opens the server's https link and refuses a javascript: one.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.time.Instant;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostTest {
  MainActivity open() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  View root(MainActivity activity) {
    return activity.getWindow().getDecorView();
  }

  @Test public void firstResumeRefreshesFiguresAndDownloadsFromTheServer() throws Exception {
    pair();
    MainActivity activity = open();
    // The refresh runs in the background through RefreshRunner, so the test waits until the runner
    // is idle and the total profit has been drawn.
    await(() -> !RefreshRunner.busy() && texts(root(activity)).contains("￥301.70"));
    assertTrue(texts(root(activity)).containsAll(java.util.List.of("￥196.50", "￥105.20", "6", "23", "14", "9")));
    // The expected line is built from the cached updatedAt with DataMath.updated, so it matches
    // whatever time the server stamped.
    assertTrue(find(root(activity), "更新于 " + DataMath.updated(new Store(context).read().getJSONObject("cache").getString("updatedAt"))) != null);
  }

  @Test public void unpairedDashboardAsksToConnectAndRefreshOpensSettings() {
    MainActivity activity = open();
    assertTrue(texts(root(activity)).contains("请先连接账号"));
    // Calling update() unpaired starts ConfigActivity with openDashboardAfterPair set, so pairing
    // can return to the dashboard.
    activity.update();
    Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getBooleanExtra("openDashboardAfterPair", false));
  }

  @Test public void noticeBannerShowsTheServersLine() throws Exception {
    pair();
    MainActivity activity = open();
    await(() -> find(root(activity), "春节期间提现顺延至 2 月 6 日处理") != null && !RefreshRunner.busy());
    assertEquals(View.VISIBLE, find(root(activity), "春节期间提现顺延至 2 月 6 日处理").getVisibility());
  }

  @Test public void yesterdayDialogShowsYesterdaysCloseOrItsNote() throws Exception {
    // There is no pair() here: with nothing cached, the dialog shows the note that no 23:55 record
    // exists.
    MainActivity activity = open();
    find(root(activity), "昨日数据统计").performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(texts(dialog.getWindow().getDecorView()).contains("暂无昨天的 23:55 采集记录"));
    dialog.dismiss();
    // Yesterday is taken in BEIJING time, matching how DataMath judges days, so the stored date
    // counts as yesterday near midnight UTC too.
    String yesterday = LocalDate.now(DataMath.BEIJING).minusDays(1).toString();
    new Store(context).snapshot(new JSONObject().put("updatedAt", Instant.now().toString()).put("yesterday", new JSONObject()
        .put("date", yesterday).put("capturedAt", Instant.now().minusSeconds(3600).toString())
        .put("values", new JSONObject().put("profit", "512.3").put("visitors", "41").put("firstProfit", "300").put("firstPayments", "5"))));
    find(root(activity), "昨日数据统计").performClick();
    View shown = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // Values missing from the stored snapshot show as dashes, as in the last pair of the list.
    assertTrue(texts(shown).containsAll(java.util.List.of("￥512.30", "41 人", "￥300.00 · 5 笔", "— · — 笔")));
  }

  @Test public void backOfficeOpensHttpLinksAndRefusesOtherSchemes() throws Exception {
    pair();
    MainActivity activity = open();
    await(() -> !RefreshRunner.busy());
    find(root(activity), "原后台").performClick();
    // The link is fetched before the intent starts, so the test waits for the intent to appear.
    await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
    Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://admin.shop-stats.example/login", view.getDataString());
    // The next click reads the changed backendUrl from the server. A javascript: scheme ends in a
    // toast instead of a started intent.
    server.data.put("backendUrl", "javascript:alert(1)");
    find(root(activity), "原后台").performClick();
    await(() -> "后台网址无效".equals(ShadowToast.getTextOfLatestToast()));
  }
}
