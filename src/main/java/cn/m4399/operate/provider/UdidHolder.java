/*
 * Hands out its udid field, turning a null value into an empty string.
 */
package cn.m4399.operate.provider;

class UdidHolder {

    private String udid;

    public String getUdid() {
        return udid == null ? "" : udid;
    }
}
