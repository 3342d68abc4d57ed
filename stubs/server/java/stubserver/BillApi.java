package stubserver;

/**
 * The stand-in server's endpoints for one group of jobs (see register).
 */
final class BillApi {

    private BillApi() {
    }

    static void register(final StubServer s) {
    }
}
