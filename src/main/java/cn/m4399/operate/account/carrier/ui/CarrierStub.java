/*
 * Package-private class with no fields and an empty constructor.
 */
package cn.m4399.operate.account.carrier.ui;

class CarrierStub {
    CarrierStub() {}
}
