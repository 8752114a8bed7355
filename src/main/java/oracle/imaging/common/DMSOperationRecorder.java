/*
 * Times phases through java.util.logging: start stores a nanosecond timestamp on the log point,
 * and stop logs the milliseconds since then.
 */
package oracle.imaging.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.common.logging.TimingLogPoint;

/**
 * Records phase events to java.util.logging; the monitoring service is not part of this project.
 */
public class DMSOperationRecorder {

    private static final Logger logger = Logger.getLogger("oracle.imaging.axf");

    public static void startPhaseEvent(TimingLogPoint logPoint, String component, String phase) {
        logPoint.setStart(System.nanoTime());
        logger.log(Level.FINE, "Phase start: " + component + "/" + phase + " in " + logPoint.getOwner().getName());
    }

    /**
     * Needs a prior start on the same point; without one, start is 0 and the logged figure is not
     * an elapsed time.
     */
    public static void stopPhaseEvent(TimingLogPoint logPoint) {
        logger.log(Level.FINE, "Phase stop: " + logPoint.getName() + " after "
                               + (System.nanoTime() - logPoint.getStart()) / 1000000 + " ms");
    }
}
