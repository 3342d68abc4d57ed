package stubserver;

/**
 * The stand-in server's endpoints for one group of jobs (see register).
 */
final class MerchantApi {

    private MerchantApi() {
    }

    static void register(final StubServer s) {
    }
}
