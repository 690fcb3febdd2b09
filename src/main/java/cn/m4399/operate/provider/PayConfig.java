/*
 * Holds the payment notify URL in a public static field that is not final, so any code can
 * reassign it.
 */
package cn.m4399.operate.provider;

public class PayConfig {
    // 支付回调地址
    public static String payNotifyUrl = "https://pay.my.operator.example/sdk_pay_notify.php";
}
