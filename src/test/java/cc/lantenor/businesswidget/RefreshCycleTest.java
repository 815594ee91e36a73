/*
 * Drives RefreshCycle.run with a scripted Remote, a Local that records what it gets and a clock
 * that only pause() moves, without Android. Each read takes the next scripted item, and the last
 * item repeats. An IOException item is thrown instead of returned. Each pause adds 2200 ms, so a
 * timeout depends on the number of polls, not real time. The submission field sets what request()
 * hands back, and each test replaces it before run().
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

/** Snapshots are {stamp, attempt, state} with state done, busy or failed; reads come from a script. */
public class RefreshCycleTest {
  final Deque<Object> reads = new ArrayDeque<>();
  RefreshCycle.Submission<String[]> submission = new RefreshCycle.Submission<>(null, false, 0);
  final List<String[]> saved = new ArrayList<>();
  final List<String> messages = new ArrayList<>();
  long clock;

  void run() throws Exception {
    RefreshCycle.run(new RefreshCycle.Remote<String[]>() {
      public String[] read() throws Exception {
        // poll while more than one item remains, else peek, so the last read repeats and a timeout
        // test needs only one scripted item.
        Object next = reads.size() > 1 ? reads.poll() : reads.peek();
        if (next instanceof IOException) throw (IOException) next;
        return (String[]) next;
      }
      public RefreshCycle.Submission<String[]> request() { return submission; }
      public String stamp(String[] value) { return value[0]; }
      public String attempt(String[] value) { return value[1]; }
      // Here finished is exactly the opposite of running, and failed is a separate check on the
      // same state.
      public boolean finished(String[] value) { return !value[2].equals("busy"); }
      public boolean running(String[] value) { return value[2].equals("busy"); }
      public boolean failed(String[] value) { return value[2].equals("failed"); }
    }, new RefreshCycle.Local<String[]>() {
      public void save(String[] value) { saved.add(value); }
      public void message(String value) { messages.add(value); }
    }, new RefreshCycle.Wait() {
      public long now() { return clock; }
      public void pause() { clock += 2200; }
    });
  }

  @Test public void cachedAnswerIsSavedWithoutPolling() throws Exception {
    String[] cached = {"s1", "a1", "done"};
    reads.add(new String[]{"s0", "a0", "done"});
    submission = new RefreshCycle.Submission<>(cached, true, 30_000);
    run();
    // With the flag set, the submitted value is saved as it is and no pause happens, so the clock
    // stays at 0.
    assertEquals(Arrays.asList(new Object[]{cached}), new ArrayList<Object>(saved));
    assertEquals(0, clock);
  }

  @Test public void newStampEndsTheRoundAfterAFirstReadIsRetried() throws Exception {
    String[] fresh = {"s1", "a1", "done"};
    // The first read throws and must be retried. The expected outcome is that the first read with
    // a stamp other than s0 is saved. The two progress messages appear in order before it.
    reads.addAll(List.of(new IOException(), new String[]{"s0", "a0", "done"}, new String[]{"s0", "a1", "busy"}, fresh));
    run();
    assertSame(fresh, saved.get(0));
    assertEquals(List.of("正在连接…", "正在采集经营数据…"), messages);
  }

  @Test public void failureOfThisRoundIsSavedButAnOlderOneTimesOut() throws Exception {
    String[] failed = {"s0", "a1", "failed"};
    // A failed state carrying this round's attempt a1 is saved as soon as it is read.
    reads.addAll(List.of(new String[]{"s0", "a0", "done"}, new String[]{"s0", "a1", "busy"}, failed));
    run();
    assertSame(failed, saved.get(0));

    String[] old = {"s0", "a0", "failed"};
    reads.clear();
    saved.clear();
    // The only read repeats a failure from an older attempt, so the cycle keeps polling until the
    // wait runs out. It then saves that read and posts the timeout message.
    reads.add(old);
    run();
    assertSame(old, saved.get(0));
    assertEquals("等待采集超时，请稍后刷新", messages.get(messages.size() - 1));
  }
}
