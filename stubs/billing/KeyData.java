// Stand-in for Google Play Billing's product details query parameters (billing.KeyData in the shrunk library); the
// stand-in client reads none of them.
package billing;

public final class KeyData {
}
