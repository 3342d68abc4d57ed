package stubserver;

/**
 * The stand-in server's endpoints for one group of jobs (see register).
 */
final class HomeApi {

    private HomeApi() {
    }

    static void register(final StubServer s) {
    }
}
