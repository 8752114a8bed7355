/*
 * Acquires the next available workflow task for the conversation's user and tells the client to
 * open the configured task view. execute loads the conversation and gets its task context, either
 * the cached TASK_CONTEXT item or one from the facade. It then marks the conversation as autotask
 * and puts the BPEL_TRY_AUTO timeout and BPEL_AUTO_MAX_ROWS row limit on the task query before
 * asking the facade for a task. If no task is found, it hands the request to the command named by
 * CMD_ON_NO_TASK. Otherwise it caches the task id, stores a parameter set holding the task id and
 * command namespace, and returns that set's id with an OPEN_BROWSER command for TASK_VIEW_URL.
 */
package oracle.imaging.axf.commands.bpel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;

public class AutotaskCommand implements AxfCommand {

  /**
   * Initial timeout, and the fallback when BPEL_TRY_AUTO is present but not an integer.
   */
  private static final int defaultExpireTime = 30000;
  /**
   * Row limit used when BPEL_AUTO_MAX_ROWS is absent, empty or not an integer.
   */
  private static final int defaultMaxRows = 10;
  /**
   * Instance field, reassigned only when BPEL_TRY_AUTO is present, so otherwise a call uses
   * whatever value this instance already holds.
   */
  private int expiretime = defaultExpireTime;

  // the namespace where parameters needed by this command are specified.
  public static final String configurationNamespace = AutotaskCommand.class.getName();

  private final Logger logger = Logger.getLogger("oracle.imaging.axf");

  @Override
  public AxfResponse execute(AxfRequest request) throws AxfException {
    // Started before any work so the finally block can close it on every exit, including thrown
    // exceptions and delegation to another command.
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    // Declared outside the try so finally can dispose it; it stays null if the conversation lookup
    // fails first.
    BPELFacade bpelFacade = null;
    if (logger.isLoggable(Level.FINER))
      logger.entering(this.getClass().getName(), "execute");
    try {
      AxfSessionManager sessionMan = AxfServiceLocator.getAxfSessionManager();
      TaskInfo taskInfo = null;
      AxfResponse response = new AxfResponse();
      String cid = request.getConversationId();
      AxfConversation convo = null;
      // A null conversation id skips the lookup, leaving convo null so it falls into the same
      // error as an unknown id.
      if (cid != null)
        convo = sessionMan.getConversation(cid);
      if (convo == null) {
        throw new AxfException("TCM-90001", new Object[] { cid });
      }
      bpelFacade =
          new BPELFacade(cid, convo.getUsername());
      TaskContext taskContext =
          (TaskContext)convo.getConversationItem("TASK_CONTEXT");
      if (taskContext == null) {
        //Get the task context for this session(this task context contains a querybuilder
        //that's filtering out our task list and given by the AXF solution developer
        taskContext = bpelFacade.getTaskContext(cid, convo.getUsername());
      }
      // Both the cached item and the facade may yield null, so the context is checked once after
      // both tries.
      if (taskContext == null) {
        throw new AxfException("TCM-90002");
      }

      ParameterSet pSet = new ParameterSet(cid);
      //Set autotask flag to conversation cache
      convo.setConversationItem("AUTOTASK", Boolean.TRUE.toString());
      sessionMan.setConversation(cid, convo);
      //Add autotask flag to parameter cache
      pSet.addParameter("AUTOTASK", Boolean.TRUE.toString());
      String baseUrl = CommandUtil.getSolutionParameter("TASK_VIEW_URL", request.getSolutionNamespace(),
                                   request.getCommandNamespace(), configurationNamespace);
      // An empty value is rejected the same way as a missing one.
      if ((baseUrl==null) || (baseUrl.length() < 1)){
        throw new AxfException("TCM-91001",
                               new Object[] { request.getSolutionNamespace(),
                                              request.getCommandNamespace(),
                                              configurationNamespace,
                                              "TASK_VIEW_URL"});
      }



      //Do expire time configuration here
      String temp =
          CommandUtil.getSolutionParameter("BPEL_TRY_AUTO", request.getSolutionNamespace(),
                           request.getCommandNamespace(), configurationNamespace);
      // A null value leaves expiretime unchanged; "5000" sets 5000, while "abc" fails to parse and
      // resets it to 30000.
      if (temp != null) {
        try {
          expiretime = Integer.parseInt(temp);
        } catch (Exception e) {
          expiretime = defaultExpireTime;
        }
      }

      // Set the max size to fetch from BpelServer
      AxfSolutionAttributes bpelMaxRows =
          AxfServiceLocator.getConfigurationService().queryAxfSolutionAttributesByNamespaceKeyName(request.getSolutionNamespace(),
                                                                                    "BPEL_AUTO_MAX_ROWS");
      // Read straight from configuration by solution namespace alone, unlike the other settings.
      // "25" sets end row 25, while "x" or "" gives 10.
      if (bpelMaxRows != null && bpelMaxRows.getParameterValue()
                                  != null && bpelMaxRows.getParameterValue().length() > 0) {
        try {
          int rows = Integer.parseInt(bpelMaxRows.getParameterValue());
          taskContext.getTaskQuery().setEndRow(rows);
        } catch (NumberFormatException ne) {
          taskContext.getTaskQuery().setEndRow(defaultMaxRows);
        }
      } else {
        taskContext.getTaskQuery().setEndRow(defaultMaxRows);
      }

      // Both limits are set on the same query object that acquireNextAvailableTask receives
      // through the context.
      taskContext.getTaskQuery().setTimeout(expiretime);
      // A null result means no task could be acquired under the context's query.
      taskInfo = bpelFacade.acquireNextAvailableTask(taskContext);
      //End expire time configuration
      if (taskInfo == null) {
          //give the client a chance to recover by configuring a second command
          //that should be executed when autotask finds no task.
          String cmd = CommandUtil.getSolutionParameter("CMD_ON_NO_TASK", request.getSolutionNamespace(),
                                    request.getCommandNamespace(), configurationNamespace);
          if (cmd != null && cmd.length() >= 1) {
            // The other command's response is returned as is; no TASK_ID is cached, and finally
            // still disposes the facade.
            return CommandUtil.executeOtherCommand(cmd, request);
          }else{
            //If the client doesn't configure a command we throw an error
            throw new AxfException("TCM-91001",
                                   new Object[] { request.getSolutionNamespace(),
                                                  request.getCommandNamespace(),
                                                  configurationNamespace,
                                                  "CMD_ON_NO_TASK"});
          }
      }


      //Cache the taskid
      convo.setConversationItem("TASK_ID", taskInfo.getTaskID());
      // Persists the conversation so the cached TASK_ID is visible to later requests.
      sessionMan.setConversation(cid, convo);
      //Must be invoked to get the updated version of task context inside taskcontext querybuilder
      bpelFacade.UpdateTaskContext(cid, taskContext);

      if (logger.isLoggable(Level.FINER)) {
        if (taskInfo != null) {
          logger.log(Level.FINER, "Userid =" + convo.getUsername() + " acquire the task = " +
                     taskInfo.getTaskAttributeValue("TASKNUMBER"));

        } else {
          logger.log(Level.FINER, "Userid =" + convo.getUsername() + " acquire the task = null");
        }
      }

      // The task id goes into both the conversation item and the parameter set, so later commands
      // can find it from either.
      pSet.addParameter("COMMAND_NAMESPACE", request.getCommandNamespace());
      pSet.addParameter("TASK_ID", taskInfo.getTaskID());

      String pid = pSet.getParametersetId();
      // The parameter set is attached and the conversation saved again; the response carries the
      // set's id so the client can refer back to it.
      convo.setParameterSet(pSet);
      sessionMan.setConversation(cid, convo);
      response.setPid(pSet.getParametersetId());
      if (logger.isLoggable(Level.FINER))
        logger.log(Level.FINER,
                   "OPEN: added TaskId and TaskNumber to cache: " +
                   convo.getConversationItem("TASK_ID") +
                   " , " +
                   ",cid = " + cid + ",pid=" + pid);
      // The configured URL is sent unchanged; the task reaches the view only through the parameter
      // set id.
      response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", baseUrl));
      return response;

    }
    finally {
      // Disposes the facade on every path, including exceptions and the CMD_ON_NO_TASK delegation.
      if (bpelFacade != null)
        bpelFacade.dispose();
      logPoint.exit();
    }
  }

  @Override
  public List<AxfParameterSpec> getParameterSpec() {
    // No parameter specs are declared; every setting is read by name inside execute.
    return null;
  }
}
