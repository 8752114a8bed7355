/*
 * Opens one task for the conversation's user and decides, from the task's allowed actions, whether
 * to acquire it. execute gets a fresh task context from the facade, resolves the task id, and
 * fetches only the ACQUIREDBY, ACTIONS, ASSIGNEDUSER and ASSIGNEDGROUP details. Problems with
 * acquisition become a message on the response rather than an exception. In both cases the task id
 * is cached in the conversation and in a new parameter set. The response then carries an
 * OPEN_BROWSER command to TASK_VIEW_URL, or to a message page under the web root when a message
 * was set.
 */
package oracle.imaging.axf.commands.bpel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.config.AxfConfigurationUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

/**
 * Opens a task, acquiring it when possible, and points the client browser
 * at the task view or at an error message page.
 */
public class OpenTaskCommand implements AxfCommand {

  // the namespace where parameters needed by this command are specified.
  public static final String configurationNamespace = OpenTaskCommand.class.getName();

  private final Logger logger = Logger.getLogger("oracle.imaging.axf");

  public OpenTaskCommand() {
    super();
  }

  /**
   * Missing conversation, context, task id, URL or task details throw, while acquisition problems
   * are reported through the response and still return normally.
   */
  public AxfResponse execute(AxfRequest request) throws AxfException {

    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    BPELFacade bpel = null;

    try {
      AxfSessionManager sessionMan = AxfServiceLocator.getAxfSessionManager();
      AxfResponse response = new AxfResponse();
      String cid = request.getConversationId();
      AxfConversation convo = null;
      if (cid != null)
        convo = sessionMan.getConversation(cid);
      if (convo == null) {
        // conversation with id does not exist
        throw new AxfException("TCM-90001", new Object[] { cid });
      }

      bpel = new BPELFacade(cid, convo.getUsername());
      // The context always comes from the facade here; any cached TASK_CONTEXT item is not
      // consulted.
      TaskContext taskContext = bpel.getTaskContext(cid, convo.getUsername());
      if (taskContext == null) {
        // invalid task completion request, the taskContext was not created.
        throw new AxfException("TCM-90002");
      }
      ParameterSet pSet = new ParameterSet(cid);
      // An AxfException from the task id lookup is not caught, so it propagates out of execute.
      String taskId = CommandUtil.getTaskId(request, convo);

      // An empty task id is rejected the same way as a null one.
      if (taskId == null || taskId.length() < 1) {
        // invalid task identifier
        throw new AxfException("TCM-90003", new Object[] { taskId });
      }


      String baseUrl = CommandUtil.getSolutionParameter("TASK_VIEW_URL", request.getSolutionNamespace(),
                                   request.getCommandNamespace(), configurationNamespace);
      
      if ((baseUrl==null) || (baseUrl.length() < 1)){
        throw new AxfException("TCM-91001",
                               new Object[] { "TASK_VIEW_URL",request.getSolutionNamespace(),
                                              request.getCommandNamespace(),
                                              configurationNamespace});
      }

      // Replaces the attribute list on the context, so only these four details are requested.
      List<String> attrList = new ArrayList<String>();
      attrList.add("ACQUIREDBY");
      attrList.add("ACTIONS");
      attrList.add("ASSIGNEDUSER");
      attrList.add("ASSIGNEDGROUP");
      taskContext.getTaskDetailsAttribute().setAttributes(attrList);

      TaskInfo taskInfo = null;

      // Only AxfExceptions from fetching and acquiring are trapped here; failures before this
      // point still propagate.
      try {
        //We still have to execute this method even though we have a task context cached
        //This method will fetch an actual task detail
        taskInfo = bpel.getTaskDetail(cid, taskContext, taskId);

        String userid = convo.getUsername();

        if (taskInfo == null) {
          throw new AxfException("TCM-91234",
                                 new Object[] { taskId });

        }
        // Read before any acquisition, so it names whoever held the task when the details were
        // fetched.
        String acquiredBy = (String)taskInfo.getTaskAttributeValue("ACQUIREDBY");
        List actions = taskInfo.getActions();
        if (actions == null) {
          response.setErrorMessage("Task did not have actions list available");      
        } else {
          // With ACQUIRE present, the task is acquired. With RELEASE but no ACQUIRE, no message is
          // set only if the user matches ACQUIREDBY ignoring case (user u1 and holder U1). With
          // only UPDATE, nothing happens and no message is set. With none of these three, the task
          // cannot be acquired.
          if (actions.contains("RELEASE") || actions.contains("ACQUIRE") || actions.contains("UPDATE") ) {
            if (actions.contains("ACQUIRE")) {
              taskInfo = bpel.acquireTask(cid, taskId);
            } else if (actions.contains("RELEASE")) {
              // A null user name always produces the already-acquired message.
              if (userid == null || !userid.equalsIgnoreCase(acquiredBy)) {
                response.setErrorMessage("The task you selected is already acquired by " + acquiredBy);
              }
            }
          } else {
            response.setErrorMessage("The task you selected cannot be acquired.");
          }
        }

      } catch (AxfException ex) {
        // Matched by substring of the exception message; any other AxfException is rethrown,
        // skipping the caching and response below.
        if (ex.getMessage() != null && ex.getMessage().contains("ORABPEL-30513")) {
          response.setErrorMessage("Task " + taskId + " is already acquired by another user.");
        } else {
          //wasn't the expected error to trap, so rethrow.
          throw ex;
        }
      }

      //create the parameter set for future requests to determine state
      convo.setConversationItem("TASK_ID", taskId);
      // The task id is cached even when an error message was recorded above.
      sessionMan.setConversation(cid, convo);
      pSet.addParameter("TASK_ID", taskId);
      pSet.addParameter("COMMAND_NAMESPACE", request.getCommandNamespace());
      
      convo.setParameterSet(pSet);
      sessionMan.setConversation(cid, convo);
      // The response carries the parameter set id holding TASK_ID and COMMAND_NAMESPACE for later
      // requests.
      response.setPid(pSet.getParametersetId());

      // Any non-empty message redirects to the message page instead of the task view.
      if (response.getErrorMessage() != null && response.getErrorMessage().length() != 0) {
        //we had a problem.
        //redirect to an error page and pass the error message to that page.
        baseUrl = getBaseUrl();
        try {
          // The message is URL-encoded as UTF-8 so it survives in the query string; "Task 42 is"
          // becomes "Task+42+is".
          baseUrl += "/imaging/faces/Message/Message.jspx?errorMsg=" + URLEncoder.encode(response.getErrorMessage(), "UTF-8");
        } catch (UnsupportedEncodingException e) {          
          // Every Java platform must support UTF-8, so this branch is not expected to run.
          throw new AxfException("", null, e);
        }
        response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", baseUrl));
      } else {
        // With no message recorded, the configured task view URL is sent unchanged.
        response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", baseUrl));
      }
      return response;
    }
    finally {
      if (bpel != null)
        bpel.dispose();
      logPoint.exit();
    }

  }

  @Override
  public List<AxfParameterSpec> getParameterSpec() {
    return null;
  }

  /**
   * Returns the configured web root, or a fixed local address when the lookup throws AxfException.
   */
  private String getBaseUrl() {
    String url = null;
    try {
      url = AxfConfigurationUtil.getWebRoot();
    } catch (AxfException ee) {      
      url = "http://localhost:7101";
    }
    return url;
  }
}
