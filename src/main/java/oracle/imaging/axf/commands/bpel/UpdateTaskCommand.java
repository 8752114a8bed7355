/*
 * Writes request values into a workflow task's attributes, saves the task, then can hand the
 * request on to a follow-up command. Solution configuration maps each request parameter name to a
 * target: either a plain task attribute or a payload field found through a named XPath. The target
 * names are put on the task context before the task is fetched, so the fetched TaskInfo carries
 * them. The mapped values are then set and the task is updated through the BPEL facade, which is
 * disposed in the finally block.
 */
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
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;

public class UpdateTaskCommand implements AxfCommand {
	public static final String configurationNamespace = UpdateTaskCommand.class.getName();

	private final Logger logger = Logger.getLogger("oracle.imaging.axf");
	
	public UpdateTaskCommand() {
	}
	
	public AxfResponse execute(AxfRequest request) throws AxfException {
		
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "updateTask");
		
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		BPELFacade bpel = null;
		
		try {
			AxfSessionManager sessionMan = AxfServiceLocator.getAxfSessionManager();
	
			String cid = request.getConversationId();
			
			AxfConversation convo = null;
			// A null conversation id skips the lookup and so ends in the TCM-90001 failure below.
			if (cid != null) 
				convo = sessionMan.getConversation(cid);
			if (convo == null) {
				throw new AxfException("TCM-90001", new Object[] { cid });
			}
			bpel = new BPELFacade(cid, convo.getUsername());
			
			TaskContext taskContext = bpel.getTaskContext(cid, convo.getUsername());
			if (taskContext == null)
				throw new AxfException("TCM-90002");
			
			
			AxfResponse response = new AxfResponse();
			response.setConversationId(cid);
		
			String taskId = CommandUtil.getTaskId(request, convo);
			
			
			List<String> attrList = new ArrayList<String>();
			HashMap<String, String> mappedAttrList = new HashMap<String, String>();
			List<TaskPayloadAttribute> payloadAttrList = new ArrayList<TaskPayloadAttribute>();
					
			HashMap<String, String> params = request.getRequestParameters();
			Set entries = params.entrySet();
			Iterator iterator = entries.iterator();
			String value = null;
			String key = null; 
			
			TaskPayloadAttribute<String> payloadAttribute = null;
			Map.Entry entry = null;
			
			// Example: a parameter AMOUNT=120 whose configured value is XPATH:InvoiceAmt gives a
			// payload attribute InvoiceAmt with its configured XPath and maps InvoiceAmt to 120. A
			// configured value of Status instead adds Status as a plain attribute mapped to 120.
			// Parameters with no configured value, or an empty one, are ignored.
			while (iterator.hasNext()) {
				entry = (Map.Entry) iterator.next();
				key = (String) entry.getKey();
				value = CommandUtil.getSolutionParameter(key, request.getSolutionNamespace(),
						 request.getCommandNamespace(), UpdateTaskCommand.configurationNamespace);
				
				if (value != null && value.length() > 0) {
					// The marker may appear anywhere in the value, and every occurrence is
					// stripped. An XPath attribute name that is not configured fails with
					// TCM-91003.
					if (value.indexOf("XPATH:") >= 0) {
						String attrName = value.replace("XPATH:", "");
						AxfXPathAttributes attr = AxfServiceLocator.getConfigurationService().getXPathAttribute(attrName);
						if (attr == null) 
							throw new AxfException("TCM-91003", new Object[] { value });
						payloadAttribute = new TaskPayloadAttribute(attrName, null, 
								attr.getXpath());
						payloadAttrList.add(payloadAttribute);
						// Two parameters that resolve to the same attribute overwrite each other
						// in the map, so only one value survives.
						mappedAttrList.put(attrName, (String)entry.getValue());
					} else {
						attrList.add(value);
						mappedAttrList.put(value, (String)entry.getValue());
					}
				}
			} 

			// These must be set before getTaskDetail so that the fetched task includes the
			// requested attributes.
			taskContext.getTaskDetailsAttribute().setAttributes(attrList);  
			taskContext.getTaskDetailsAttribute().setPayloadAttributes(payloadAttrList); 

			TaskInfo taskInfo = bpel.getTaskDetail(cid, taskContext, taskId);  
			if (taskInfo == null)
				throw new AxfException("TCM-91234", new Object[] { taskId });
			
			entries = mappedAttrList.entrySet();
			iterator = entries.iterator();
			
			while (iterator.hasNext()) {
				entry = (Map.Entry) iterator.next();
				value = (String) entry.getValue();
				key = (String) entry.getKey();
				taskInfo.setTaskAttributeValue(key, value);
			}
			for (TaskPayloadAttribute attr : payloadAttrList) {
				if (mappedAttrList.containsKey(attr.getName())) {
					taskInfo.setTaskAttributeValue(attr.getName(), mappedAttrList.get(attr.getName()));
				}
			}

			bpel.updateTaskInfo(cid, taskInfo);
			
			
			// When CMD_POST_UPDATE names a command, that command runs with the same request, and
			// its response is returned in place of the empty one built above.
			String cmd = CommandUtil.getSolutionParameter("CMD_POST_UPDATE", request.getSolutionNamespace(),
																			request.getCommandNamespace(), configurationNamespace);
			
			if (cmd != null  && cmd.length() > 0) {
				logger.log(Level.INFO, "Executing command (in Update Task Command): "+cmd);
				return CommandUtil.executeOtherCommand( cmd, request );
			} else  {
				// just returning empty response
				logger.log(Level.INFO, "No command is set for update Task command. Returning empty response");
				return response;	
			}	
		} finally {
			if (bpel != null)
				bpel.dispose();
			logPoint.exit();
		}
	}
	
	/**
	 * Returns null rather than a parameter list.
	 */
	@Override
	public List<AxfParameterSpec> getParameterSpec(){
		return null;
	}
}
