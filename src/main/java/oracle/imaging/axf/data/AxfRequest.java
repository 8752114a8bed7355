/*
 * Carries one client request: its target solution and command namespace, the conversation and user
 * it belongs to, and two string maps of parameters and user context.
 * CommandUtil.executeOtherCommand copies these fields into a new request for another command.
 */
package oracle.imaging.axf.data;

import java.util.HashMap;

/**
 * A request from the client: where it goes (solution and command namespace), whose it is and the
 * parameters it carries.
 */
public class AxfRequest {

    private String solutionNamespace;
    private String commandNamespace;
    private String conversationId;
    private String username;
    /**
     * Both maps start empty, not null, so readers such as CommandUtil.getTaskId can look up keys
     * at once unless a setter has passed null.
     */
    private HashMap<String, String> requestParameters = new HashMap<String, String>();
    private HashMap<String, String> userContext = new HashMap<String, String>();

    public String getSolutionNamespace() {
        return solutionNamespace;
    }

    public void setSolutionNamespace(String solutionNamespace) {
        this.solutionNamespace = solutionNamespace;
    }

    public String getCommandNamespace() {
        return commandNamespace;
    }

    public void setCommandNamespace(String commandNamespace) {
        this.commandNamespace = commandNamespace;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public HashMap<String, String> getRequestParameters() {
        return requestParameters;
    }

    /**
     * Stores the given map itself, not a copy, so a request built from another shares its
     * parameter map and later changes show in both.
     */
    public void setRequestParameters(HashMap<String, String> requestParameters) {
        this.requestParameters = requestParameters;
    }

    public HashMap<String, String> getUserContext() {
        return userContext;
    }

    public void setUserContext(HashMap<String, String> userContext) {
        this.userContext = userContext;
    }
}
