/*
 * Checks how Api.request reports the statuses that ServerStandIn returns. An error status becomes
 * an exception whose message is a user-facing line. The 202 and 429 answers from refresh come back
 * as a Response with their status and body. error() returns the thrown message and fails the test
 * when nothing is thrown.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest {
  static String error(String path, String token, JSONObject body) {
    try {
      Api.request(path, token, body);
    } catch (Exception e) {
      return e.getMessage();
    }
    // fail throws, so the return null after it only satisfies the compiler.
    fail("no error");
    return null;
  }

  @Test public void statusesBecomeMessagesExcept429() throws Exception {
    ServerStandIn.start();
    // A 43-character token the server never issued is refused with the re-pair message.
    assertEquals("连接已失效，请打开应用重新配对", error("/api/v1/snapshot", "x".repeat(43), null));
    assertTrue(error("/api/v1/pair", null, new JSONObject().put("code", "AAAAAAAAAAAAAAAAAAAA")).contains("配对"));
    String token = Api.request("/api/v1/pair", null, new JSONObject().put("code", "ABCDEFGHJKLMNPQRSTUV")).data.getString("token");
    assertEquals("没有这个接口", error("/api/v1/missing", token, null));
    assertEquals(202, Api.request("/api/v1/refresh", token, new JSONObject()).status);
    // An immediate second refresh is not thrown: it returns 429 with busy set in its body.
    Api.Response busy = Api.request("/api/v1/refresh", token, new JSONObject());
    assertEquals(429, busy.status);
    assertTrue(busy.data.getBoolean("busy"));
  }
}
