package oracle.imaging.axf.servicemodules.bpel.workflow;

/**
 * A user's view of the task list: the query for the next-task choice and the details a fetched
 * task carries.
 */
public class TaskContext {

    private final TaskQuery taskQuery = new TaskQuery();
    private final TaskDetailsAttribute taskDetailsAttribute = new TaskDetailsAttribute();

    public TaskQuery getTaskQuery() {
        return taskQuery;
    }

    public TaskDetailsAttribute getTaskDetailsAttribute() {
        return taskDetailsAttribute;
    }
}
