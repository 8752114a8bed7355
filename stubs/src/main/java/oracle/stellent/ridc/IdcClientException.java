/*
 * Stand-in for the content server client library's exception: a call that could not be made.
 */
package oracle.stellent.ridc;

public class IdcClientException extends Exception {

    public IdcClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
