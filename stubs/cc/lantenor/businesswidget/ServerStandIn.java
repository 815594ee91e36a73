/*
 * Stand-in for the shop's statistics server: a small HTTPS server on 127.0.0.1 with a self-signed
 * certificate for localhost (made once by the JDK's keytool), working on stubs/server-data.json.
 * It pairs one-time codes, issues tokens, computes the day's figures from the orders, visits and
 * downloads in that file, runs collections that finish a few seconds after they are asked for, and
 * keeps a wallet whose whole balance can be previewed, submitted and looked up again.
 * start() runs it once per process, resets its state from the file, points Api's
 * businesswidget.server setting at it and makes HTTPS trust its certificate.
 */
package cc.lantenor.businesswidget;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStandIn {
  static final String[] KEYS = {"profit", "firstProfit", "renewalProfit", "visitors", "firstPayments", "renewalPayments"};
  /** How long a collection runs, and how soon after one finishes another is refused with 429. */
  static long collectMillis = 2000, cooldownMillis = 30_000;
  private static ServerStandIn running;
  private static final char[] PASSWORD = "standin".toCharArray();
  private final SecureRandom random = new SecureRandom();
  JSONObject data;
  final Set<String> codes = new HashSet<>(), tokens = new HashSet<>();
  JSONObject snapshot;
  long collectingUntil, finishedAt;
  BigDecimal processing;
  JSONArray records;
  final Map<String, String> previews = new HashMap<>();
  final Map<String, JSONObject> outcomes = new HashMap<>();

  public static synchronized ServerStandIn start() throws Exception {
    if (running == null) {
      File store = new File(System.getProperty("java.io.tmpdir"), "businesswidget-standin.p12");
      if (!store.exists()) {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
            "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
      }
      KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
      try (FileInputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD); }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
      keyManagers.init(keys, PASSWORD);
      TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
      trust.init(keys);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      ServerStandIn standIn = new ServerStandIn();
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(context));
      server.createContext("/", standIn::handle);
      server.start();
      System.setProperty("businesswidget.server", "https://localhost:" + server.getAddress().getPort());
      running = standIn;
    }
    running.reset();
    return running;
  }

  synchronized void reset() throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8));
    codes.clear();
    for (int i = 0; i < data.getJSONArray("codes").length(); i++) codes.add(data.getJSONArray("codes").getString(i));
    tokens.clear(); previews.clear(); outcomes.clear();
    JSONObject wallet = data.getJSONObject("wallet");
    processing = new BigDecimal(wallet.getString("processing"));
    records = wallet.getJSONArray("records");
    // The last collection finished long ago, so the first refresh starts a new one.
    snapshot = collect(Instant.now().minusSeconds(120).toString());
    collectingUntil = 0;
    finishedAt = 0;
  }

  /** Today's figures from the orders, visits and downloads, with yesterday's close. */
  JSONObject collect(String attempt) throws Exception {
    BigDecimal first = BigDecimal.ZERO.setScale(2), renewal = BigDecimal.ZERO.setScale(2);
    int firstPayments = 0, renewalPayments = 0;
    JSONArray orders = data.getJSONArray("orders");
    for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.getJSONObject(i);
      BigDecimal profit = new BigDecimal(order.getString("profit"));
      if (order.getString("kind").equals("first")) { first = first.add(profit); firstPayments++; }
      else { renewal = renewal.add(profit); renewalPayments++; }
    }
    Set<String> visitors = new HashSet<>();
    for (int i = 0; i < data.getJSONArray("visits").length(); i++) visitors.add(data.getJSONArray("visits").getString(i));
    JSONObject downloads = data.getJSONObject("downloads");
    int android = downloads.getInt("android"), apple = downloads.getInt("apple");
    String now = Instant.now().toString();
    LocalDate yesterday = LocalDate.now(DataMath.BEIJING).minusDays(1);
    return new JSONObject().put("updatedAt", now).put("lastAttemptAt", attempt).put("busy", false).put("queued", false)
        .put("error", JSONObject.NULL)
        .put("values", new JSONObject().put("profit", first.add(renewal).toPlainString()).put("firstProfit", first.toPlainString())
            .put("renewalProfit", renewal.toPlainString()).put("visitors", String.valueOf(visitors.size()))
            .put("firstPayments", String.valueOf(firstPayments)).put("renewalPayments", String.valueOf(renewalPayments)))
        .put("yesterday", new JSONObject().put("date", yesterday.toString())
            .put("capturedAt", yesterday.atTime(23, 55).atZone(DataMath.BEIJING).toInstant().toString())
            .put("values", data.getJSONObject("yesterday")))
        .put("downloads", new JSONObject().put("total", String.valueOf(android + apple)).put("android", String.valueOf(android))
            .put("apple", String.valueOf(apple)))
        .put("downloadUpdatedAt", now);
  }

  /** The current snapshot, finishing a collection whose time is up. */
  JSONObject snapshot() throws Exception {
    if (collectingUntil != 0 && System.currentTimeMillis() >= collectingUntil) {
      // The data file is read again, so the figures are computed afresh.
      data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8));
      snapshot = collect(snapshot.getString("lastAttemptAt"));
      collectingUntil = 0;
      finishedAt = System.currentTimeMillis();
    }
    return new JSONObject(snapshot.toString());
  }

  JSONObject refresh() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject current = snapshot();
    if (collectingUntil != 0) return current.put("status", 429);
    if (now - finishedAt < cooldownMillis) {
      return current.put("status", 429).put("reusable", true).put("retryAfterSeconds", (cooldownMillis - (now - finishedAt) + 999) / 1000);
    }
    collectingUntil = now + collectMillis;
    snapshot.put("busy", true).put("lastAttemptAt", Instant.now().toString());
    return new JSONObject(snapshot.toString()).put("status", 202);
  }

  BigDecimal available() throws Exception {
    return new BigDecimal(data.getJSONObject("wallet").getString("current")).subtract(processing);
  }

  JSONObject wallet() throws Exception {
    JSONObject wallet = data.getJSONObject("wallet");
    boolean allowed = available().setScale(0, RoundingMode.DOWN).compareTo(new BigDecimal(wallet.getString("minimum"))) >= 0;
    return new JSONObject().put("available", available().toPlainString()).put("current", wallet.getString("current"))
        .put("processing", processing.toPlainString()).put("minimum", wallet.getString("minimum"))
        .put("destination", wallet.getString("destination")).put("allowed", allowed)
        .put("reason", allowed ? "" : "可提现余额低于最低提现金额").put("records", records);
  }

  JSONObject submit(JSONObject body) throws Exception {
    String requestId = body.getString("requestId");
    if (outcomes.containsKey(requestId)) return outcomes.get(requestId);
    JSONObject outcome = new JSONObject();
    String amount = previews.remove(body.optString("previewId"));
    if (!body.optBoolean("confirmed")) {
      outcome.put("status", "cancelled").put("message", "未确认，本次未提交");
    } else if (amount == null || new BigDecimal(amount).compareTo(available()) > 0) {
      outcome.put("status", "failed").put("message", "余额或确认已变化，请重新提现");
    } else {
      int id = records.length() == 0 ? 1 : records.getJSONObject(0).getInt("id") + 1;
      processing = processing.add(new BigDecimal(amount));
      JSONArray updated = new JSONArray().put(new JSONObject().put("id", id).put("money", amount + ".00").put("status", 0)
          .put("addTime", ZonedDateTime.now(DataMath.BEIJING).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
      for (int i = 0; i < records.length(); i++) updated.put(records.get(i));
      records = updated;
      outcome.put("status", "submitted").put("message", "提现申请已提交，等待审核").put("recordId", String.valueOf(id));
    }
    outcomes.put(requestId, outcome);
    return outcome;
  }

  JSONObject answer(String method, String path, String authorization, String text) throws Exception {
    JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
    if (path.equals("/api/v1/pair") && method.equals("POST")) {
      if (!codes.remove(body.optString("code"))) return new JSONObject().put("status", 400).put("error", "配对码无效或已使用，请重新获取配对码");
      byte[] raw = new byte[32];
      random.nextBytes(raw);
      String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
      tokens.add(token);
      return new JSONObject().put("token", token);
    }
    if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
      return new JSONObject().put("status", 401).put("error", "未授权");
    }
    switch (method + " " + path) {
      case "GET /api/v1/snapshot": return snapshot();
      case "POST /api/v1/refresh": return refresh();
      case "GET /api/v1/notice": return new JSONObject().put("line", data.getString("notice"));
      case "GET /api/v1/backend-link": return new JSONObject().put("url", data.getString("backendUrl"));
      case "GET /api/v1/wallet/info": case "POST /api/v1/wallet/info": return wallet();
      case "POST /api/v1/wallet/preview": {
        String amount = available().setScale(0, RoundingMode.DOWN).toPlainString();
        if (!wallet().getBoolean("allowed")) return new JSONObject().put("status", 400).put("error", "可提现余额低于最低提现金额");
        String previewId = UUID.randomUUID().toString();
        previews.put(previewId, amount);
        return new JSONObject().put("amount", amount).put("destination", data.getJSONObject("wallet").getString("destination")).put("previewId", previewId);
      }
      case "POST /api/v1/wallet/submit": return submit(body);
      case "POST /api/v1/wallet/result": {
        JSONObject outcome = outcomes.get(body.optString("requestId"));
        return outcome != null ? outcome : new JSONObject().put("status", "cancelled").put("message", "没有收到这笔提交，余额未变动");
      }
      default: return new JSONObject().put("status", 404).put("error", "没有这个接口");
    }
  }

  void handle(HttpExchange exchange) {
    try (exchange) {
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject reply;
      synchronized (this) {
        reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"), text);
      }
      int status = (Integer) (reply.has("status") && !(reply.opt("status") instanceof String) ? reply.remove("status") : 200);
      byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
