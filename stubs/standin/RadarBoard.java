/*
 * Stand-in for the net radar server's side of the exchange.
 */
package standin;

public final class RadarBoard {

    /** Takes one request's query string, answers with the reply body. */
    public static String exchange(String query) {
        return "";
    }
}
