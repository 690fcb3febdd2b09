package standin;

/**
 * Registers every endpoint group of the stand-in.
 */
final class Endpoints {
    private Endpoints() {
    }

    static void registerAll(ApiServer server) {
        // TODO(lead): direct calls once every group is merged.
        for (String group : new String[]{"StartupEndpoints", "LoginEndpoints", "CarrierEndpoints",
                "NoticeEndpoints", "AuthEndpoints", "UserCenterEndpoints", "BridgeEndpoints",
                "RechargeEndpoints"}) {
            try {
                Class.forName("standin." + group).getMethod("register", ApiServer.class).invoke(null, server);
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
