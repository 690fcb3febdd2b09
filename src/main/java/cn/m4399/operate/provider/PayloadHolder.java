/*
 * Package-visible slot that SdkContext.getPayload reads the PayloadStub from.
 */
package cn.m4399.operate.provider;

public class PayloadHolder {
    PayloadStub payload;
}
