package oracle.imaging.axf.commands.bpel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;

/**
 * Completes the current task with the configured outcome, applying the mapped
 * request parameters to the task before completion.
 */
public class CompleteTaskCommand implements AxfCommand {

  // the namespace where parameters needed by this command are specified.
  public static final String configurationNamespace = CompleteTaskCommand.class.getName();

  private final Logger logger = Logger.getLogger("oracle.imaging.axf");

  public CompleteTaskCommand() {
    super();
  }

  /**
   * Maps each request parameter through this command's configuration to a task detail attribute or
   * an XPath payload attribute. It fetches the task with those attributes, writes the request
   * values onto it and completes it with the configured OUTCOME. The follow-up command then
   * depends on the conversation's AUTOTASK flag.
   */
  public AxfResponse execute(AxfRequest request) throws AxfException {
    if (logger.isLoggable(Level.FINER))
      logger.entering(this.getClass().getName(), "completeTask");
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    BPELFacade bpel = null;

    try {
      AxfConfigurationService confSvc = AxfServiceLocator.getConfigurationService();
      AxfSessionManager sessionMan = AxfServiceLocator.getAxfSessionManager();

      String cid = request.getConversationId();
      AxfConversation convo = null;
      if (cid != null)
        convo = sessionMan.getConversation(cid);
      if (convo == null) {
        // conversation with id does not exist
        throw new AxfException("TCM-90001", new Object[] { cid });
      }

      bpel = new BPELFacade(cid, convo.getUsername());
      TaskContext taskContext =
        (TaskContext)convo.getConversationItem("TASK_CONTEXT");
      if (taskContext == null) {
        taskContext = bpel.getTaskContext(cid, convo.getUsername());
      }
      if (taskContext == null) {
        // invalid task completion request, the taskContext was not created.
        throw new AxfException("TCM-90002");
      }
      String taskId;

      try {
        // A missing task id is answered with a TCM-90003 error response rather than an exception.
        taskId = CommandUtil.getTaskId(request, convo);
      }catch (AxfException axfex){
        //we didn't get back a task id.
        //return a failure message.
        AxfResponse response = new AxfResponse();
        response.setErrorCode("TCM-90003");
        response.setErrorMessage("Unable to complete the task, the task ID was invalid.");
        return response;
      }

      List<String> attrList = taskContext.getTaskDetailsAttribute().getAttributes();
      // OUTCOME is fetched with the task details alongside the attributes already on the context,
      // each name once, as the context may be the one cached for the conversation.
      if (!attrList.contains("OUTCOME"))
        attrList.add("OUTCOME");
      HashMap<String, String> mappedAttrList = new HashMap<String, String>();

      List<TaskPayloadAttribute> payloadAttrList = new ArrayList<TaskPayloadAttribute>();
      //iterate through the result parameters and populate the task payload attr list and task detail attr list
      //use confSvc to get at the mapping config between the param keys and attr's

      HashMap<String, String> params = request.getRequestParameters();
      //iterate through the mapped parameter keys
      Set set = null;
      Iterator i = null;      
      String val = null;
      String key = null;
      // With no request parameters, only the context's attributes plus OUTCOME are fetched, and
      // nothing is written to the task before completion.
      if (null != params) {
        set = params.entrySet();
        i = set.iterator();
        val = null;
        key = null;
        TaskPayloadAttribute<String> payloadAttribute = null;
        while (i.hasNext()) {
          Map.Entry me = (Map.Entry)i.next();
          key = (String)me.getKey();

          val =
              CommandUtil.getSolutionParameter(key, request.getSolutionNamespace(),
                               request.getCommandNamespace(), configurationNamespace);
          // Every request parameter must have a mapping. One unmapped key fails the whole request
          // with TCM-91001 before the task is fetched or changed.
          if ((val != null) && (val.length() > 0)) {
            //we can assume that if the string contains XPATH, then the value we are getting as the
            //key is the key in the mapped axf attrlut
            if (val.indexOf("XPATH:") >= 0) {
              String attrName = val.replace("XPATH:", "");
              AxfXPathAttributes attr = confSvc.getXPathAttribute(attrName);
              if (attr == null) {
                throw new AxfException("TCM-91003", new Object[] { val });
              }
              payloadAttribute =
                  new TaskPayloadAttribute<String>(attrName, null, attr.getXpath());
              payloadAttrList.add(payloadAttribute);
              // Keys are attribute names, so two request parameters mapped to the same attribute
              // keep only one value. Which one depends on HashMap iteration order.
              mappedAttrList.put(attrName,
                                 (String)me.getValue());

            } else {
              if (!attrList.contains(val))
                attrList.add(val);
              mappedAttrList.put(val, (String)me.getValue());
            }
          } else {
            throw new AxfException("TCM-91001",
                                   new Object[] { key, request.getSolutionNamespace(),
                                                  request.getCommandNamespace(),
                                                  configurationNamespace });
          }
        }
      }
      // Both lists must be on the context before getTaskDetail so that the fetched TaskInfo
      // carries these attributes.
      taskContext.getTaskDetailsAttribute().setAttributes(attrList);
      taskContext.getTaskDetailsAttribute().setPayloadAttributes(payloadAttrList);

      TaskInfo taskInfo = bpel.getTaskDetail(cid, taskContext, taskId);
      String outcome =
          CommandUtil.getSolutionParameter("OUTCOME", request.getSolutionNamespace(),
                           request.getCommandNamespace(), configurationNamespace);

      // Checked before any value is written or the task completed, so a missing outcome leaves the
      // task untouched.
      if ((outcome == null) || (outcome.length() < 1)) {
        throw new AxfException("TCM-91001",
                               new Object[] { "OUTCOME", request.getSolutionNamespace(),
                                              request.getCommandNamespace(), configurationNamespace });
      }


      //apply the result set to the taskInfo
      set = mappedAttrList.entrySet();
      i = set.iterator();

      while (i.hasNext()) {
        Map.Entry me = (Map.Entry)i.next();
        val = (String)me.getValue();
        key = (String)me.getKey();
        taskInfo.setTaskAttributeValue(key, val);
      }

      for (TaskPayloadAttribute attr : payloadAttrList) {
        if (mappedAttrList.containsKey(attr.getName())) {
          taskInfo.setTaskAttributeValue(attr.getName(), mappedAttrList.get(attr.getName()));
        }
      }

      // Completion comes before the conversation is changed. If it throws, TASK_ID stays cached.
      bpel.completeTask(taskInfo, outcome);

      String cmd = null;
      // Boolean.valueOf is true only for "true" in any case, so a null or other value counts as
      // autotask off.
      String auto = CommandUtil.getCachedString(cid, "AUTOTASK");
      if (Boolean.valueOf(auto)) {
        //Remove task id from cache
        convo.removeConversationItem("TASK_ID");
        sessionMan.setConversation(cid, convo);
        cmd = CommandUtil.getSolutionParameter("CMD_AUTOTASK_ON", request.getSolutionNamespace(),
                                                 request.getCommandNamespace(), configurationNamespace);

      } else {        
        logger.log(Level.INFO, "Autotask is turned off, returning to task list");
        convo.removeConversationItem("TASK_ID");        
        // Only this branch clears ACQUIRE_TASK; the autotask branch keeps it.
        convo.removeConversationItem("ACQUIRE_TASK");
        sessionMan.setConversation(cid, convo);
        cmd = CommandUtil.getSolutionParameter("CMD_AUTOTASK_OFF", request.getSolutionNamespace(),
                                               request.getCommandNamespace(), configurationNamespace);       
      }

      // With no follow-up command configured, an empty response is returned.
      if ((cmd == null) || (cmd.length() < 1)) {
        return new AxfResponse();
      }

      return CommandUtil.executeOtherCommand(cmd, request);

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
}
