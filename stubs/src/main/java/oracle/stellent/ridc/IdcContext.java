/*
 * Stand-in for the content server client library's context: the user a call is made as.
 */
package oracle.stellent.ridc;

public class IdcContext {

    private final String user;

    public IdcContext(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
