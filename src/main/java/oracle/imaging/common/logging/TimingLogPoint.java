package oracle.imaging.common.logging;

/**
 * A named point in a class whose phase events are timed by DMSOperationRecorder.
 */
public class TimingLogPoint {

    private final String name;
    private final Class<?> owner;
    private long start;

    public TimingLogPoint(String name, Class<?> owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public Class<?> getOwner() {
        return owner;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }
}
