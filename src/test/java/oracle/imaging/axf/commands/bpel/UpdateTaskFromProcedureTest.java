/*
 * Runs commands that call the stored procedure against tasks opened in the in-memory
 * WorkflowServer, which is reloaded before each test. The tests check what the result writes into
 * the task and which page it leads to.
 */
package oracle.imaging.axf.commands.bpel;

import static oracle.imaging.axf.commands.AxfTestSupport.errorCode;
import static oracle.imaging.axf.commands.AxfTestSupport.only;
import static oracle.imaging.axf.commands.AxfTestSupport.openConversation;
import static oracle.imaging.axf.commands.AxfTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import axfstubs.WorkflowServer;

import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

/**
 * The stored procedure axf_vendor_lookup on the PostgreSQL that stubs/db/start-db.sh starts.
 */
public class UpdateTaskFromProcedureTest {

    private final AxfConversation convo = openConversation("jcooper", "jcooper");

    @Before
    public void loadTasks() {
        WorkflowServer.reset();
    }

    @Test
    public void theProcedureResultIsWrittenToTheTaskAndPicksTheDataCommand() throws AxfException {
        run(convo, "OpenTask", "TASK_ID=1001");
        // A result with data is written into the task's payload and its LOOKUPMESSAGE attribute,
        // and the data command answers with the viewer.
        assertEquals("http://127.0.0.1:7101/imaging/faces/Pages/TaskViewer.jspx", only(run(convo, "VendorLookup")));
        assertTrue(WorkflowServer.getInstance().getTask("1001").get("PAYLOAD").contains("<VendorName>Acme Supplies</VendorName>"));
        assertEquals("Vendor V100 found", WorkflowServer.getInstance().getTask("1001").get("LOOKUPMESSAGE"));
    }

    @Test
    public void theReturnCodePicksTheNoDataOrErrorCommand() throws AxfException {
        // The same command on tasks 1002 and 1005 is expected to pick the no-data command's task
        // list and the error command's message page, according to the procedure's return code.
        run(convo, "OpenTask", "TASK_ID=1002");
        assertEquals("http://127.0.0.1:7101/imaging/faces/Pages/TaskList.jspx", only(run(convo, "VendorLookup")));
        run(convo, "OpenTask", "TASK_ID=1005");
        assertEquals("http://127.0.0.1:7101/imaging/faces/Message/Message.jspx", only(run(convo, "VendorLookup")));
    }

    @Test
    public void aDataSourceTheNamingServiceDoesNotKnowFails() {
        try {
            // The task id is passed directly so that the failure comes from the data source
            // lookup, TCM-91016.
            run(convo, "LookupNoSource", "TASK_ID=1001");
            fail("expected TCM-91016");
        } catch (AxfException e) {
            assertEquals("TCM-91016", errorCode(e));
        }
    }
}
