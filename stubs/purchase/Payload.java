// Stand-in for Google Play Billing's consume parameters (purchase.Payload in the shrunk library): the purchase token.
package purchase;

public final class Payload {
    public String token;
}
