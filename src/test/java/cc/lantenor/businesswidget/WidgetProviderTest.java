/*
 * Checks under Robolectric that a newly placed widget shows figures from stored data. setUp
 * registers the in-memory AndroidKeyStore provider and takes the shadow widget manager. The test
 * then saves a token and the dark-text option, stores two snapshots a minute apart, places a
 * widget, and reads back its texts and colours.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import java.time.Instant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
  Context context;
  ShadowAppWidgetManager widgets;

  @Before public void setUp() {
    // Runs before any Store is built, because Robolectric supplies no AndroidKeyStore. install()
    // skips registration when a provider of that name is already present, so calling it before
    // each test adds nothing twice.
    KeyStoreStandIn.install();
    context = RuntimeEnvironment.getApplication();
    widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
  }

  @Test public void placedWidgetShowsTodaysFiguresAndGrowth() throws Exception {
    Store store = new Store(context);
    store.edit(s -> s.put("token", "t").put("darkText", true));
    // The first snapshot is dated a minute back so that the second is the latest. Growth is taken
    // between the two: visitors 9 − 7 gives "+2人", and first payments 3 − 1 gives "首充+2笔". The
    // latest profit "120" is expected with two decimals, "￥120.00".
    String earlier = Instant.now().minusSeconds(60).toString();
    store.snapshot(new JSONObject().put("updatedAt", earlier).put("values", new JSONObject().put("profit", "100.50").put("visitors", "7").put("firstPayments", "1")));
    store.snapshot(new JSONObject().put("updatedAt", Instant.now().toString()).put("values", new JSONObject().put("profit", "120").put("visitors", "9").put("firstPayments", "3")));
    // createWidget runs the provider's update for the new id, so the returned view already holds
    // the bound texts and colours.
    int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
    View view = widgets.getViewFor(id);
    assertEquals("￥120.00", ((TextView) view.findViewById(R.id.profit)).getText().toString());
    assertEquals("9", ((TextView) view.findViewById(R.id.visitors)).getText().toString());
    assertEquals("📈 +2人", ((TextView) view.findViewById(R.id.visitorsGrowth)).getText().toString());
    assertEquals("首充+2笔 · 续费待对比", ((TextView) view.findViewById(R.id.profitSource)).getText().toString());
    // The expected colours follow from darkText having been stored as true above.
    assertEquals(0xFF182338, ((TextView) view.findViewById(R.id.title)).getCurrentTextColor());
    assertEquals(0xFFDF2635, ((TextView) view.findViewById(R.id.profit)).getCurrentTextColor());
  }
}
