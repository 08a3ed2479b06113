/**
 * Stand-in for the operator's billing service, which would charge a purchase to the player's phone
 * bill. There is no operator here, so every charge answers unpaid. Only test code sets paid.
 */
public final class Billing {
    static boolean paid;

    static boolean charge(int entry) {
        return paid;
    }
}
