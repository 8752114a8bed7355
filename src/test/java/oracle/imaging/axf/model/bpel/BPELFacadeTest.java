/*
 * Calls BPELFacade directly against the in-memory WorkflowServer, reloaded before each test. It
 * covers payload access by XPath, the actions a user gets, refusal of a held task and the
 * next-task search. Each call passes conversation id c.
 */
package oracle.imaging.axf.model.bpel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import axfstubs.WorkflowServer;

import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;

public class BPELFacadeTest {

    private final BPELFacade jcooper = new BPELFacade("c", "jcooper");

    @Before
    public void loadTasks() {
        WorkflowServer.reset();
    }

    /**
     * Requests only the ACTIONS detail, so getActions shows what the server allows this facade's
     * user on the task.
     */
    private List<String> actions(BPELFacade facade, String taskId) throws AxfException {
        TaskContext context = new TaskContext();
        context.getTaskDetailsAttribute().getAttributes().add("ACTIONS");
        return facade.getTaskDetail("c", context, taskId).getActions();
    }

    @Test
    public void aPayloadValueIsReadByItsXPathAndWrittenBack() throws AxfException {
        jcooper.acquireTask("c", "1001");
        TaskContext context = new TaskContext();
        // Amount is mapped to /Invoice/Amount, so reading gives 250.00 and updateTaskInfo writes
        // 99.00 back, which a fresh read returns. The task is acquired first because the
        // WorkflowServer only updates a task the user holds.
        context.getTaskDetailsAttribute().setPayloadAttributes(
            Collections.<TaskPayloadAttribute>singletonList(new TaskPayloadAttribute<String>("Amount", null, "/Invoice/Amount")));
        TaskInfo task = jcooper.getTaskDetail("c", context, "1001");
        assertEquals("250.00", task.getTaskAttributeValue("Amount"));
        task.setTaskAttributeValue("Amount", "99.00");
        jcooper.updateTaskInfo("c", task);
        assertEquals("99.00", jcooper.getTaskDetail("c", context, "1001").getTaskAttributeValue("Amount"));
    }

    @Test
    public void actionsFollowWhoHoldsTheTask() throws AxfException {
        // 1001 offers ACQUIRE until jcooper holds it, then RELEASE and UPDATE. Task 1004 offers
        // jcooper nothing, and mchan gets nothing on 1001.
        assertEquals(Arrays.asList("ACQUIRE"), actions(jcooper, "1001"));
        jcooper.acquireTask("c", "1001");
        assertEquals(Arrays.asList("RELEASE", "UPDATE"), actions(jcooper, "1001"));
        assertEquals(Collections.emptyList(), actions(jcooper, "1004"));
        assertEquals(Collections.emptyList(), actions(new BPELFacade("c", "mchan"), "1001"));
    }

    @Test
    public void acquiringATaskAnotherUserHoldsIsRefusedWithOrabpel30513() {
        try {
            jcooper.acquireTask("c", "1003");
            fail("expected a refusal");
        } catch (AxfException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ORABPEL-30513"));
        }
    }

    @Test
    public void theNextTaskLeavesOutSkipIdsAndLooksNoFurtherThanTheEndRow() throws AxfException {
        TaskContext context = new TaskContext();
        // With 1002 skipped, an end row of 1 is expected to find nothing while 2 reaches 1001, so
        // 1002's row counts toward the end row even though it is skipped.
        context.getTaskQuery().setTimeout(30000);
        context.getTaskQuery().setSkipIDs(new ArrayList<String>(Arrays.asList("1002")));
        context.getTaskQuery().setEndRow(1);
        assertNull(jcooper.acquireNextAvailableTask(context));
        context.getTaskQuery().setEndRow(2);
        assertEquals("1001", jcooper.acquireNextAvailableTask(context).getTaskID());
    }
}
