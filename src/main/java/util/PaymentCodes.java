package util;

/**
 * Customer payment codes: a WeChat Pay auth code is 18 digits starting with 10 to 15; an Alipay
 * auth code is 16 to 24 digits starting with 25 to 30.
 */
public final class PaymentCodes {
    public static boolean isValidAuthCode(String code) {
        return code != null && code.matches("1[0-5]\\d{16}|(2[5-9]|30)\\d{14,22}");
    }
}
