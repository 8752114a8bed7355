/*
 * Builds an OPEN_BROWSER response command from the required REDIRECT_URL solution parameter. When
 * EXTERNAL parses as true, the request parameters are folded into the URL: as query pairs in
 * STANDARD mode (the default when FORMAT_MODE is unset), or as MessageFormat arguments in
 * STRING_FORMAT mode. Otherwise the parameters are saved as a new parameter set on the request's
 * conversation, the conversation is stored back through the session manager, and the base URL is
 * sent unchanged along with the parameter set ID. Only the conversation branch needs an existing
 * conversation.
 */
package oracle.imaging.axf.commands.system;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;

public class RedirectCommand implements AxfCommand {
    
	private AxfServiceLocator sl = new AxfServiceLocator();
   	public static final String configurationNamespace = RedirectCommand.class.getName();
   	private final Logger logger = Logger.getLogger("oracle.imaging.axf");
   	
   	private static final String FORMAT_MODE_STANDARD = "STANDARD";
   	private static final String FORMAT_MODE_STRING_FORMAT = "STRING_FORMAT";

    public AxfResponse execute(AxfRequest request) throws AxfException {

        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        try {
            
            AxfResponse response = new AxfResponse();
            
            ////////////////////////////////////////////////////
    	    // Retrieve the redirect URL from the parameter set
            ////////////////////////////////////////////////////
            
            String baseUrl = CommandUtil.getSolutionParameter( "REDIRECT_URL", 
		                                           request.getSolutionNamespace(), 
		                                           request.getCommandNamespace(), 
		                                           RedirectCommand.configurationNamespace);
    
    	    if (baseUrl == null || baseUrl.length() < 1) {
    		        throw new AxfException("TCM-91001", 
				    new Object []{ request.getSolutionNamespace(), request.getCommandNamespace(), RedirectCommand.configurationNamespace, "REDIRECT_URL" });
    	    }

    	    // Only a value Boolean.parseBoolean accepts, "true" in any letter case, selects the
    	    // external branch; a missing or any other value takes the conversation branch.
    	    String external = CommandUtil.getSolutionParameter( "EXTERNAL", 
    			                                                request.getSolutionNamespace(), 
    			                                                request.getCommandNamespace(), 
    			                                                RedirectCommand.configurationNamespace);
    	    
    	    String formatMode = CommandUtil.getSolutionParameter( "FORMAT_MODE", 
                    			                                request.getSolutionNamespace(), 
                    			                                request.getCommandNamespace(), 
                    			                                RedirectCommand.configurationNamespace);    	    

    	    // Create a URL...
    	    if (external != null && Boolean.parseBoolean(external)) {
    	    
    		// Get all the request parameters
    		HashMap<String, String> parameters = request.getRequestParameters();
    		
    		// Loop through the parameters and add them to the URL string
    		Set<String> allKeys = parameters.keySet();
                Iterator<String> it = allKeys.iterator();
                String searchKey = null;
                StringBuffer buf = new StringBuffer(); 
                
                // The mode comparison is case sensitive, so only the exact constants are
                // recognised; for example "standard" reaches the TCM-91014 error.
                if (formatMode == null || formatMode.equals(FORMAT_MODE_STANDARD)) {
                
            		buf.append(baseUrl);
            		
            		// A '?' anywhere after the first character counts as an existing query string;
            		// otherwise one is added so the pairs can follow it.
            		if (baseUrl.indexOf("?") <= 0) {
            		    buf.append("?");
            		}
            		
            		// Keeps '&' off the first pair right after '?'. Skipped empty keys leave it
            		// unchanged. For example, base "page" with a=1 and b=2 gives "page?a=1&b=2", and
            		// base "page?x=0" gives "page?x=0&a=1&b=2", with pair order following the map's
            		// iteration.
            		Boolean firstKey = buf.charAt(buf.length() - 1) == '?';
            		
            		while (it.hasNext()) {
            		    searchKey = it.next();
            		    
            		    if (searchKey == null || searchKey.length() == 0) {
            			continue;
            		    }
            
            		    if (!firstKey) {
            			buf.append("&");
            		    }
            		    buf.append(searchKey).append("=");
            		    // Keys and values go into the URL exactly as stored in the map; nothing in
            		    // this loop encodes them.
            		    buf.append(parameters.get(searchKey));
            
            		    firstKey = false;
            		}
                
                } else
                
                if (formatMode.equals(FORMAT_MODE_STRING_FORMAT)) {
                
                    // Each kept pair takes two slots, key then value, so pattern index {2n} is the
                    // nth key and {2n+1} its value. For example, with pairs (id, 42) and (u, bob)
                    // in that iteration order, "doc/{1}?user={3}" gives "doc/42?user=bob". Skipped
                    // empty keys leave null slots at the end of the array.
                    Object[] nameValueArray = new Object[parameters.size() * 2];
                    int i = 0;
                    
            		while (it.hasNext()) {
            		    searchKey = it.next();
            		    
            		    if (searchKey == null || searchKey.length() == 0) {
            			continue;
            		    }
            		    
            		    nameValueArray[i++] = searchKey; 
            		    nameValueArray[i++] = parameters.get(searchKey);
            		}
            		
                	// MessageFormat treats single quotes in the pattern as quoting, so a quote in
                	// REDIRECT_URL changes how the following text and placeholders are read.
                	String formattedURL = MessageFormat.format(baseUrl, nameValueArray);

            		buf.append(formattedURL);
                    
                } else {
                    // Any FORMAT_MODE other than the two constants is rejected, naming the
                    // parameter and its value.
                    throw new AxfException("TCM-91014", 
                			    new Object []{ "FORMAT_MODE", formatMode, request.getSolutionNamespace(), request.getCommandNamespace(), RedirectCommand.configurationNamespace});
                }
                
                // Drop a trailing '?' left when no parameters were appended
                int lastCharIndex = buf.length() - 1;
		        // The same check also runs after STRING_FORMAT, so a formatted URL ending in '?'
		        // loses that character too.
		        if( buf.charAt( lastCharIndex ) == '?' )
    		      buf.deleteCharAt( lastCharIndex);

                if (logger.isLoggable(Level.FINER)) {
                    logger.log (Level.FINER, "Redirect Url =" + buf.toString());
                }
                
    		// The external branch never touches the conversation, so it works without a
    		// conversation ID.
    		response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", buf.toString()));
    	    } else {
            
	    	    ////////////////////////////////////////////////////////////////
	    	    // Store the request parameters in a new parameter set
	    	    // on the existing conversation
	    	    ////////////////////////////////////////////////////////////////
	
	    	    String cid = request.getConversationId();
	    	    // Unlike the external branch, this branch requires a live conversation; a missing
	    	    // ID or conversation raises TCM-90001.
	    	    AxfConversation convo = null;
	    	    if (cid != null) {
	    		convo = sl.getAxfSessionManager().getConversation(cid);
	    	    }            
	    	    
	    	    if (convo == null) {
	    		throw new AxfException("TCM-90001", new Object[] {cid});
	    	    }
	    	    
	            // Create a new set of parameters and add them to the conversation
	    	    ParameterSet pSet = new ParameterSet(cid);
	    	    // The whole request parameter map becomes the set's contents. COMMAND_NAMESPACE is
	    	    // then added to it, so a later step reading the set can find the namespace that
	    	    // stored it.
	    	    pSet.setParameters(request.getRequestParameters());
	    	    
	    	    // Now set the Command Namespace so we can retrieve it later
	    	    pSet.addParameter("COMMAND_NAMESPACE", request.getCommandNamespace());
	
	    	    // The changed conversation is written back with setConversation so the session
	    	    // manager holds the new parameter set under the same ID.
	    	    convo.setParameterSet(pSet);
	    	    
	    	    sl.getAxfSessionManager().setConversation(cid, convo);
	            
                // Set the parameter set ID 
                response.setPid(pSet.getParametersetId());
    		// The URL stays unchanged in this branch; the parameters travel only through the
    		// parameter set ID placed on the response.
    		response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", baseUrl));
    
    	        if (logger.isLoggable(Level.FINER)) {
    	            logger.log (Level.FINER, "Redirect Url =" + baseUrl);
    	        }
    	    }
    	    
    	    return response;
    	}
        finally
    	{
            logPoint.exit();
    	}
    }

    public List<AxfParameterSpec> getParameterSpec() {
        return null;
    }

}
