// Stand-in for the app-store billing service, which can't be had here. No store answers on this
// machine, so a purchase is never completed: purchase() answers unpaid unless a test's own call to
// setPaidForTest has set otherwise.
package billing;

public class Billing {

    private static boolean paid;

    /** Asks the store to buy the product; true only when the payment went through. */
    public static boolean purchase(String product) {
        return paid;
    }

    /** For tests only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
