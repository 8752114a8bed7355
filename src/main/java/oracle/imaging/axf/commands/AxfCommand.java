package oracle.imaging.axf.commands;

import java.util.List;

import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.resources.AxfException;

/**
 * A command plug-in. The host creates the class configured for a command namespace and runs it on
 * a request.
 */
public interface AxfCommand {

    AxfResponse execute(AxfRequest request) throws AxfException;

    List<AxfParameterSpec> getParameterSpec();
}
