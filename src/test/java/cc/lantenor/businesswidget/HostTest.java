/*
 * Gives the Robolectric tests shared setup, pairing and view-tree search. Each subclass test
 * begins with a new ServerStandIn and the application context in context. After that, pair() can
 * store a token. await() lets background work post its results to the main looper. texts, find,
 * button and first walk the view tree depth-first from any root, including dialog windows.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Registers the keystore stand-in and starts the server stand-in afresh, as the start does. */
public abstract class HostTest {
  Context context;
  ServerStandIn server;

  /**
   * The keystore is installed before any test creates a Store.
   */
  @Before public void host() throws Exception {
    KeyStoreStandIn.install();
    server = ServerStandIn.start();
    context = RuntimeEnvironment.getApplication();
  }

  /** Pairs with the stand-in's first code and keeps the token in Store. */
  String pair() throws Exception {
    String token = Api.request("/api/v1/pair", null, new JSONObject().put("code", "ABCDEFGHJKLMNPQRSTUV")).data.getString("token");
    // Only the token key is written; nothing is fetched, so screens begin with whatever the cache
    // already holds.
    new Store(context).edit(s -> s.put("token", token));
    return token;
  }

  /** Runs the main looper until the condition holds, while background threads finish. */
  static void await(BooleanSupplier condition) throws Exception {
    // The loop runs at most 300 rounds of a main-looper idle plus a 50 ms sleep, about 15 seconds.
    // Idling runs callbacks that background threads have posted to the main thread.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // A final idle runs callbacks posted just as the loop ended, before the last check fails with
    // timed out.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  static List<String> texts(View view) {
    List<String> found = new ArrayList<>();
    if (view instanceof TextView) found.add(((TextView) view).getText().toString());
    // Depth-first, with a view's own text listed before its children's. Buttons, EditTexts and
    // Switches are included because they extend TextView.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return found;
  }

  static TextView find(View root, String text) {
    // Returns the first exact match in depth-first order, or null when nothing matches.
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      TextView found = find(((ViewGroup) root).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  static android.widget.Button button(View root, String label) {
    // Matches only Buttons, so a plain TextView showing the same label is skipped.
    if (root instanceof android.widget.Button && ((android.widget.Button) root).getText().toString().equals(label)) return (android.widget.Button) root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      android.widget.Button found = button(((ViewGroup) root).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  static <T extends View> T first(View root, Class<T> type) {
    // The root itself counts when it is of the requested type.
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      T found = first(((ViewGroup) root).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }
}
