/*
 * Drives the task commands of solution Test against the in-memory WorkflowServer and checks both
 * the response and the task state the server then holds. The server is reloaded from its data file
 * before each test, and each test gets a fresh conversation for jcooper, so acquisitions and
 * completions don't carry over. Most tests open a task first because the later commands read the
 * TASK_ID that OpenTask or Autotask leaves in the conversation.
 */
package oracle.imaging.axf.commands.bpel;

import static oracle.imaging.axf.commands.AxfTestSupport.errorCode;
import static oracle.imaging.axf.commands.AxfTestSupport.only;
import static oracle.imaging.axf.commands.AxfTestSupport.openConversation;
import static oracle.imaging.axf.commands.AxfTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import axfstubs.WorkflowServer;

import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

/**
 * The task commands against the workflow server stand-in (workflow-tasks.properties), through
 * executeOtherCommand.
 */
public class TaskCommandsTest {

    /**
     * The viewer and task list pages of solution Test, the two answers most task commands here
     * give.
     */
    private static final String TASK_VIEW = "http://127.0.0.1:7101/imaging/faces/Pages/TaskViewer.jspx";
    private static final String TASK_LIST = "http://127.0.0.1:7101/imaging/faces/Pages/TaskList.jspx";

    private final AxfConversation convo = openConversation("jcooper", "jcooper");

    @Before
    public void loadTasks() {
        WorkflowServer.reset();
    }

    /**
     * getTask returns a copy, so each call reads the server's current state.
     */
    private Map<String, String> task(String taskId) {
        return WorkflowServer.getInstance().getTask(taskId);
    }

    @Test
    public void openAcquiresTheTaskAndCachesItsId() throws AxfException {
        // Opening acquires the task for the user and stores its id both as a conversation item and
        // in the parameter set the pid names.
        AxfResponse response = run(convo, "OpenTask", "TASK_ID=1001");
        assertEquals(TASK_VIEW, only(response));
        assertEquals("jcooper", task("1001").get("ACQUIREDBY"));
        assertEquals("1001", convo.getConversationItem("TASK_ID"));
        assertEquals("1001", convo.getParameterSets().get(response.getPid()).getParameters().get("TASK_ID"));
    }

    @Test
    public void openSendsATaskItCannotTakeToTheMessagePage() throws AxfException {
        // A refusal the server can explain comes back as a message page URL with the reason
        // form-encoded in errorMsg, and the holder is unchanged. An id the server doesn't know
        // throws TCM-91234 instead.
        assertTrue(only(run(convo, "OpenTask", "TASK_ID=1003")).endsWith(
            "/Message.jspx?errorMsg=Task+1003+is+already+acquired+by+another+user."));
        assertEquals("mchan", task("1003").get("ACQUIREDBY"));
        assertTrue(only(run(convo, "OpenTask", "TASK_ID=1004")).endsWith("errorMsg=The+task+you+selected+cannot+be+acquired."));
        try {
            run(convo, "OpenTask", "TASK_ID=9999");
            fail("expected TCM-91234");
        } catch (AxfException e) {
            assertEquals("TCM-91234", errorCode(e));
        }
    }

    @Test
    public void autotaskAcquiresTheNextTaskOrRunsTheNoTaskCommand() throws AxfException {
        // Autotask acquires 1002 as jcooper's first available task and leaves TASK_ID, AUTOTASK
        // and TASK_CONTEXT for later commands. A user with no tasks gets the task list.
        assertEquals(TASK_VIEW, only(run(convo, "Autotask")));
        assertEquals("1002", convo.getConversationItem("TASK_ID"));
        assertEquals("true", convo.getConversationItem("AUTOTASK"));
        assertNotNull(convo.getConversationItem("TASK_CONTEXT"));
        assertEquals(TASK_LIST, only(run(openConversation("nobody", "nobody"), "Autotask")));
    }

    @Test
    public void completeWritesTheMappedValuesAndCompletesTheTask() throws AxfException {
        run(convo, "OpenTask", "TASK_ID=1001");
        // Comments is expected in the payload XML and Priority in the PRIORITY attribute, with
        // outcome APPROVE. Completing also clears TASK_ID from the conversation.
        assertEquals(TASK_LIST, only(run(convo, "CompleteTask", "Comments=Fine", "Priority=1")));
        assertEquals("COMPLETED", task("1001").get("STATE"));
        assertEquals("APPROVE", task("1001").get("OUTCOME"));
        assertEquals("1", task("1001").get("PRIORITY"));
        assertTrue(task("1001").get("PAYLOAD").contains("<Comments>Fine</Comments>"));
        assertNull(convo.getConversationItem("TASK_ID"));
    }

    @Test
    public void completeWithAnUnmappedParameterLeavesTheTaskUntouched() throws AxfException {
        run(convo, "OpenTask", "TASK_ID=1001");
        try {
            // Fails with TCM-91001, and the task is left unfinished, still ASSIGNED.
            run(convo, "CompleteTask", "Nope=1");
            fail("expected TCM-91001");
        } catch (AxfException e) {
            assertEquals("TCM-91001", errorCode(e));
        }
        assertEquals("ASSIGNED", task("1001").get("STATE"));
    }

    @Test
    public void completeWithAutotaskOnMovesToTheNextTask() throws AxfException {
        run(convo, "Autotask");
        // With autotask on, completing 1002 acquires the next task, 1001, instead of returning to
        // the list.
        assertEquals(TASK_VIEW, only(run(convo, "CompleteTask")));
        assertEquals("COMPLETED", task("1002").get("STATE"));
        assertEquals("1001", convo.getConversationItem("TASK_ID"));
    }

    @Test
    public void releaseWithAutotaskOnSkipsTheReleasedTask() throws AxfException {
        run(convo, "Autotask");
        // The released task 1002 is not picked again even though jcooper could acquire it; 1001 is
        // taken instead.
        assertEquals(TASK_VIEW, only(run(convo, "ReleaseTask")));
        assertNull(task("1002").get("ACQUIREDBY"));
        assertEquals("1001", convo.getConversationItem("TASK_ID"));
    }

    @Test
    public void releaseWithAutotaskOffClearsTheTaskAndReturnsToTheList() throws AxfException {
        run(convo, "OpenTask", "TASK_ID=1001");
        assertEquals(TASK_LIST, only(run(convo, "ReleaseTask")));
        assertNull(task("1001").get("ACQUIREDBY"));
        assertNull(convo.getConversationItem("TASK_ID"));
    }

    @Test
    public void updateWritesTheMappedValuesAndRunsThePostUpdateCommand() throws AxfException {
        run(convo, "OpenTask", "TASK_ID=1001");
        // Unlike CompleteTask, UpdateTask ignores the unmapped Bogus parameter, and no Bogus
        // attribute reaches the task.
        assertEquals(TASK_VIEW, only(run(convo, "UpdateTask", "Amount=260.00", "Priority=1", "Bogus=x")));
        assertTrue(task("1001").get("PAYLOAD").contains("<Amount>260.00</Amount>"));
        assertEquals("1", task("1001").get("PRIORITY"));
        assertFalse(task("1001").containsKey("Bogus"));
    }

    @Test
    public void validateRunsThePassOrTheFailCommand() throws AxfException {
        run(convo, "OpenTask", "TASK_ID=1001");
        // 1001 passes and is completed. 1005 fails and stays ASSIGNED, and the response carries
        // the viewer page plus the validation message.
        assertEquals(TASK_LIST, only(run(convo, "ValidateTask")));
        assertEquals("COMPLETED", task("1001").get("STATE"));

        run(convo, "OpenTask", "TASK_ID=1005");
        AxfResponse response = run(convo, "ValidateTask");
        assertEquals(TASK_VIEW, only(response));
        assertEquals("The invoice number must look like INV-1234.", response.getErrorMessage());
        assertEquals("ASSIGNED", task("1005").get("STATE"));
    }

    @Test
    public void validateFailsATaskWithoutTheValue() throws AxfException {
        // A missing value gives the error message and no response commands at all.
        AxfResponse response = run(convo, "ValidateAssignee", "TASK_ID=1002");
        assertEquals("The task must be assigned to a user.", response.getErrorMessage());
        assertTrue(response.getResponseCommands().isEmpty());
    }
}
