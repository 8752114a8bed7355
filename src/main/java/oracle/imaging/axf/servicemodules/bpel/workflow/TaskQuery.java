package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.util.List;

/**
 * Narrows the user's task list for the next-task choice: at most endRow tasks, the ones in skipIDs
 * left out, tried for at most timeout milliseconds.
 */
public class TaskQuery {

    private int endRow;
    private int timeout;
    private List<String> skipIDs;

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public List<String> getSkipIDs() {
        return skipIDs;
    }

    public void setSkipIDs(List<String> skipIDs) {
        this.skipIDs = skipIDs;
    }
}
