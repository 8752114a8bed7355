package oracle.imaging.axf.dmslogging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times the method that creates it: notes the start, and exit() logs the elapsed time. A command's
 * own execute (topLevel true) logs at FINE, a helper at FINER.
 */
public class AxfTimingLogPoint {

    private final Logger logger = Logger.getLogger("oracle.imaging.axf");
    private final long start = System.nanoTime();
    private final StackTraceElement caller = new Throwable().getStackTrace()[1];
    private final Level level;

    public AxfTimingLogPoint(boolean topLevel) {
        level = topLevel ? Level.FINE : Level.FINER;
    }

    public void exit() {
        if (logger.isLoggable(level)) {
            logger.log(level, caller.getClassName() + "." + caller.getMethodName() + " took "
                              + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }
}
