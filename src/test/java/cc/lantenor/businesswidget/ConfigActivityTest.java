/*
 * Robolectric tests of ConfigActivity, driven through its view tree with HostTest's finders
 * against ServerStandIn. open() routes any intent to the activity and runs it through setup;
 * type() fills the first EditText and clicks the 连接 button. The tests cover these cases: a
 * malformed code is refused locally, an unknown code is refused by the server, and a pasted link
 * or a deep link pairs and stores a token. They also check that configuring a placed widget
 * returns its id, that settings save and re-pair, and that the launcher entry forwards to
 * MainActivity.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest extends HostTest {
  ConfigActivity open(Intent intent) {
    // setClass keeps the intent's action, data and extras but points the intent at ConfigActivity.
    // setup() takes the activity through create, start and resume so its views exist.
    return Robolectric.buildActivity(ConfigActivity.class, intent.setClass(context, ConfigActivity.class)).setup().get();
  }

  View root(Activity activity) {
    return activity.getWindow().getDecorView();
  }

  void type(ConfigActivity activity, String code) {
    first(root(activity), EditText.class).setText(code);
    // find returns null when no view shows that exact text, so a renamed button makes this line
    // throw NullPointerException.
    find(root(activity), "连接").performClick();
  }

  @Test public void pairsWithAPastedLinkAndShowsRefusals() throws Exception {
    ConfigActivity activity = open(new Intent().putExtra("settingsOnly", true));
    // The three-letter code fails the format check without a request, so the message can be
    // asserted straight after the click.
    type(activity, "abc");
    assertTrue(texts(root(activity)).contains("配对码格式不正确"));
    // This code is well formed but unknown to the server, so its refusal arrives after a
    // background request and must be awaited.
    type(activity, "QWERTYUPASDFGHJKZXCX");
    await(() -> texts(root(activity)).stream().anyMatch(t -> t.contains("配对码无效")));
    // The code is written in lower case with dashes inside the link's fragment. The activity must
    // extract and normalise it before pairing stores a token.
    type(activity, "https://www.shop-stats.example/pair#code=abcd-efgh-jklm-npqr-stuv");
    await(() -> !new Store(context).token().isEmpty());
    await(() -> "配对成功".equals(ShadowToast.getTextOfLatestToast()));
    // The stored token is 43 characters drawn from letters, digits, underscore and dash.
    assertTrue(new Store(context).token().matches("[A-Za-z0-9_-]{43}"));
  }

  @Test public void normalizesEachFormOfCode() {
    ConfigActivity activity = open(new Intent().putExtra("settingsOnly", true));
    // Spaces and dashes are dropped and letters are upper-cased. A code query parameter is
    // URL-decoded first, so ab%20cd becomes ABCD. A link with no code, or with only a token in its
    // fragment, yields an empty string.
    assertEquals("ABCDEFGH", activity.normalizedCode(" abcd-efgh "));
    assertEquals("ABCD", activity.normalizedCode("lwccwidget://pair?code=ab%20cd"));
    assertEquals("", activity.normalizedCode("lwccwidget://pair"));
    assertEquals("", activity.normalizedCode("https://www.shop-stats.example/pair#token=AB"));
  }

  @Test public void deepLinkFillsTheCodeAndPairs() throws Exception {
    ConfigActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("lwccwidget://pair?code=MNBVCXZLKJHGFDSAPYTR")));
    // A view intent carrying a pair link fills the code field at start, but pairing waits for the
    // click.
    assertEquals("MNBVCXZLKJHGFDSAPYTR", first(root(activity), EditText.class).getText().toString());
    find(root(activity), "连接").performClick();
    await(() -> !new Store(context).token().isEmpty());
  }

  @Test public void configuringAPlacedWidgetReturnsItsId() throws Exception {
    pair();
    int id = Shadows.shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget);
    ConfigActivity activity = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    // The result stays RESULT_CANCELED until the save button is pressed. Then it carries the
    // widget id back, and the activity finishes.
    assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    find(root(activity), "保存并完成").performClick();
    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    assertEquals(id, Shadows.shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    assertTrue(activity.isFinishing());
  }

  @Test public void settingsSaveColourAndRePairUnlessAWithdrawalIsPending() throws Exception {
    pair();
    ConfigActivity activity = open(new Intent().putExtra("settingsOnly", true));
    // The first Switch found is taken to be the dark-text option, which the save writes to Store
    // as darkText.
    first(root(activity), Switch.class).setChecked(true);
    find(root(activity), "保存并刷新").performClick();
    assertTrue(new Store(context).read().getBoolean("darkText"));
    find(root(activity), "添加到手机桌面").performClick();
    assertEquals("请长按桌面，在原子组件或应用挂件中添加", ShadowToast.getTextOfLatestToast());
    // While a withdrawal id is pending, re-pairing leaves the token in place. Once the id is
    // removed, re-pairing clears the token and the cache and shows the code entry again.
    new Store(context).edit(s -> s.put("withdrawPending", "r1").put("cache", new org.json.JSONObject()));
    find(root(activity), "重新配对").performClick();
    assertFalse(new Store(context).token().isEmpty());
    new Store(context).edit(s -> s.remove("withdrawPending"));
    find(root(activity), "重新配对").performClick();
    assertTrue(new Store(context).token().isEmpty());
    assertFalse(new Store(context).read().has("cache"));
    assertTrue(texts(root(activity)).contains("输入一次性配对码"));
  }

  @Test public void launcherEntryForwardsToTheDashboard() {
    // The package's launch intent opens ConfigActivity, which starts MainActivity and finishes
    // itself.
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, launcher).setup().get();
    assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}
