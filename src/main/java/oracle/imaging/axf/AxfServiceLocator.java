/*
 * Gives the whole process one session manager, created when the class loads, and one configuration
 * service, created on first request.
 */
package oracle.imaging.axf;

import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.service.AxfSessionManager;

/**
 * Hands out the services of this process: one session manager and one configuration service.
 */
public class AxfServiceLocator {

    private static final AxfSessionManager sessionManager = new AxfSessionManager();
    private static AxfConfigurationService configurationService;

    public static AxfSessionManager getAxfSessionManager() {
        return sessionManager;
    }

    /**
     * Synchronized, so concurrent first calls load the properties once; a failed load leaves the
     * field null, and the next call tries again.
     */
    public static synchronized AxfConfigurationService getConfigurationService() throws AxfException {
        if (configurationService == null) {
            configurationService = new AxfConfigurationService();
        }
        return configurationService;
    }
}
