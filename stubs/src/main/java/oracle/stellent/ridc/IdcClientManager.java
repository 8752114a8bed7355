/*
 * Stand-in for the content server client library's client manager: makes a client for an HTTP
 * connection URL.
 */
package oracle.stellent.ridc;

import java.net.MalformedURLException;
import java.net.URL;

public class IdcClientManager {

    public IdcClient createClient(String connectionUrl) throws IdcClientException {
        try {
            return new IdcClient(new URL(connectionUrl));
        } catch (MalformedURLException e) {
            throw new IdcClientException("Bad connection URL " + connectionUrl, e);
        }
    }
}
