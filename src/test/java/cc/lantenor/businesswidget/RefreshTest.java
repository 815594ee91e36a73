/*
 * Robolectric tests of the refresh path from widget to Store. A refresh broadcast to
 * WidgetProvider schedules jobs. RefreshJob fetches the snapshot, stores the figures and
 * downloads, and redraws the widget. A second refresh that the server answers with 429 keeps the
 * cached stamp and leaves no message. Disabling the last widget cancels the pending jobs, and a
 * refused token leaves the re-pair message.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends HostTest {
  @Test public void widgetTapRunsTheJobAndDisablingTheLastWidgetCancelsIt() throws Exception {
    pair();
    ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
    int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // Clearing first makes the count of two pending jobs come from the broadcast alone.
    scheduler.cancelAll();
    context.sendBroadcast(new Intent(WidgetProvider.REFRESH).setClass(context, WidgetProvider.class));
    await(() -> scheduler.getAllPendingJobs().size() == 2);
    // The job is finished only after the widgets are redrawn; busy() clears before that.
    RefreshJob job = Robolectric.setupService(RefreshJob.class);
    // onStartJob gets null parameters here. The work finishes off the main thread, so the test
    // waits for the job to report it has finished.
    job.onStartJob(null);
    await(() -> Shadows.shadowOf(job).getIsJobFinished());
    JSONObject cache = new Store(context).read().getJSONObject("cache");
    assertEquals("301.70", cache.getJSONObject("values").getString("profit"));
    assertEquals("23", cache.getJSONObject("downloads").getString("total"));
    assertEquals("￥301.70", ((TextView) widgets.getViewFor(id).findViewById(R.id.profit)).getText().toString());
    assertTrue(server.snapshot.getString("updatedAt").equals(cache.getString("updatedAt")));

    // Asked again at once, the server hands back its last snapshot with 429, which is kept as it is.
    String stamp = cache.getString("updatedAt");
    // join() blocks until this run ends, so Store can be read straight afterwards.
    RefreshRunner.start(context, null).join();
    assertEquals(stamp, new Store(context).read().getJSONObject("cache").getString("updatedAt"));
    assertEquals("", new Store(context).read().getString("message"));

    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, WidgetProvider.class));
    // The disable broadcast is handled asynchronously, so the test waits for the scheduler to
    // empty.
    await(() -> scheduler.getAllPendingJobs().isEmpty());
  }

  @Test public void refusedTokenAsksToRePair() throws Exception {
    new Store(context).edit(s -> s.put("token", "x".repeat(43)));
    RefreshRunner.start(context, null).join();
    assertEquals("连接失效，请重新配对", new Store(context).read().getString("message"));
  }
}
