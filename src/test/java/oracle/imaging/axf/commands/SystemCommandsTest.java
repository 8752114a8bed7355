/*
 * Runs the system commands of solution Test end to end through AxfTestSupport.run. The tests check
 * the response commands and error message, and what a command leaves in the conversation's
 * parameter sets or cache. A failure is matched by the code before the first colon of the
 * exception message. The expected URLs and codes are those the solution's configuration yields.
 */
package oracle.imaging.axf.commands;

import static oracle.imaging.axf.commands.AxfTestSupport.errorCode;
import static oracle.imaging.axf.commands.AxfTestSupport.only;
import static oracle.imaging.axf.commands.AxfTestSupport.openConversation;
import static oracle.imaging.axf.commands.AxfTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

/**
 * Greeting, redirect, terminate, set autotask and chaining, through executeOtherCommand.
 */
public class SystemCommandsTest {

    /**
     * JUnit makes a new instance for each test method, so this field gives every test its own
     * registered conversation with a random id.
     */
    private final AxfConversation convo = openConversation("jcooper", "jcooper");

    @Test
    public void helloWorldGreetsTheUser() throws AxfException {
        AxfResponse response = run(convo, "HelloWorld");
        assertEquals("SAY", response.getResponseCommands().get(0).getCommand());
        assertEquals("Hello, jcooper", only(response));
        assertEquals("Testing, no error", response.getErrorMessage());
    }

    @Test
    public void externalRedirectAppendsOrFormatsTheParameters() throws AxfException {
        // With no parameters nothing is appended. RedirectQuery is expected to put the request
        // parameter after an existing view=list, and RedirectFormat to put the value into the path
        // with no query at all.
        assertEquals("http://127.0.0.1:8080/vendors/lookup?vendor=V100", only(run(convo, "RedirectExternal", "vendor=V100")));
        assertEquals("http://127.0.0.1:8080/vendors/lookup", only(run(convo, "RedirectExternal")));
        assertEquals("http://127.0.0.1:8080/vendors/lookup?view=list&vendor=V100", only(run(convo, "RedirectQuery", "vendor=V100")));
        assertEquals("http://127.0.0.1:8080/vendors/vendor/V100", only(run(convo, "RedirectFormat", "vendor=V100")));
    }

    @Test
    public void internalRedirectStoresTheParametersInANewParameterSet() throws AxfException {
        AxfResponse response = run(convo, "Redirect", "docId=42");
        assertEquals("http://127.0.0.1:7101/imaging/faces/Pages/Search.jspx", only(response));
        // The response pid is the key of the parameter set the redirect created. That set holds
        // the request parameters plus the COMMAND_NAMESPACE that produced it.
        Map<String, String> parameters = convo.getParameterSets().get(response.getPid()).getParameters();
        assertEquals("42", parameters.get("docId"));
        assertEquals("Redirect", parameters.get("COMMAND_NAMESPACE"));
    }

    @Test
    public void redirectRefusesAnUnknownFormatModeAndAMissingUrl() {
        assertFails("TCM-91014", "RedirectBadMode");
        assertFails("TCM-91001", "RedirectNoUrl");
    }

    @Test
    public void terminateEndsTheConversationAndOpensTheMessagePage() throws AxfException {
        AxfResponse response = run(convo, "Terminate");
        // Two commands come back in this order: end the conversation by its id, then open the
        // message page flagged to terminate. The page's severity and namespace are read from the
        // parameter set the pid names.
        assertEquals("TERMINATE_CONVERSATION", response.getResponseCommands().get(0).getCommand());
        assertEquals(convo.getConversationId(), response.getResponseCommands().get(0).getValue());
        assertEquals("http://127.0.0.1:7101/imaging/faces/Message/Message.jspx?terminateConversation=true",
                     response.getResponseCommands().get(1).getValue());
        Map<String, String> parameters = convo.getParameterSets().get(response.getPid()).getParameters();
        assertEquals("SEVERITY_INFO", parameters.get("PARAM_ERR_TYPE"));
        assertEquals("Test", parameters.get("PARAM_NAMESPACE"));
        assertEquals("Terminate", parameters.get("COMMAND_NAMESPACE"));
    }

    @Test
    public void commandsOnAnUnknownConversationFail() {
        // Once the conversation is removed from the session manager, both commands fail with
        // TCM-90001, with or without parameters.
        AxfServiceLocator.getAxfSessionManager().terminateConversation(convo.getConversationId());
        assertFails("TCM-90001", "Terminate");
        assertFails("TCM-90001", "SetAutotask", "AUTOTASK=true");
    }

    @Test
    public void setAutotaskCachesTheFlagForLaterCommands() throws AxfException {
        run(convo, "SetAutotask", "AUTOTASK=true");
        // The flag is checked in CommandUtil's per-conversation cache and in the first parameter
        // set of this fresh conversation, which has run no other command.
        assertEquals("true", CommandUtil.getCachedString(convo.getConversationId(), "AUTOTASK"));
        assertEquals("true", convo.getParameterSets().values().iterator().next().getParameters().get("AUTOTASK"));
    }

    @Test
    public void eachNamespaceReadsItsOwnParametersAndAnUnknownOneFails() throws AxfException {
        assertEquals("http://127.0.0.1:7101/imaging/faces/Pages/TaskList.jspx", only(run(convo, "TaskList")));
        assertEquals("http://127.0.0.1:7101/imaging/faces/Message/Message.jspx", only(run(convo, "ErrorPage")));
        assertFails("TCM-91024", "NoSuchCommand");
    }

    /**
     * Passes only when the command throws an AxfException whose code before the colon equals code;
     * a normal return fails the test.
     */
    private void assertFails(String code, String commandNamespace, String... parameters) {
        try {
            run(convo, commandNamespace, parameters);
            fail("expected " + code);
        } catch (AxfException e) {
            assertEquals(code, errorCode(e));
        }
    }
}
