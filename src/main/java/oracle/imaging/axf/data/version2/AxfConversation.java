/*
 * Holds one user's conversation state: arbitrary items such as TASK_ID or TASK_CONTEXT, and
 * parameter sets keyed by their own ids. AxfSessionManager stores these by conversation id.
 */
package oracle.imaging.axf.data.version2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One user's conversation: its items and the parameter sets attached to it, by id.
 */
public class AxfConversation {

    private final String conversationId;
    private final String username;
    private final Map<String, Object> items = new HashMap<String, Object>();
    /**
     * Insertion order lets CommandUtil.getTaskId take the last-added set that holds TASK_ID.
     */
    private final Map<String, ParameterSet> parameterSets = new LinkedHashMap<String, ParameterSet>();

    public AxfConversation(String conversationId, String username) {
        this.conversationId = conversationId;
        this.username = username;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getUsername() {
        return username;
    }

    public Object getConversationItem(String key) {
        return items.get(key);
    }

    public void setConversationItem(String key, Object value) {
        items.put(key, value);
    }

    public void removeConversationItem(String key) {
        items.remove(key);
    }

    public Map<String, ParameterSet> getParameterSets() {
        return parameterSets;
    }

    /**
     * Keyed by the set's own id, so adding the same set again replaces it and keeps its old
     * position.
     */
    public void setParameterSet(ParameterSet parameterSet) {
        parameterSets.put(parameterSet.getParametersetId(), parameterSet);
    }
}
