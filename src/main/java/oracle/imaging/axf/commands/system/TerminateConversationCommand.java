/*
 * Ends the request's conversation and sends the client to the imaging message page. It looks up
 * the conversation (TCM-90001 if missing), finds the web root, and terminates the conversation
 * through the session manager. It then attaches a fresh parameter set with info severity and the
 * request's namespaces to the same conversation object, stores that object back under the same ID,
 * and returns TERMINATE_CONVERSATION and OPEN_BROWSER commands with the new parameter set ID.
 */
package oracle.imaging.axf.commands.system;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.config.AxfConfigurationUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;

public class TerminateConversationCommand implements AxfCommand {

	public static final String configurationNamespace = TerminateConversationCommand.class.getName();
	private final Logger logger = Logger.getLogger("oracle.imaging.axf");

    public AxfResponse execute(AxfRequest request) throws AxfException {

        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);

        try {
    
        	///////////////////////////////////////////////////////////
        	// Get the Service Locator and Session Manager
        	///////////////////////////////////////////////////////////     
            AxfServiceLocator.getConfigurationService();                               
            // Both the conversation lookup and the later terminate and store calls go through this
            // one session manager.
            AxfSessionManager sessionMan = AxfServiceLocator.getAxfSessionManager();
        	        
        	///////////////////////////////////////////////////////////
        	// Get the conversation object
        	///////////////////////////////////////////////////////////
        
        	String cid = request.getConversationId();
            AxfConversation convo = null;
    	    if (cid != null) {
    		convo = sessionMan.getConversation(cid);
    	    }            
    	    if (convo == null) {
    		throw new AxfException("TCM-90001", new Object[] {cid});
    	    }
        			
        	////////////////////////////////////////////////////
    	    // Get the URL for the error page, where the user
    	    // will be redirected to
        	////////////////////////////////////////////////////
        	String errorUrl = null;
        	try{
	        	// Only an AxfException from the web root lookup triggers the fixed local fallback;
	        	// other exceptions leave execute.
	        	errorUrl = AxfConfigurationUtil.getWebRoot();
        	}
        	catch( AxfException ee)
        	{
        		errorUrl = "http://localhost:7101"; // in case config lookup is not available
        	}
        	
        	// Reached when the lookup itself returns null or an empty string, because the fallback
        	// value is never empty.
        	if (errorUrl == null || errorUrl.length() < 1) {
        		throw new AxfException("TCM-91002", 
        				new Object []{ "AXF", "system", "ERROR_URL"});
        	}
        	
        	///////////////////////////////////////////////////////////
        	// Terminate the executing conversation
        	///////////////////////////////////////////////////////////
        	sessionMan.terminateConversation( cid );
        	
        	///////////////////////////////////////////////////////////
        	// Since the conversation is terminated, attach a fresh
        	// parameter set for the message page
        	///////////////////////////////////////////////////////////
    	    ParameterSet pSet = new ParameterSet(cid);
    	    
            // The set is built with the ID of a conversation that has just been terminated, and is
            // stored back under that same ID for the message page to read.
            pSet.addParameter( "PARAM_ERR_TYPE", "SEVERITY_INFO" );
            pSet.addParameter( "PARAM_NAMESPACE", request.getSolutionNamespace());
            pSet.addParameter( "COMMAND_NAMESPACE", request.getCommandNamespace());

        	// Update the conversation
            convo.setParameterSet( pSet );
            sessionMan.setConversation(cid, convo);

            AxfResponse response = new AxfResponse();
            // The response carries the new parameter set's ID so the message page can find the
            // values set above.
            response.setPid( pSet.getParametersetId() );
            
    	    List<ResponseCommand> cmd = new ArrayList<ResponseCommand>();                    
    	    // The terminate command comes first and the browser redirect second; the redirect URL
    	    // is the web root plus the fixed message page path and its terminateConversation flag.
    	    cmd.add(new ResponseCommand("TERMINATE_CONVERSATION", cid));
    	    cmd.add(new ResponseCommand("OPEN_BROWSER", errorUrl + "/imaging/faces/Message/Message.jspx?terminateConversation=true"));
    	    
    	    response.setResponseCommands(cmd);

        return response;
        }
        finally {
            logPoint.exit();
        }
    }

    public List<AxfParameterSpec> getParameterSpec() {
        return null;
    }
}
