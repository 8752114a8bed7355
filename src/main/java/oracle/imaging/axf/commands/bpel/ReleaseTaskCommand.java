package oracle.imaging.axf.commands.bpel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

/**
 * Permits a client to remove themselves from working on a specific task.
 * If there is a taskid available, that is used to make the request, otherwise
 * the task must be cached in the conversation environment or parameter cache.
 */
public class ReleaseTaskCommand implements AxfCommand {

  // the namespace where parameters needed by this command are specified.
  public static final String configurationNamespace = ReleaseTaskCommand.class.getName();

  private final Logger logger = Logger.getLogger("oracle.imaging.axf");

  /** The session manager. */
  private AxfSessionManager sessionMan;

  public ReleaseTaskCommand() {
    super();
  }


  /**
   * Releases the task when its actions allow it. With autotask on, it adds the task to the skip
   * list and runs CMD_AUTOTASK_ON. Otherwise it clears TASK_ID and ACQUIRE_TASK and runs
   * CMD_AUTOTASK_OFF.
   */
  public AxfResponse execute(AxfRequest request) throws AxfException {

    if (logger.isLoggable(Level.FINER))
      logger.entering(this.getClass().getName(), "cancelTask");
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    BPELFacade bpel = null;

    try {
      // Kept in the field because addSkip reads the conversation through it.
      sessionMan = AxfServiceLocator.getAxfSessionManager();

      String cid = request.getConversationId();
      AxfConversation convo = null;
      if (cid != null)
        convo = sessionMan.getConversation(cid);
      if (convo == null) {
        // conversation with id does not exist
        throw new AxfException("TCM-90001", new Object[] { cid });
      }

      bpel = new BPELFacade(cid, convo.getUsername());
      TaskContext taskContext = bpel.getTaskContext(cid, convo.getUsername());
      if (taskContext == null) {
        // invalid task completion request, the taskContext was not created.
        throw new AxfException("TCM-90002");
      }

      String taskId = null;
      try {
        // A missing task id is not an error here: an empty response is returned and nothing is
        // released.
        taskId = CommandUtil.getTaskId(request, convo);
      }catch (AxfException e){
        //we didn't get back a task id.
        //log this condition, and return OK message.
        AxfResponse response = new AxfResponse();
        if (logger.isLoggable(Level.FINER))
          logger.entering(this.getClass().getName(),
                        "Unable to get the taskid either from Request or Conversation cache, canceling associated request.");
        return response;
      }

      List<String> attrList = new ArrayList<String>();
      attrList.add("ACQUIREDBY");
      attrList.add("ACTIONS");
      taskContext.getTaskDetailsAttribute().setAttributes(attrList);
      TaskInfo taskInfo = bpel.getTaskDetail(cid, taskContext, taskId);
      if (taskInfo == null) {
        throw new AxfException("TCM-91234", new Object[] { taskId });
      }
      List actions = taskInfo.getActions();
      // A task without RELEASE among its actions is left as is. The flow continues to the
      // follow-up command, and the FINE log still reports it as released.
      if (actions!= null && actions.contains("RELEASE")) {
        bpel.releaseTask(cid, taskId);
      }

      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, "Released task: " + taskId);

      String cmd = null;
      // Read directly from the conversation item that AutotaskCommand sets.
      String auto = (String)convo.getConversationItem("AUTOTASK");
      if ((auto != null) && Boolean.valueOf(auto)) {
        //Get next task       
        
        if (logger.isLoggable(Level.FINE))
          logger.log(Level.FINE,"Autotask is turned on, getting next task");
        //Release task means the user skip it
        addSkip(cid, taskId, bpel);
        cmd =
            CommandUtil.getSolutionParameter("CMD_AUTOTASK_ON", request.getSolutionNamespace(),
                             request.getCommandNamespace(), configurationNamespace);
      } else {
        //Remove the task and acquiretask from cache        
        convo.removeConversationItem("TASK_ID");
        convo.removeConversationItem("ACQUIRE_TASK");
        sessionMan.setConversation(cid, convo);      
        //Go back to task list
        cmd =
            CommandUtil.getSolutionParameter("CMD_AUTOTASK_OFF", request.getSolutionNamespace(),
                             request.getCommandNamespace(), configurationNamespace);
      }
      if ((cmd == null) || (cmd.length() < 1)) {
        return new AxfResponse();
      }
      return CommandUtil.executeOtherCommand(cmd, request);

    } finally {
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
   * Appends taskId to the skip ids of the query in the context cached under TASK_CONTEXT, then
   * stores the change through UpdateTaskContext. A conversation without that cached context fails
   * with NullPointerException.
   */
  private void addSkip(String cid, String taskId, BPELFacade bpel) throws AxfException {

    AxfConversation convo = sessionMan.getConversation(cid);
    TaskContext taskContext = (TaskContext)convo.getConversationItem("TASK_CONTEXT");
    List<String> skiplist = taskContext.getTaskQuery().getSkipIDs();
    // An existing list is extended in place, so a task released twice appears twice.
    if (skiplist != null) {
      skiplist.add(taskId);
    } else {
      skiplist = new ArrayList<String>();
      skiplist.add(taskId);
      taskContext.getTaskQuery().setSkipIDs(skiplist);
    }
    bpel.UpdateTaskContext(cid, taskContext);

  }

}
