/*
 * Collects a command's result for the client: an ordered list of ResponseCommand instructions, an
 * optional error code and message, a parameter-set id and the conversation id.
 */
package oracle.imaging.axf.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a command hands back to the client: response commands, an error code and message, and the
 * id of a parameter set (pid).
 */
public class AxfResponse {

    /**
     * Starts as an empty ArrayList so addResponseCommand works at once; instructions keep the
     * order they were added in.
     */
    private List<ResponseCommand> responseCommands = new ArrayList<ResponseCommand>();
    private String errorCode;
    private String errorMessage;
    private String pid;
    private String conversationId;

    public List<ResponseCommand> getResponseCommands() {
        return responseCommands;
    }

    /**
     * Replaces the list outright, so later addResponseCommand calls append to the list passed in,
     * which must allow additions.
     */
    public void setResponseCommands(List<ResponseCommand> responseCommands) {
        this.responseCommands = responseCommands;
    }

    public void addResponseCommand(ResponseCommand command) {
        responseCommands.add(command);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
