/*
 * Robolectric tests of WalletActivity against ServerStandIn. The loaded screen shows the balance,
 * the minimum, the receiving account and the records. Withdrawing all submits the integer part of
 * the balance, refuses back while posting, and clears withdrawPending once the result arrives. An
 * id left in withdrawPending is checked after loading and cleared on a final status. open() waits
 * for the whole-balance hint to show that loading has finished.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest extends HostTest {
  WalletActivity open() throws Exception {
    WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
    await(() -> texts(root(activity)).contains("可结算全部可提现整数余额"));
    return activity;
  }

  View root(WalletActivity activity) {
    return activity.getWindow().getDecorView();
  }

  View dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no dialog was shown or the latest one is closed, so an await can wait for
    // the next dialog.
    return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
  }

  String pending() {
    return new Store(context).read().optString("withdrawPending", "");
  }

  @Test public void showsBalanceMinimumReceiverAndRecords() throws Exception {
    pair();
    WalletActivity activity = open();
    assertTrue(texts(root(activity)).containsAll(List.of("￥1,288.60", "￥0.00", "¥100.00", "招商银行 尾号 6621", "#3021 · 2026-12-20 10:12:03", "已打款", "未通过")));
  }

  @Test public void withdrawsTheWholeBalanceAndRefusesBackWhilePosting() throws Exception {
    pair();
    WalletActivity activity = open();
    button(root(activity), "全部提现").performClick();
    await(() -> dialog() != null && find(dialog(), "确认提现") != null);
    // For a balance of 1,288.60, only the integer part 1,288.00 is offered.
    assertTrue(texts(dialog()).contains("￥1,288.00"));
    button(dialog(), "确认提现").performClick();
    // The pending id is written as soon as the confirm button is clicked, before the result
    // arrives.
    assertFalse(pending().isEmpty());
    activity.onBackPressed();
    // Back is refused while the request is in flight: the activity stays open and shows the wait
    // message.
    assertFalse(activity.isFinishing());
    assertTrue(texts(root(activity)).contains("提现正在提交，请等待结果"));
    await(() -> dialog() != null && find(dialog(), "提现申请已提交") != null);
    assertEquals("", pending());
    // server.processing holds the sum the server received.
    assertEquals("1288.00", server.processing.toPlainString());
    button(dialog(), "确定").performClick();
    await(() -> texts(root(activity)).contains("待审核"));
    // After 1,288.00 is taken, 0.60 is left.
    assertTrue(texts(root(activity)).contains("￥0.60"));
  }

  @Test public void pendingRequestIsCheckedAfterLoadAndClearedOnAFinalStatus() throws Exception {
    pair();
    // This id was never sent, so the check must report it as not submitted, clear it and re-enable
    // the withdraw button.
    new Store(context).edit(s -> s.put("withdrawPending", "never-sent"));
    WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
    await(() -> dialog() != null && find(dialog(), "本次未提交") != null);
    assertEquals("", pending());
    assertTrue(button(root(activity), "全部提现").isEnabled());
  }
}
