/*
 * Immutable record of a carrier session's name, the carrier login SDK version and the carrier,
 * with public final fields.
 */
package cn.m4399.operate.account.carrier.ui;

/**
 * What a carrier session is: its name, the version of the carrier's login SDK and the carrier.
 */
public class SessionInfo {
    public final String name;
    public final String version;
    public final String carrier;

    public SessionInfo(String name, String version, String carrier) {
        this.name = name;
        this.version = version;
        this.carrier = carrier;
    }
}
