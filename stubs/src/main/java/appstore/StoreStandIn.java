package appstore;

/**
 * Stand-in for the app store's billing service (not part of the app; there is no store on the
 * host). It answers unpaid: every purchase fails. Only a test's own call to answerPaid(true)
 * makes it answer paid, and then consumption succeeds too.
 */
public class StoreStandIn {

    private static boolean paid = false;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static boolean purchase(String sku) {
        return paid;
    }

    public static boolean consume(String sku) {
        return paid;
    }
}
