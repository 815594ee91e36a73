/*
 * Drives one refresh round within a two-minute budget. It reads the current snapshot, requests a
 * new collection when none is running, then polls after each pause until a finished snapshot shows
 * a new stamp or a failure of this round. Remote interprets snapshots, Local saves them and shows
 * status, and Wait supplies the clock and the pause.
 */
package cc.lantenor.businesswidget;

import java.io.IOException;
import java.util.Objects;

final class RefreshCycle<T> {
    static final long WAIT_MS = 120_000;

    interface Remote<T> {
        T read() throws Exception;
        Submission<T> request() throws Exception;
        String stamp(T value);
        String attempt(T value);
        boolean finished(T value);
        boolean running(T value);
        boolean failed(T value);
    }

    interface Local<T> {
        void save(T value);
        void message(String value);
    }

    interface Wait {
        long now();
        void pause() throws Exception;
    }

    static final class Submission<T> {
        final T snapshot;
        final boolean cached;
        final long retryAfterMs;

        Submission(T snapshot, boolean cached, long retryAfterMs) {
            this.snapshot = snapshot;
            this.cached = cached;
            this.retryAfterMs = retryAfterMs;
        }
    }

    static <T> void run(Remote<T> remote, Local<T> local, Wait wait) throws Exception {
        long deadline = wait.now() + WAIT_MS;
        String attempted = null;
        local.message("正在连接…");
        T initial = null;
        try {
            initial = remote.read();
        } catch (IOException first) {
            // A single I/O failure on the first read is retried once after a pause; a second
            // failure leaves initial null, and the round continues without a baseline.
            wait.pause();
            try {
                initial = remote.read();
            } catch (IOException ignored) {
            }
        }
        String stamp = initial == null ? null : remote.stamp(initial);
        String old = initial == null ? null : remote.attempt(initial);
        // A collection already under way counts as active, so the loop only polls and sends no
        // request.
        boolean active = initial != null && !remote.finished(initial);
        if (initial != null && remote.running(initial)) attempted = old;
        long nextRequest = 0;
        local.message("正在采集经营数据…");
        try {
            while (wait.now() < deadline) {
                if (!active && wait.now() >= nextRequest) {
                    try {
                        Submission<T> submitted = remote.request();
                        if (submitted.cached) {
                            local.save(submitted.snapshot);
                            return;
                        }
                        // A zero retry delay means the request was accepted; otherwise the next
                        // request waits retryAfterMs.
                        active = submitted.retryAfterMs == 0;
                        nextRequest = wait.now() + submitted.retryAfterMs;
                        if (submitted.snapshot != null && remote.running(submitted.snapshot)) {
                            attempted = remote.attempt(submitted.snapshot);
                            active = true;
                        }
                    } catch (IOException ignored) {
                        // A network failure on the request retries it 3 s later.
                        nextRequest = wait.now() + 3000;
                    }
                }
                wait.pause();
                if (wait.now() >= deadline) break;
                T next;
                try {
                    next = remote.read();
                } catch (IOException ignored) {
                    continue;
                }
                // Remembers the attempt stamp of the run seen in progress, so a later failure can
                // be matched to it.
                if (remote.running(next)) attempted = remote.attempt(next);
                if (!remote.finished(next)) {
                    active = true;
                    continue;
                }
                String latest = remote.stamp(next);
                String finishedAttempt = remote.attempt(next);
                // A failure counts only if it belongs to the attempt seen running, or, given a
                // baseline, to an attempt other than the one recorded at the start.
                boolean failed = remote.failed(next) && finishedAttempt != null &&
                        (finishedAttempt.equals(attempted) || (initial != null && !Objects.equals(old, finishedAttempt)));
                // Success needs a stamp different from the initial one and no error; otherwise
                // polling continues.
                if (failed || (latest != null && !latest.equals(stamp) && !remote.failed(next))) {
                    local.save(next);
                    return;
                }
            }
            if (initial != null) local.save(initial);
            local.message("等待采集超时，请稍后刷新");
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            if (initial != null) local.save(initial);
            throw e;
        }
    }
}
