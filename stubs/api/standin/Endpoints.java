/*
 * Part of the API stand-in (not the real server): registers its endpoint groups.
 */
package standin;

/**
 * Registers every endpoint group of the stand-in.
 */
final class Endpoints {
    private Endpoints() {
    }

    static void registerAll(ApiServer server) {
        StartupEndpoints.register(server);
        LoginEndpoints.register(server);
        CarrierEndpoints.register(server);
        NoticeEndpoints.register(server);
        AuthEndpoints.register(server);
        UserCenterEndpoints.register(server);
        BridgeEndpoints.register(server);
        RechargeEndpoints.register(server);
    }
}
