/*
 * Keeps conversations by id in this process's memory only; terminateConversation drops one for
 * good.
 */
package oracle.imaging.axf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.imaging.axf.data.version2.AxfConversation;

/**
 * Holds the conversations of this process in memory, by id.
 */
public class AxfSessionManager {

    /**
     * ConcurrentHashMap rejects null keys and values, so a null id or conversation makes these
     * calls throw.
     */
    private final Map<String, AxfConversation> conversations = new ConcurrentHashMap<String, AxfConversation>();

    public AxfConversation getConversation(String cid) {
        return conversations.get(cid);
    }

    public void setConversation(String cid, AxfConversation convo) {
        conversations.put(cid, convo);
    }

    public void terminateConversation(String cid) {
        conversations.remove(cid);
    }
}
