package oracle.imaging.axf.commands;

import java.util.UUID;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

/**
 * Runs requests the way the host does: a conversation for the user, then each request through
 * CommandUtil.executeOtherCommand on solution Test (src/test/resources/axf.properties).
 */
public class AxfTestSupport {

    public static AxfConversation openConversation(String user, String authenticatedUser) {
        AxfConversation convo = new AxfConversation(UUID.randomUUID().toString(), user);
        convo.setConversationItem("AUTHENTICATED_USER_ID", authenticatedUser);
        AxfServiceLocator.getAxfSessionManager().setConversation(convo.getConversationId(), convo);
        return convo;
    }

    /** Runs the command namespace with request parameters given as key=value (ctx:KEY=value: user context). */
    public static AxfResponse run(AxfConversation convo, String commandNamespace, String... parameters) throws AxfException {
        AxfRequest request = new AxfRequest();
        request.setSolutionNamespace("Test");
        request.setConversationId(convo.getConversationId());
        request.setUsername(convo.getUsername());
        for (String parameter : parameters) {
            String[] pair = parameter.split("=", 2);
            if (pair[0].startsWith("ctx:")) {
                request.getUserContext().put(pair[0].substring(4), pair[1]);
            } else {
                request.getRequestParameters().put(pair[0], pair[1]);
            }
        }
        return CommandUtil.executeOtherCommand(commandNamespace, request);
    }

    /** The value of the response's only command. */
    public static String only(AxfResponse response) {
        if (response.getResponseCommands().size() != 1) {
            throw new AssertionError("expected one response command, got " + response.getResponseCommands().size());
        }
        return response.getResponseCommands().get(0).getValue();
    }

    public static String errorCode(AxfException e) {
        return e.getMessage().split(":")[0];
    }
}
