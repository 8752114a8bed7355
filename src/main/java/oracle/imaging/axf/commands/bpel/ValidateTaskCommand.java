/*
 * Checks one task attribute against a configured regular expression, then either runs a follow-up
 * command or reports a failure. execute looks up the conversation and task ID from the request,
 * and takes the task context from the conversation or fetches it through a BPELFacade. It then
 * reads the ATTRIBUTE_TO_VALIDATE and REGULAR_EXPRESSION solution parameters. A name containing
 * "XPATH:" goes through addPayloadAttributeToList into a payload attribute carrying its configured
 * XPath; any other name goes into a plain attribute list. Both lists are set on the task context
 * before getTaskDetail receives it. A match runs CMD_ON_PASS if configured; a mismatch runs
 * CMD_ON_FAIL and/or sets FAIL_MESSAGE, and the finally block disposes the facade.
 */
package oracle.imaging.axf.commands.bpel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class ValidateTaskCommand implements AxfCommand {
    
	/**
	 * Reassigned from the service locator at the start of every execute call rather than at
	 * construction, so it holds whatever the locator last returned for this instance.
	 */
	private AxfSessionManager sessionMan;

    ////////// Static Data //////////
    
    public static final String configurationNamespace = ValidateTaskCommand.class.getName();
    private final Logger logger = Logger.getLogger("oracle.imaging.axf");

    ////////// Constants //////////
    
    private static final String MODULE_NAME = "ValidateTask";
    
    ////////// Instance Data //////////

    private class SPReturnValues {
	String dataString = "";
	String messageString = "";
	int returnCode = 0;
    }
    
    /**
     * Declares no parameter specs; every setting is read with CommandUtil.getSolutionParameter
     * inside execute, looked up by solution namespace, command namespace and this class's
     * configurationNamespace.
     */
    public List<AxfParameterSpec> getParameterSpec() { return null; }
    
    /**
     * Missing setup is reported by throwing AxfException: TCM-90001 for no conversation, TCM-90002
     * for no task context, TCM-91001 for a missing parameter and TCM-91234 for no task. An invalid
     * task ID is the one case returned as an error response instead.
     */
    public AxfResponse execute(AxfRequest request) throws AxfException {
        
	// Holds the attribute name with any "XPATH:" text removed; the task value is later looked up
	// under this name for both kinds of attribute.
	String attrNameToValidate = null;
        
        // The entry trace is written only when FINEST logging is enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finer("ENTERING method: " + MODULE_NAME + " Conversation ID = " + request.getConversationId());
        }
        // Closed in the finally block, so the timing point ends on every return and exception
        // path.
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        // Starts as null so the finally block can tell whether a facade was created and needs
        // disposing.
        BPELFacade bpel = null;
        
        //////////////////////////////////////////////////// 
        // Insure we have a valid conversation
        //////////////////////////////////////////////////// 
        
        try {
            
            sessionMan = AxfServiceLocator.getAxfSessionManager();
            
            String cid = request.getConversationId();
            AxfConversation convo = null;
            // A null conversation ID skips the lookup and falls into the TCM-90001 error with null
            // as its argument.
            if (cid != null) {
        	convo = sessionMan.getConversation(cid);
            }            
            if (convo == null) {
        	throw new AxfException("TCM-90001", new Object[] {cid});
            }

            ////////////////////////////////////////////////////
    	    // Retrieve the Task ID
            ////////////////////////////////////////////////////
            
            String taskId;
            try
            {
        	// A failed task ID lookup becomes response code TCM-90003 instead of a thrown
        	// exception. It happens before the facade is built, so the finally block has nothing
        	// to dispose.
        	taskId = CommandUtil.getTaskId(request, convo);
            }
            catch (AxfException axfex)
            {
        	AxfResponse response = new AxfResponse();
        	
                response.setErrorCode("TCM-90003");
                response.setErrorMessage("Unable to complete the task, the task ID was invalid.");
                
                return response;
            }

            ////////////////////////////////////////////////////
    	    // Retrieve the Task Context
            ////////////////////////////////////////////////////
            bpel = new BPELFacade(cid, convo.getUsername());
            
            // A context cached on the conversation under "TASK_CONTEXT" is used first; the facade
            // is asked only when none is cached.
            TaskContext taskContext = (TaskContext)convo.getConversationItem("TASK_CONTEXT");
            if (taskContext == null) {
        	
        	taskContext = bpel.getTaskContext(cid, convo.getUsername());
            }
            
            if (taskContext == null) {
        	
        	throw new AxfException("TCM-90002");
            }
            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Retrieved Task Context with Task ID: " + taskId);
            }


            ////////////////////////////////////////////////////
    	    // Set up the task attribute we're going to process
            ////////////////////////////////////////////////////
            
    	    List<String> attrList = new ArrayList<String>();
    	    List<TaskPayloadAttribute> payloadAttrList = new ArrayList<TaskPayloadAttribute>();
    	    
            ////////////////////////////////////////////////////
    	    // Get the Attribute to Validate from the parameter set
            ////////////////////////////////////////////////////
    	    
    	    String attributeToValidate = CommandUtil.getSolutionParameter( "ATTRIBUTE_TO_VALIDATE", 
    							                   request.getSolutionNamespace(), 
    							                   request.getCommandNamespace(), 
    							                   ValidateTaskCommand.configurationNamespace);
    	    
    			    
            ////////////////////////////////////////////////////
    	    // Check to make sure the attribute to validate is valid
            ////////////////////////////////////////////////////
    	    
    	    if (attributeToValidate == null || attributeToValidate.length() <= 0) {
    		throw new AxfException( "TCM-91001", 
    				new Object []{ "ATTRIBUTE_TO_VALIDATE", request.getSolutionNamespace(), request.getCommandNamespace(), ValidateTaskCommand.configurationNamespace});
    	    }
    	    
    	    // The marker may appear anywhere in the value, and every occurrence is removed. For
    	    // example "XPATH:invoiceNumber" becomes "invoiceNumber" and is resolved to its
    	    // configured XPath, while "invoiceNumber" alone is requested as a plain attribute.
    	    if (attributeToValidate.indexOf("XPATH:") >= 0) {
    		attrNameToValidate = attributeToValidate.replace("XPATH:", "");
    		// Find the XPATH for this attribute in the XML Solution Schema and add it to the attribute
    		// list of attributes we're getting
    		addPayloadAttributeToList(attrNameToValidate, payloadAttrList);
    	    } else {
    		attrNameToValidate = attributeToValidate;
    		
    		// Add the attribute to our attribute list
    		attrList.add(attrNameToValidate);
    	    }
    	    
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Set up Attribute to Validate: " + attributeToValidate + 
                			 "for Task ID: " + taskId);
            }
            
            ////////////////////////////////////////////////////
    	    // Get the regular expression from the parameter set
            ////////////////////////////////////////////////////
    	    
    	    String regularExpressionString = CommandUtil.getSolutionParameter( "REGULAR_EXPRESSION", 
    							                   request.getSolutionNamespace(), 
    							                   request.getCommandNamespace(), 
    							                   ValidateTaskCommand.configurationNamespace);
    	    
    	    
    	    // An empty expression is rejected here; with the find() used below it would pass every
    	    // non-null value.
    	    if (regularExpressionString == null || regularExpressionString.length() < 1) {
    		throw new AxfException( "TCM-91001", 
    				new Object []{ "REGULAR_EXPRESSION", request.getSolutionNamespace(), request.getCommandNamespace(), ValidateTaskCommand.configurationNamespace});
    	    }

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Retrieved Regular Expression: " + regularExpressionString + 
                			 "for Task ID: " + taskId);
            }
            
            // Both setters are called on every run; exactly one of the two lists holds the
            // attribute and the other is empty.
            taskContext.getTaskDetailsAttribute().setAttributes(attrList);
            taskContext.getTaskDetailsAttribute().setPayloadAttributes(payloadAttrList);

            ////////////////////////////////////////////////////
    	    // Get the Task Info for the given task
            ////////////////////////////////////////////////////
    	    
    	    TaskInfo task = bpel.getTaskDetail(cid, taskContext, taskId);
    	    // The task detail is fetched with the context that now carries the attribute lists,
    	    // and a null result is an error naming the task ID.
    	    if (task == null) {
    		throw new AxfException("TCM-91234", new Object[] { taskId });
    	    }
        
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Retrieved task for Task ID: " + taskId);
            }

            // A null value leaves taskAttributeValue null, which the match step treats as a
            // failure rather than matching against "null".
            Object attrObject = task.getTaskAttributeValue(attrNameToValidate);
            
            String taskAttributeValue = null;
            if (attrObject != null) {
        	
        	taskAttributeValue = attrObject.toString();
            }
            
            ////////////////////////////////////////////////////
            // Let's see if the Task attribute matches the regular expression previously defined. 
            ////////////////////////////////////////////////////

            Pattern regExPattern = Pattern.compile(regularExpressionString);
            // Pattern.compile throws the unchecked PatternSyntaxException for a malformed
            // expression; it leaves execute directly, and the finally block still disposes the
            // facade.
            Matcher matcher = taskAttributeValue == null ? null : regExPattern.matcher(taskAttributeValue);
            
            // find() accepts a match anywhere in the value, not just the whole value. For example,
            // "\d+" passes "ab12", while "^\d+$" does not. A task without a value fails.
            boolean matchFound = matcher != null && matcher.find();

            AxfResponse response;
            
            if (matchFound) {
            
                if (logger.isLoggable(Level.FINER)) {
            	    logger.finer("Regular Expression (" + regularExpressionString +  ") PASSED for Task ID: " + taskId);
                }

                ////////////////////////////////////////////////////////
                // If so, then call CommandUtil.executeOtherCommand() with the CMD_ON_PASS command that we
                // retrieved from the parameter set. 
                ////////////////////////////////////////////////////////
        
                String passCommandToExecute = CommandUtil.getSolutionParameter( "CMD_ON_PASS", 
                        					            request.getSolutionNamespace(), 
                        					            request.getCommandNamespace(), 
                        					            ValidateTaskCommand.configurationNamespace);

                // With no CMD_ON_PASS configured, a pass returns an empty response with no
                // follow-up command.
                if (passCommandToExecute == null || passCommandToExecute.length() < 1) {
                    response = new AxfResponse();
            	
                } else {
            	
            	    if (logger.isLoggable(Level.FINER)) {
            		logger.finer("Next command to call is: " + passCommandToExecute + 
            			" for Task ID: " + taskId);
            	    }
            	
            	// Execute the next command in our sequence
            	response = CommandUtil.executeOtherCommand(passCommandToExecute, request);
                }
            
            } else {
            
            	if (logger.isLoggable(Level.FINER)) {
            	    logger.finer("Regular Expression (" + regularExpressionString +  ") FAILED for Task ID: " + taskId);
            	}
            
            	////////////////////////////////////////////////////////
            	// If not, then add the FAIL_MESSAGE that we retrieved from the parameter set to the response message. 
            	// Additionally, call CommandUtil.executeOtherCommand() with the CMD_ON_FAIL command that we retrieved
            	// from the parameter set. 
            	////////////////////////////////////////////////////////

                // Get the fail message 
                String failMessage = CommandUtil.getSolutionParameter( "FAIL_MESSAGE", 
					                               request.getSolutionNamespace(), 
					                               request.getCommandNamespace(), 
					                               ValidateTaskCommand.configurationNamespace);
            
                // Get the fail command
                String failCommandToExecute = CommandUtil.getSolutionParameter( "CMD_ON_FAIL", 
                        					            request.getSolutionNamespace(), 
                        					            request.getCommandNamespace(), 
                        					            ValidateTaskCommand.configurationNamespace);

                // At least one of FAIL_MESSAGE and CMD_ON_FAIL must be set; if both are missing,
                // TCM-91001 is raised and names FAIL_MESSAGE.
                if ((failMessage == null || failMessage.length() < 1) &&
                    (failCommandToExecute == null || failCommandToExecute.length() < 1)) {
            	    
                    throw new AxfException( "TCM-91001", 
        			    new Object []{ "FAIL_MESSAGE", request.getSolutionNamespace(), request.getCommandNamespace(), ValidateTaskCommand.configurationNamespace});
                }
            
                if (failCommandToExecute == null || failCommandToExecute.length() < 1) {
	            response = new AxfResponse();
        	    
                } else {
        	
                    // Execute the next command in our sequence
        	    response = CommandUtil.executeOtherCommand(failCommandToExecute, request);
                }
            
                // The message is applied after the fail command has run, so it goes onto whichever
                // response that step produced, either a new empty one or the fail command's own.
                if (failMessage != null && failMessage.length() > 0) {
                    
                    response.setErrorMessage(failMessage);
                }
            }
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.finer("EXITING method: " + MODULE_NAME + " Conversation ID = " + request.getConversationId());
            }
            
            return response;
    	}
        finally
    	{
            // Runs on every exit once the facade exists, including exceptions thrown after it was
            // created.
            if (bpel != null) {
                bpel.dispose();
            }
            logPoint.exit();
    	}
    }

    /**
     * Looks up the configured XPath for a name and appends a TaskPayloadAttribute built from the
     * name and that XPath. Any exception in the lookup is logged at SEVERE and rethrown as a fresh
     * TCM-91003 naming the attribute, including this method's own TCM-91003 for an unknown name.
     * The caller therefore sees one error code for every lookup failure.
     */
    private void addPayloadAttributeToList(String attrName, List<TaskPayloadAttribute> payloadAttrList) throws AxfException
    {
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);

        try
        {
            AxfXPathAttributes attr = AxfServiceLocator.getConfigurationService().getXPathAttribute(attrName);
            // A name with no XPath configuration cannot be read from the payload, so it is
            // rejected before anything is added to the list.
            if (attr == null)
    	    {
    		throw new AxfException("TCM-91003", new Object[] {attrName});
    	    }
            
            TaskPayloadAttribute<String> payloadAttribute = new TaskPayloadAttribute( attrName, 
		                                                    null, 
		                                                    attr.getXpath() );
            
            payloadAttrList.add(payloadAttribute);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error in getting attribute=" + attrName + " from TaskPayload array", e);
            throw new AxfException("TCM-91003", new Object[] {attrName});
        }
        finally
        {
            logPoint.exit();
        }
    }
}
