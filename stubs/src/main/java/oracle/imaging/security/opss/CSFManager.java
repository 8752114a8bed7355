/*
 * Stand-in for the platform credential store: the credentials of csf-credentials.properties
 * (<key>.user and <key>.password).
 */
package oracle.imaging.security.opss;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.security.jps.service.credstore.PasswordCredential;

public class CSFManager {

    public static final String DATA_FILE = "csf-credentials.properties";

    /** The credential stored under the key, or null. */
    public static PasswordCredential getCSFCredential(String key) {
        Properties credentials = new Properties();
        try {
            InputStream in = CSFManager.class.getClassLoader().getResourceAsStream(DATA_FILE);
            try {
                credentials.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
        String user = credentials.getProperty(key + ".user");
        return user == null ? null : new PasswordCredential(user, credentials.getProperty(key + ".password", "").toCharArray());
    }
}
