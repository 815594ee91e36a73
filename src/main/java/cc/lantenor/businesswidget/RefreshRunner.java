/*
 * Starts at most one background refresh at a time, binding RefreshCycle to the HTTP API, the
 * encrypted Store and a 2.2 s sleep. Status messages go through Store and redraw every widget. The
 * thread's outcome becomes a final message, and the busy flag is cleared and widgets redrawn
 * before the optional callback runs.
 */
package cc.lantenor.businesswidget;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class RefreshRunner {
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    static boolean busy() {
        return RUNNING.get();
    }

    static Thread start(Context context, Runnable afterRefresh) {
        // The process-wide flag lets only one caller launch a thread; the others get null and must
        // handle it.
        if (!RUNNING.compareAndSet(false, true)) return null;
        // The thread holds only the application context, not the caller's.
        Context app = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            Store store = new Store(app);
            try {
                String token = store.token();
                // Without a stored token nothing is fetched, but the finally block still clears
                // the flag and runs the callback.
                if (!token.isEmpty()) {
                    RefreshCycle.run(new RefreshCycle.Remote<JSONObject>() {
                        public JSONObject read() throws Exception {
                            return Api.request("/api/v1/snapshot", token, null).data;
                        }

                        public RefreshCycle.Submission<JSONObject> request() throws Exception {
                            Api.Response response = Api.request("/api/v1/refresh", token, new JSONObject());
                            JSONObject data = response.data;
                            // A 429 that is not busy means the server declined a new collection; a
                            // busy 429 or any other status is treated as accepted with no delay.
                            if (response.status == 429 && !data.optBoolean("busy", false)) {
                                boolean cached = data.optBoolean("reusable", false) &&
                                        stamp(data) != null && !failed(data);
                                // The retry delay is clamped to 1–30 s and defaults to 30: 45
                                // gives 30000 ms, and 0 gives 1000 ms.
                                long retry = Math.max(1, Math.min(30, data.optInt("retryAfterSeconds", 30))) * 1000L;
                                return new RefreshCycle.Submission<>(data, cached, retry);
                            }
                            return new RefreshCycle.Submission<>(data, false, 0);
                        }

                        public String stamp(JSONObject value) {
                            return Store.text(value, "updatedAt");
                        }

                        public String attempt(JSONObject value) {
                            return Store.text(value, "lastAttemptAt");
                        }

                        public boolean finished(JSONObject value) {
                            return !value.optBoolean("busy", false);
                        }

                        public boolean running(JSONObject value) {
                            // Busy but queued counts as not yet running.
                            return !finished(value) && !value.optBoolean("queued", false);
                        }

                        public boolean failed(JSONObject value) {
                            // isNull is true both for a missing key and for JSON null.
                            return !value.isNull("error");
                        }
                    }, new RefreshCycle.Local<JSONObject>() {
                        public void save(JSONObject value) {
                            store.snapshot(value);
                        }

                        public void message(String value) {
                            store.message(value);
                            WidgetProvider.updateAll(app);
                        }
                    }, new RefreshCycle.Wait() {
                        public long now() {
                            return SystemClock.elapsedRealtime();
                        }

                        public void pause() throws Exception {
                            Thread.sleep(2200);
                        }
                    });
                }
            } catch (InterruptedException e) {
                store.message("更新已暂停，点击重试");
                // Re-sets the interrupt status that catching the exception cleared.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                try {
                    // An error message containing 配对 gets the re-pair prompt; a failure to save
                    // this message is ignored.
                    store.message(e.getMessage() != null && e.getMessage().contains("配对") ? "连接失效，请重新配对" : "更新失败，点击重试");
                } catch (Exception ignored) {
                }
            } finally {
                // Cleared before the widget update, so busy() already reports false when the
                // widgets redraw.
                RUNNING.set(false);
                WidgetProvider.updateAll(app);
                if (afterRefresh != null) afterRefresh.run();
            }
        }, "business-refresh");
        thread.start();
        return thread;
    }
}
