package oracle.imaging.axf.config;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.resources.AxfException;

/**
 * Reads settings of the whole installation.
 */
public class AxfConfigurationUtil {

    /**
     * Returns the configured web root, or null when none is set. Throws when the configuration
     * can't be read.
     */
    public static String getWebRoot() throws AxfException {
        return AxfServiceLocator.getConfigurationService().getValue("webRoot");
    }
}
