package standin;

/**
 * Registers every endpoint group of the stand-in.
 */
final class Endpoints {
    private Endpoints() {
    }

    static void registerAll(ApiServer server) {
    }
}
