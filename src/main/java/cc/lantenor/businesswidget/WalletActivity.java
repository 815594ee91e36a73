/*
 * Shows the withdrawable balance and recent withdrawal records, and lets the user withdraw the
 * whole balance through a server preview followed by a confirmed submit. `onCreate` builds the
 * views and calls `load`. Every server call goes through `task`, which runs a `Work` on a
 * background thread and hands its result to a `Done` on the UI thread. Only one task runs at a
 * time. The request id of a submission is kept in `Store` under `withdrawPending` until `outcome`
 * sees a final status. `controls` enables the buttons from the `working` flag, that stored id and
 * the loaded `wallet`.
 */
package cc.lantenor.businesswidget;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletActivity extends UiActivity {
  private TextView balance, current, processing, receiver, minimum, updated, notice;
  private Button apply, reload, query;
  private LinearLayout records;
  private JSONObject wallet;
  /**
   * `working` is true while a task's thread runs and makes `task` drop new calls. `posting` is set
   * only by `submit`, so that a failed submit is rechecked and back is refused. `checkedPending`
   * limits `load` to one automatic result check per activity instance.
   */
  private boolean working, posting, checkedPending;

  /**
   * Runs on the background thread; a thrown exception is handled by `task`'s catch branch.
   */
  interface Work { JSONObject run() throws Exception; }
  /**
   * Runs on the UI thread with the data returned by the matching `Work`.
   */
  interface Done { void accept(JSONObject data) throws Exception; }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = screen();
    LinearLayout top = row(root);
    top.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) top.getLayoutParams();
    tp.height = dp(56); tp.bottomMargin = dp(12);
    Button back = ghost(top, "", R.drawable.ic_back, 48, v -> onBackPressed());
    back.setContentDescription("返回数据首页");
    TextView title = text(top, "提现", 23, 0xff182638);
    title.setTypeface(null, Typeface.BOLD);
    title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    updated = text(top, "", 12, 0xff5f6d7c);
    updated.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

    LinearLayout hero = panel(root);
    text(hero, "可提现金额", 13, 0xff5f6d7c);
    balance = text(hero, "—", 42, 0xffdf2635);
    number(balance, 42);
    balance.setPadding(0, dp(6), 0, dp(6));
    divider(hero, 12, 16);
    LinearLayout stats = row(hero);
    LinearLayout left = column(stats, 1), right = column(stats, 1);
    left.setPadding(0, 0, dp(12), 0);
    text(left, "当前余额", 12, 0xff5f6d7c);
    current = text(left, "—", 20, 0xff182638); number(current, 20);
    current.setPadding(0, dp(3), 0, 0);
    text(right, "处理中", 12, 0xff5f6d7c);
    processing = text(right, "—", 20, 0xff182638); number(processing, 20);
    processing.setPadding(0, dp(3), 0, 0);
    LinearLayout minimumRow = row(hero); minimumRow.setPadding(0, dp(16), 0, 0);
    text(minimumRow, "最低提现金额", 12, 0xff5f6d7c).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    minimum = text(minimumRow, "—", 12, 0xff5f6d7c);
    minimum.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    divider(hero, 16, 16);
    LinearLayout receiverRow = row(hero);
    text(receiverRow, "收款账户", 12, 0xff5f6d7c).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    receiver = text(receiverRow, "—", 12, 0xff182638);
    receiver.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 2));
    receiver.setGravity(Gravity.END);
    receiver.setMaxLines(2);
    notice = text(root, "正在读取可提现余额…", 12, 0xff8c5313);
    notice.setLineSpacing(dp(3), 1);
    notice.setPadding(dp(12), dp(10), dp(12), dp(10));
    notice.setBackground(outlined(0xfffff3e2, 10, 0xfff1d6b2));
    LinearLayout.LayoutParams np = (LinearLayout.LayoutParams) notice.getLayoutParams();
    np.bottomMargin = dp(12);
    LinearLayout buttons = actionRow(root);
    apply = compactButton(buttons, "全部提现", R.drawable.ic_wallet, true, v -> preview());
    reload = compactButton(buttons, "刷新余额", R.drawable.ic_refresh, false, v -> load());
    query = compactButton(buttons, "查询结果", R.drawable.ic_query, false, v -> result());
    TextView recent = text(root, "近期提现记录", 15, 0xff182638);
    recent.setTypeface(null, Typeface.BOLD); recent.setPadding(0, dp(24), 0, dp(12));
    records = panel(root);
    records.setPadding(dp(16), 0, dp(16), 0);
    text(records, "正在读取记录…", 13, 0xff5f6d7c).setPadding(0, dp(20), 0, dp(20));
    // Must come after the views are assigned, because `task` writes to `notice` at once and the
    // callback fills the balance fields.
    load();
  }

  /**
   * A call made while another task is running is silently ignored, so tapping refresh during a
   * submit does nothing. The label is shown in `notice` for the duration of the task.
   */
  void task(String label, Work work, Done done) {
    if (working) return;
    working = true; controls(); notice.setText(label);
    new Thread(() -> {
      try {
        JSONObject data = work.run();
        // A destroyed activity skips the callback entirely. An exception from `done` shows a
        // generic "please refresh and check" message instead of crashing. `controls` runs last so
        // it sees any change `done` made to `wallet` or the stored pending id.
        runOnUiThread(() -> { if (isDestroyed()) return; working = false; try { done.accept(data); } catch (Exception e) { notice.setText("后台结果无法确认，请刷新核对"); } controls(); });
      } catch (Exception e) {
        runOnUiThread(() -> {
          // A failure while posting may still have reached the server, so no error text is shown;
          // `result` is called to look up the stored request id. `working` is cleared first,
          // otherwise that `task` call would return early.
          if (isDestroyed()) return; working = false; boolean wasPosting = posting; posting = false;
          notice.setText(wasPosting ? "提交结果待核对，正在查询…" : e.getMessage() == null ? "读取失败，请重试" : e.getMessage());
          controls();
          if (wasPosting) result();
        });
      }
    }, "wallet-request").start();
  }

  /**
   * Status 400 or above becomes an exception carrying the server's `error` field, or a fallback
   * text. Any lower status returns the body as is.
   */
  JSONObject request(String path, JSONObject body) throws Exception {
    Api.Response response = Api.request("/api/v1/wallet/" + path, new Store(this).token(), body, 40000);
    if (response.status >= 400) throw new Exception(response.data.optString("error", "操作未完成"));
    return response.data;
  }

  void controls() {
    // Pending is read from `Store` rather than memory, so it survives a restart of the activity.
    // Withdraw needs a loaded wallet with `allowed` true and no pending id; the query button needs
    // a pending id.
    boolean pending = !new Store(this).read().optString("withdrawPending", "").isEmpty();
    if (apply != null) apply.setEnabled(!working && !pending && wallet != null && wallet.optBoolean("allowed"));
    if (reload != null) reload.setEnabled(!working);
    if (query != null) query.setEnabled(!working && pending);
  }

  void load() {
    // The response is kept in `wallet` for `controls`. When not allowed, the notice falls back
    // from `reason` to `blocked` to a default text.
    task("正在读取可提现余额…", () -> request("info", null), data -> {
      wallet = data;
      balance.setText(money(Store.text(data, "available")));
      current.setText(money(Store.text(data, "current")));
      processing.setText(money(Store.text(data, "processing")));
      minimum.setText(DataMath.money(Store.text(data, "minimum")).replace('￥', '¥'));
      receiver.setText(data.optString("destination", "未配置"));
      boolean allowed = data.optBoolean("allowed");
      notice.setText(allowed ? "可结算全部可提现整数余额" : data.optString("reason", data.optString("blocked", "暂不可提现")));
      notice.setTextColor(allowed ? 0xff177344 : 0xff8c5313);
      notice.setBackground(outlined(allowed ? 0xffeaf5ef : 0xfffff3e2, 10, allowed ? 0xffc5dece : 0xfff1d6b2));
      updated.setText(DataMath.updated(Instant.now().toString()) + " 更新");
      renderRecords(data.optJSONArray("records"));
      // After the first successful load, a leftover pending id from an earlier session triggers
      // one result check without a tap.
      if (!checkedPending && !new Store(this).read().optString("withdrawPending", "").isEmpty()) {
        checkedPending = true; result();
      }
    });
  }

  /**
   * Shows at most the first six entries, with a divider between rows but not before the first. An
   * empty or missing list shows a placeholder row instead.
   */
  void renderRecords(JSONArray list) throws Exception {
    records.removeAllViews();
    if (list == null || list.length() == 0) {
      TextView empty = text(records, "暂无提现记录", 13, 0xff5f6d7c); empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(24), 0, dp(24)); return;
    }
    for (int i = 0; i < Math.min(6, list.length()); i++) {
      JSONObject item = list.getJSONObject(i);
      if (i > 0) divider(records, 0, 0);
      LinearLayout r = row(records);
      r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, dp(15), 0, dp(15));
      LinearLayout details = column(r, 1); details.setPadding(0, 0, dp(8), 0);
      TextView value = text(details, "", 18, 0xff182638); number(value, 18);
      value.setText(money(Store.text(item, "money")));
      // `optString` turns a JSON null into the text "null", which is treated as no time.
      String time = item.optString("addTime", ""); if (time.equals("null")) time = "";
      text(details, "#" + item.optString("id") + (time.isEmpty() ? "" : " · " + time), 11, 0xff5f6d7c).setPadding(0, dp(4), 0, 0);
      // A missing status becomes -1. Statuses 2 and 3 get their own colours and every other value
      // shares a third.
      int status = item.optInt("status", -1);
      TextView state = text(r, recordStatus(status), 11, status == 2 ? 0xff177344 : status == 3 ? 0xffdf2635 : 0xff885014);
      state.setPadding(dp(8), dp(4), dp(8), dp(4));
      state.setBackground(background(status == 2 ? 0xffeaf5ef : status == 3 ? 0xfffff0f1 : 0xfffff1df, 6));
      state.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    }
  }

  /**
   * Maps 0 to 3 to their labels; any other value, including the -1 used for a missing status,
   * shows as "processing".
   */
  String recordStatus(int status) {
    return status == 0 ? "待审核" : status == 1 ? "待打款" : status == 2 ? "已打款" : status == 3 ? "未通过" : "处理中";
  }

  /**
   * The server preview supplies the amount, destination and `previewId`. Confirming passes that
   * whole response to `submit`, and cancelling only clears the notice.
   */
  void preview() {
    task("正在重新核对余额和收款账户…", () -> request("preview", new JSONObject()), data -> {
      notice.setText("请确认本次提现");
      AlertDialog dialog = new AlertDialog.Builder(this).create();
      LinearLayout body = dialogContent("确认提现");
      TextView amount = text(body, "", 34, 0xffdf2635); number(amount, 34);
      amount.setText(money(Store.text(data, "amount"))); amount.setGravity(Gravity.CENTER);
      TextView hint = text(body, "全部可提现余额", 13, 0xff5f6d7c); hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(4), 0, dp(18));
      text(body, "收款账户：" + data.optString("destination"), 13, 0xff5f6d7c).setPadding(0, 0, 0, dp(16));
      LinearLayout buttons = actionRow(body);
      compactButton(buttons, "取消", 0, false, v -> { dialog.dismiss(); notice.setText(""); });
      compactButton(buttons, "确认提现", 0, true, v -> { dialog.dismiss(); submit(data); });
      showDialog(dialog, body);
    });
  }

  void submit(JSONObject preview) {
    // The id is written to `Store` and `posting` is set before the request starts. If `previewId`
    // is missing, `getString` throws inside the `Work`, which takes the posting failure path and
    // leads to `result`.
    String id = UUID.randomUUID().toString();
    // The request id is kept so an unconfirmed submission can be checked again later.
    new Store(this).edit(e -> e.put("withdrawPending", id)); posting = true;
    task("正在提交提现，请勿重复操作…", () -> request("submit", new JSONObject().put("previewId", preview.getString("previewId")).put("requestId", id).put("confirmed", true)), this::outcome);
  }

  /**
   * Does nothing when no submission is pending.
   */
  void result() {
    String id = new Store(this).read().optString("withdrawPending", "");
    if (id.isEmpty()) return;
    task("正在核对上次提交结果…", () -> request("result", new JSONObject().put("requestId", id)), this::outcome);
  }

  /**
   * Only `submitted`, `failed` and `cancelled` clear the stored id. Any other status keeps it, so
   * the query button stays enabled for another check. Confirming the dialog reloads the balance
   * only when the id was cleared.
   */
  void outcome(JSONObject data) {
    posting = false; String status = data.optString("status"), message = data.optString("message", "结果待核对");
    boolean clear = status.equals("submitted") || status.equals("failed") || status.equals("cancelled");
    if (clear) new Store(this).edit(e -> e.remove("withdrawPending"));
    notice.setText(message);
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    String title = status.equals("submitted") ? "提现申请已提交" : status.equals("failed") ? "提现未成功" : status.equals("cancelled") ? "本次未提交" : "结果待核对";
    LinearLayout body = dialogContent(title);
    TextView info = text(body, message + (data.has("recordId") ? "\n提现单号：" + data.optString("recordId") : ""), 13, 0xff5f6d7c);
    info.setLineSpacing(dp(4), 1); info.setPadding(0, 0, 0, dp(16));
    LinearLayout buttons = actionRow(body);
    compactButton(buttons, "确定", 0, true, v -> { dialog.dismiss(); if (clear) load(); });
    showDialog(dialog, body);
  }

  /**
   * Back is refused while a submit is in flight, so its outcome is not lost with the screen.
   */
  @Override public void onBackPressed() { if (posting) notice.setText("提现正在提交，请等待结果"); else super.onBackPressed(); }
}
