/*
 * Parses and formats the numeric and time strings the widget shows. Amounts are handled as
 * BigDecimal and dates are judged in Beijing time. Every helper turns bad input into null, a
 * placeholder or false rather than throwing.
 */
package cc.lantenor.businesswidget;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class DataMath {

    static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");

    /**
     * Commas are removed first. Decimal mode allows a leading minus and at most two fraction
     * digits, while count mode allows only unsigned digits. So "1,234.5" parses, but "-3" in count
     * mode and "1.234" in decimal mode return null.
     */
    static BigDecimal numeric(String value, boolean decimal) {
        if (value == null) {
            return null;
        }
        try {
            String digits = value.replace(",", "");
            String pattern = decimal
                    ? "-?\\d+(?:\\.\\d{1,2})?" : "\\d+";
            if (!digits.matches(pattern)) {
                return null;
            }
            return new BigDecimal(digits);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String delta(String before, String after, boolean decimal) {
        BigDecimal start = numeric(before, decimal);
        BigDecimal end = numeric(after, decimal);
        if (start == null || end == null) {
            return null;
        }
        // Since parsed values have at most two fraction digits, setScale needs no rounding and
        // cannot throw. For example, delta("10.5", "12", true) gives "1.50".
        return end.subtract(start)
                .setScale(decimal ? 2 : 0)
                .toPlainString();
    }

    public static String positiveDelta(
            String before, String after, boolean decimal) {
        String changed = delta(before, after, decimal);
        // Returns null for a zero change, a negative change or unparsable input, so callers can
        // show only gains.
        return changed != null && new BigDecimal(changed).signum() > 0
                ? changed : null;
    }

    public static String money(String value) {
        BigDecimal amount = numeric(value, true);
        // Uses US symbols, so the output reads like "￥1,234.50" whatever the device locale;
        // invalid input shows a dash.
        return amount == null ? "—"
                : "￥" + new DecimalFormat(
                "#,##0.00", DecimalFormatSymbols.getInstance(Locale.US))
                .format(amount);
    }

    public static String count(String value) {
        BigDecimal amount = numeric(value, false);
        return amount == null ? "—"
                : new DecimalFormat(
                "#,##0", DecimalFormatSymbols.getInstance(Locale.US))
                .format(amount);
    }

    /**
     * Both instants are moved to the Beijing calendar date before comparing. Null or unparsable
     * input gives false.
     */
    public static boolean sameDay(String first, String second) {
        try {
            return Instant.parse(first).atZone(BEIJING).toLocalDate()
                    .equals(Instant.parse(second).atZone(BEIJING)
                            .toLocalDate());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isNewer(String candidate, String baseline) {
        try {
            Instant next = Instant.parse(candidate);
            // A null baseline means any parsable candidate counts as newer; an unparsable
            // candidate or baseline gives false.
            return baseline == null || next.isAfter(Instant.parse(baseline));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isYesterday(String businessDate, Instant now) {
        // Compares against the ISO form yyyy-MM-dd of yesterday's Beijing date, so businessDate
        // must use that exact format.
        return now.atZone(BEIJING).toLocalDate().minusDays(1)
                .toString().equals(businessDate);
    }

    public static String updated(String value) {
        try {
            // Shows month, day and time in Beijing time; a missing or invalid instant gives the
            // not-yet-updated text.
            return DateTimeFormatter.ofPattern("MM-dd HH:mm")
                    .withZone(BEIJING)
                    .format(Instant.parse(value));
        } catch (Exception ignored) {
            return "尚未更新";
        }
    }
}
