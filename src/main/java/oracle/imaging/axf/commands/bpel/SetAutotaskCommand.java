/*
 * Records an AUTOTASK value from the request on the caller's conversation, both as a conversation
 * item and as a new parameter set keyed by the conversation id, then returns an empty response.
 * The conversation is fetched from the session manager, changed, and written back under the same
 * id.
 */
package oracle.imaging.axf.commands.bpel;

import java.util.List;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;

public class SetAutotaskCommand implements AxfCommand {
	public static final String configurationNamespace = SetAutotaskCommand.class.getName();

	private final Logger logger = Logger.getLogger("oracle.imaging.axf");
	
	public SetAutotaskCommand() {
	}
	
	public AxfResponse execute(AxfRequest request) throws AxfException  {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		
		try {
			AxfResponse response = new AxfResponse();		
			
			
			String autotask = request.getRequestParameters().get("AUTOTASK");
			
			String cid = request.getConversationId();
			
			// Fails with TCM-90001, carrying the id, when no conversation exists for it; this
			// check runs even when AUTOTASK is absent.
			AxfConversation convo = AxfServiceLocator.getAxfSessionManager().getConversation(cid);
			if (convo == null) {
				throw new AxfException("TCM-90001", new Object[] { cid });
	        }

			// Without an AUTOTASK parameter nothing changes and the empty response is returned.
			if (autotask != null) {
				convo.setConversationItem("AUTOTASK", autotask);
				AxfServiceLocator.getAxfSessionManager().setConversation(cid, convo);
			
				// The new parameter set holds only AUTOTASK and is given to the conversation,
				// which is then stored again.
				ParameterSet pSet = new ParameterSet(cid);
				pSet.addParameter("AUTOTASK", autotask);
				convo.setParameterSet(pSet);
				AxfServiceLocator.getAxfSessionManager().setConversation(cid, convo);
				
			}
			
			return response;		
		} finally {
			logPoint.exit();
		}
	}
	
	@Override
	public List<AxfParameterSpec> getParameterSpec(){
		return null;
	}
}
