/*
 * Holds an amount record whose value starts at -1; reset replaces it.
 */
package cn.m4399.operate.recharge;

class AmountHolder {
    static class Amount {
        double value = -1;
    }

    private Amount amount = new Amount();

    void reset() {
        amount = new Amount();
    }
}
