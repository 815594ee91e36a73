/*
 * The start: does the host's part. It registers the keystore stand-in, starts the server stand-in
 * (which points Api at itself and trusts its certificate), has Robolectric launch the manifest's
 * launcher entry, follows the activity that entry starts, and prints the texts of what the screen
 * shows. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package cc.lantenor.businesswidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void launch() throws Exception {
    KeyStoreStandIn.install();
    ServerStandIn.start();
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity activity = null;
    while (intent != null) {
      System.out.println("start: " + intent.getComponent().getClassName());
      activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
      intent = Shadows.shadowOf(activity).getNextStartedActivity();
    }
    print(activity.getWindow().getDecorView());
  }

  static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
