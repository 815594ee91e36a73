/*
 * Unit tests of DataMath's parsing and formatting that run on the plain JVM, with no Robolectric
 * runner. Amounts with more than two decimals, and negative counts, become a dash. Valid amounts
 * gain the yuan sign, grouping and two decimals. Days are judged in the BEIJING zone.
 */
package cc.lantenor.businesswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

public class DataMathTest {
  @Test public void parsesAmountsAndCounts() {
    assertEquals("￥1,234.50", DataMath.money("1,234.5"));
    assertEquals("—", DataMath.money("1.234"));
    assertEquals("—", DataMath.count("-3"));
    // delta is the new value minus the old one, with two decimals when the flag is set: 12 - 10.5
    // = 1.50. positiveDelta returns null unless the change is above zero, so both a drop and no
    // change give null.
    assertEquals("1.50", DataMath.delta("10.5", "12", true));
    assertEquals("-2", DataMath.delta("5", "3", false));
    assertNull(DataMath.positiveDelta("5", "3", false));
    assertNull(DataMath.positiveDelta("5", "5", false));
    assertNull(DataMath.delta(null, "3", false));
  }

  @Test public void judgesDaysInBeijingTime() {
    // 16:30 UTC is already the next day in Beijing.
    assertFalse(DataMath.sameDay("2026-12-24T15:59:00Z", "2026-12-24T16:01:00Z"));
    assertTrue(DataMath.sameDay("2026-12-24T16:01:00Z", "2026-12-25T10:00:00Z"));
    assertFalse(DataMath.sameDay(null, "2026-12-25T10:00:00Z"));
    // isNewer counts any parsable stamp as newer than null, but an unparsable one such as later is
    // never newer.
    assertTrue(DataMath.isNewer("2026-12-24T10:00:00Z", null));
    assertFalse(DataMath.isNewer("2026-12-24T10:00:00Z", "2026-12-24T10:00:00Z"));
    assertFalse(DataMath.isNewer("later", null));
    // 16:30 UTC on the 24th is 00:30 on the 25th in Beijing, so the 24th is already yesterday.
    assertTrue(DataMath.isYesterday("2026-12-24", Instant.parse("2026-12-24T16:30:00Z")));
    // updated() prints month-day and hour:minute in Beijing time, and a placeholder line when the
    // stamp is null.
    assertEquals("12-25 00:30", DataMath.updated("2026-12-24T16:30:00Z"));
    assertEquals("尚未更新", DataMath.updated(null));
  }
}
