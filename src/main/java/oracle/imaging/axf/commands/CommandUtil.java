package oracle.imaging.axf.commands;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.resources.AxfException;

/**
 * What the commands share: their configured parameters, the task id of a request, conversation
 * items, and running another command.
 */
public class CommandUtil {

    private static final Logger logger = Logger.getLogger("oracle.imaging.axf");

    /**
     * Returns the parameter KEY configured for the solution, command namespace and configuration
     * namespace, or null.
     */
    public static String getSolutionParameter(String key, String solutionNamespace, String commandNamespace,
                                              String configurationNamespace) throws AxfException {
        return AxfServiceLocator.getConfigurationService().getValue("parameter", solutionNamespace, commandNamespace,
                                                                     configurationNamespace, key);
    }

    /**
     * Returns TASK_ID from the request parameters, else from the conversation items, else from a
     * parameter set of the conversation (the newest one that has it).
     */
    public static String getTaskId(AxfRequest request, AxfConversation convo) throws AxfException {
        String taskId = request.getRequestParameters().get("TASK_ID");
        if (isEmpty(taskId) && convo != null) {
            Object item = convo.getConversationItem("TASK_ID");
            taskId = item == null ? null : item.toString();
        }
        if (isEmpty(taskId) && convo != null) {
            for (ParameterSet pSet : convo.getParameterSets().values()) {
                String setTaskId = pSet.getParameters().get("TASK_ID");
                if (!isEmpty(setTaskId)) {
                    taskId = setTaskId;
                }
            }
        }
        if (isEmpty(taskId)) {
            throw new AxfException("TCM-90003", new Object[] { taskId });
        }
        return taskId;
    }

    /**
     * Returns the conversation item KEY as a String, or null.
     */
    public static String getCachedString(String cid, String key) {
        AxfConversation convo = AxfServiceLocator.getAxfSessionManager().getConversation(cid);
        Object item = convo == null ? null : convo.getConversationItem(key);
        return item == null ? null : item.toString();
    }

    /**
     * Runs a new instance of the class configured for the request's solution and the given command
     * namespace, on a copy of the request that carries that namespace.
     */
    public static AxfResponse executeOtherCommand(String commandNamespace, AxfRequest request) throws AxfException {
        String solution = request.getSolutionNamespace();
        String className = AxfServiceLocator.getConfigurationService().getValue("command", solution, commandNamespace);
        if (className == null) {
            throw new AxfException("TCM-91024", new Object[] { solution, commandNamespace });
        }
        AxfCommand command;
        try {
            command = (AxfCommand) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new AxfException("TCM-91024", new Object[] { solution, commandNamespace }, e);
        }
        AxfRequest other = new AxfRequest();
        other.setSolutionNamespace(solution);
        other.setCommandNamespace(commandNamespace);
        other.setConversationId(request.getConversationId());
        other.setUsername(request.getUsername());
        other.setRequestParameters(request.getRequestParameters());
        other.setUserContext(request.getUserContext());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Executing command " + commandNamespace + ": " + className);
        }
        return command.execute(other);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
