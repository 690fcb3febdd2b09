package cn.m4399.operate.provider;

/**
 * 占位类。
 */
public class PayloadStub {
}
