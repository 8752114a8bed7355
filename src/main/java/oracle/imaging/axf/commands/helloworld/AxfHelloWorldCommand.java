/*
 * Greets the requesting user with a single SAY response command and a fixed error-message text,
 * and records a DMS phase event around the work.
 */
package oracle.imaging.axf.commands.helloworld;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.common.DMSOperationRecorder;
import oracle.imaging.common.logging.TimingLogPoint;

public class AxfHelloWorldCommand implements AxfCommand {

    public AxfResponse execute(AxfRequest request) throws AxfException {
        
        TimingLogPoint logPoint = new TimingLogPoint("AxfHelloWorldCommand", this.getClass());
        
        try {
            
            // The phase event starts inside the try, so the stop in the finally block runs even
            // when building the response fails.
            DMSOperationRecorder.startPhaseEvent(logPoint, "AXF_API", "AxfHelloWorldCommand");

            AxfResponse response = new AxfResponse();
            // A null username is concatenated as the text "null", giving "Hello, null".
            String name = request.getUsername();
        
            List<ResponseCommand> responseCommands = new ArrayList<ResponseCommand>();
            responseCommands.add(new ResponseCommand("SAY", "Hello, " + name));
            // The error message is always this fixed text, even though nothing has failed.
            response.setErrorMessage("Testing, no error");
            response.setResponseCommands(responseCommands);
            
            return response;
        }
        finally {
            
            DMSOperationRecorder.stopPhaseEvent(logPoint);
        }
    }

    /**
     * Takes no declared parameters.
     */
    public List<AxfParameterSpec> getParameterSpec() {
        return null;
    }
}
