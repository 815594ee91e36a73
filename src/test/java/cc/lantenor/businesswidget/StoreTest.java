/*
 * Robolectric tests of Store. State written through one instance reads back through a new one, and
 * the token does not appear in plain form in the business-private preferences. snapshot() merges
 * each server snapshot into the cache, and message() gives progress lines an expiry. data() builds
 * a minimal snapshot holding updatedAt, profit and firstPayments.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends HostTest {
  static JSONObject data(Instant at, String profit, String firstPayments) throws Exception {
    return new JSONObject().put("updatedAt", at.toString())
        .put("values", new JSONObject().put("profit", profit).put("firstPayments", firstPayments));
  }

  @Test public void sealedStateReadsBackThroughANewStore() throws Exception {
    new Store(context).edit(s -> s.put("token", "tok"));
    new Store(context).snapshot(data(Instant.now(), "12.5", "2"));
    Store again = new Store(context);
    assertEquals("tok", again.token());
    assertEquals("12.5", again.read().getJSONObject("cache").getJSONObject("values").getString("profit"));
    // The sealed preference must not contain the token text.
    assertFalse(context.getSharedPreferences("business-private", 0).getString("sealed", "").contains("tok"));
  }

  @Test public void snapshotMergeKeepsNewerFiguresAndOnlyPositiveGrowth() throws Exception {
    Store store = new Store(context);
    Instant now = Instant.now();
    store.snapshot(data(now.minusSeconds(60), "100", "5"));
    // With a newer stamp, profit falls from 100 to 90, so its growth is null, while firstPayments
    // rises from 5 to 7. That gives 2 in both growth and paymentChanges, and the error field
    // becomes the message.
    store.snapshot(data(now, "90", "7").put("error", "采集失败")
        .put("downloads", new JSONObject().put("total", "3")).put("downloadUpdatedAt", now.toString()));
    JSONObject cache = store.read().getJSONObject("cache");
    assertTrue(cache.getJSONObject("growth").isNull("profit"));
    assertEquals("2", cache.getJSONObject("growth").getString("firstPayments"));
    assertEquals("2", cache.getJSONObject("paymentChanges").getString("firstPayments"));
    assertEquals("采集失败", store.read().getString("message"));

    // An older stamp leaves the figures and downloads as they are, but yesterday is always copied.
    store.snapshot(data(now.minusSeconds(30), "500", "9").put("yesterday", new JSONObject().put("date", "d"))
        .put("downloads", new JSONObject().put("total", "1")).put("downloadUpdatedAt", now.minusSeconds(30).toString()));
    cache = store.read().getJSONObject("cache");
    assertEquals("90", cache.getJSONObject("values").getString("profit"));
    assertEquals("3", cache.getJSONObject("downloads").getString("total"));
    assertEquals("d", cache.getJSONObject("yesterday").getString("date"));
    // This snapshot carries no error, and the message ends up empty.
    assertEquals("", store.read().getString("message"));
  }

  @Test public void progressMessagesExpireAndOthersDoNot() throws Exception {
    Store store = new Store(context);
    store.message("正在连接…");
    // A progress line expires later than now plus RefreshCycle.WAIT_MS, while other lines get no
    // messageUntil at all.
    assertTrue(store.read().getLong("messageUntil") > System.currentTimeMillis() + RefreshCycle.WAIT_MS);
    store.message("更新失败，点击重试");
    assertFalse(store.read().has("messageUntil"));
  }
}
