/*
 * Checks a typed amount of at most two decimals, truncates it to whole units and requires it to be
 * positive and within `available`.
 */
package cc.lantenor.businesswidget;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class WithdrawalAmount {
  static String normalize(String value, String available) {
    if (value == null || !value.matches("\\d{1,15}(?:\\.\\d{1,2})?"))
      throw new IllegalArgumentException("请输入正确的提现金额");
    // For example, "12.99" becomes 12, while "0.50" becomes 0 and is rejected. An unparsable
    // `available` asks for a refresh.
    BigDecimal amount = new BigDecimal(value).setScale(0, RoundingMode.DOWN);
    if (amount.signum() <= 0) throw new IllegalArgumentException("提现金额取整后需大于0");
    try {
      if (available == null || amount.compareTo(new BigDecimal(available)) > 0)
        throw new IllegalArgumentException("提现金额超过可提现余额");
    } catch (NumberFormatException ignored) {
      throw new IllegalArgumentException("请先刷新可提现余额");
    }
    return amount.toPlainString();
  }
}
