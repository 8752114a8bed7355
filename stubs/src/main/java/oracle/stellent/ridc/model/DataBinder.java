/*
 * Stand-in for the content server client library's data binder: the local fields of a request or
 * an answer, carried over HTTP as a form (application/x-www-form-urlencoded).
 */
package oracle.stellent.ridc.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataBinder {

    private final Map<String, String> localData = new LinkedHashMap<String, String>();

    public void putLocal(String name, String value) {
        localData.put(name, value);
    }

    public String getLocal(String name) {
        return localData.get(name);
    }

    public Map<String, String> getLocalData() {
        return localData;
    }

    /** The fields as a form body. */
    public String toForm() {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : localData.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /** A binder holding the fields of a form body. */
    public static DataBinder fromForm(String form) {
        DataBinder binder = new DataBinder();
        try {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    binder.putLocal(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return binder;
    }
}
