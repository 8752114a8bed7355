/*
 * Stand-in for the content server client library's client: posts a binder's fields over HTTP to
 * the connection URL, as the context's user (header X-IdcUser), and reads the answer back.
 */
package oracle.stellent.ridc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

public class IdcClient {

    private final URL url;

    IdcClient(URL url) {
        this.url = url;
    }

    public DataBinder createBinder() {
        return new DataBinder();
    }

    public ServiceResponse sendRequest(IdcContext context, DataBinder binder) throws IdcClientException {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("X-IdcUser", context.getUser());
            OutputStream out = connection.getOutputStream();
            out.write(binder.toForm().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new ServiceResponse(body.toString("UTF-8"));
        } catch (IOException e) {
            // This stub raises IdcClientException only when the connection fails and never checks
            // the answer's status fields, unlike the real library, which throws ServiceException
            // when the service reports an error.
            throw new IdcClientException("Cannot reach " + url + ": " + e, e);
        }
    }
}
