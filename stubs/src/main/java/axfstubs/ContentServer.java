/*
 * Stand-in for the content server: answers the AF_GRANT_ACCESS service over HTTP on 127.0.0.1,
 * records each grant in memory and prints it. Start: java axfstubs.ContentServer <port>
 */
package axfstubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import oracle.stellent.ridc.model.DataBinder;

public class ContentServer implements HttpHandler {

    private static final String[] REQUIRED_FIELDS = { "dUserName", "dAFApplication", "dAFBusinessObjectType", "pk1_key",
                                                      "pk1_value" };

    private final HttpServer server;
    private final Map<String, Map<String, String>> grants = new ConcurrentHashMap<String, Map<String, String>>();

    private ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static ContentServer start(int port) throws IOException {
        return new ContentServer(port);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Content server stand-in listening on 127.0.0.1:" + args[0]);
    }

    /** The recorded grants by afGuid: the request's fields, and the caller under X-IdcUser. */
    public Map<String, Map<String, String>> getGrants() {
        return grants;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        DataBinder request = DataBinder.fromForm(body.toString("UTF-8"));
        DataBinder answer = new DataBinder();
        if (!"AF_GRANT_ACCESS".equals(request.getLocal("IdcService"))) {
            answer.putLocal("StatusMessage", "Unknown service " + request.getLocal("IdcService"));
        } else {
            for (String field : REQUIRED_FIELDS) {
                String value = request.getLocal(field);
                if ((value == null || value.length() == 0) && answer.getLocal("StatusMessage") == null) {
                    answer.putLocal("StatusMessage", "Required field " + field + " is missing");
                }
            }
        }
        if (answer.getLocal("StatusMessage") == null) {
            String afGuid = UUID.randomUUID().toString();
            request.putLocal("X-IdcUser", exchange.getRequestHeaders().getFirst("X-IdcUser"));
            grants.put(afGuid, request.getLocalData());
            answer.putLocal("afGuid", afGuid);
            System.out.println("AF_GRANT_ACCESS granted " + afGuid + ": " + request.getLocalData());
        }
        byte[] reply = answer.toForm().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
