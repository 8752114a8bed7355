package oracle.imaging.axf.data.version2;

import java.util.HashMap;
import java.util.UUID;

/**
 * A set of parameters attached to a conversation under a new unique id, which the client gets back
 * as the pid.
 */
public class ParameterSet {

    private final String parametersetId = UUID.randomUUID().toString();
    private final String conversationId;
    private HashMap<String, String> parameters = new HashMap<String, String>();

    public ParameterSet(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getParametersetId() {
        return parametersetId;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }
}
