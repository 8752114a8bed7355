/*
 * Checks the order in which CommandUtil.getTaskId looks for TASK_ID and the error it raises when
 * no source has one. The conversations here are built directly and are not registered with the
 * session manager.
 */
package oracle.imaging.axf.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.resources.AxfException;

public class CommandUtilTest {

    @Test
    public void getTaskIdLooksInTheRequestThenTheItemsThenTheParameterSets() throws AxfException {
        // Sources are added from lowest to highest precedence, so each assertion shows the newest
        // source winning. The parameter set gives 3, then a conversation item overrides it with 2,
        // then a request parameter gives 1.
        AxfConversation convo = new AxfConversation("c1", "jcooper");
        AxfRequest request = new AxfRequest();
        ParameterSet pSet = new ParameterSet("c1");
        pSet.addParameter("TASK_ID", "3");
        convo.setParameterSet(pSet);
        assertEquals("3", CommandUtil.getTaskId(request, convo));
        convo.setConversationItem("TASK_ID", "2");
        assertEquals("2", CommandUtil.getTaskId(request, convo));
        request.getRequestParameters().put("TASK_ID", "1");
        assertEquals("1", CommandUtil.getTaskId(request, convo));
    }

    @Test
    public void getTaskIdWithoutAnyTaskIdFails() {
        try {
            CommandUtil.getTaskId(new AxfRequest(), new AxfConversation("c2", "jcooper"));
            fail("expected TCM-90003");
        } catch (AxfException e) {
            assertEquals("TCM-90003", AxfTestSupport.errorCode(e));
        }
    }
}
