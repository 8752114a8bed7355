/*
 * Runs the GrantAccess command against one ContentServer started on port 16201 for the whole
 * class, then reads back what the server recorded. Each call opens a new conversation for jcooper
 * with a chosen authenticated user, so the trusted-user check can vary per test. The server is
 * shared across tests, so grant counts are compared before and after.
 */
package oracle.imaging.axf.commands.ucm;

import static oracle.imaging.axf.commands.AxfTestSupport.errorCode;
import static oracle.imaging.axf.commands.AxfTestSupport.only;
import static oracle.imaging.axf.commands.AxfTestSupport.openConversation;
import static oracle.imaging.axf.commands.AxfTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import axfstubs.ContentServer;

import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.resources.AxfException;

/**
 * AF_GRANT_ACCESS against the content server stand-in on 127.0.0.1:16201.
 */
public class AfGrantAccessCommandTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(16201);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Only businessObjectValue1 and the authenticated user vary. The label is sent URL-encoded,
     * extraNote is an extra parameter, and RESP_ID goes in the user context.
     */
    private AxfResponse grant(String authenticatedUser, String value1) throws AxfException {
        return run(openConversation("jcooper", authenticatedUser), "GrantAccess", "application=PAYABLES",
                   "businessObjectType=AP_INVOICES", "businessObjectKey1=INVOICE_ID", "businessObjectValue1=" + value1,
                   "labelValue1=Invoice%2010023", "extraNote=hi", "ctx:RESP_ID=20639");
    }

    @Test
    public void theGrantReachesTheContentServerAndItsGuidOpensTheAttachments() throws AxfException {
        String url = only(grant("axftrusted", "10023"));
        // The guid is cut from the URL, which is then compared whole. The recorded fields show the
        // label decoded and bracketed, RESP_ID sent as AFResponsibilityId, extraNote passed under
        // its own name, and the call made as axfadmin rather than jcooper.
        String afGuid = url.substring(url.indexOf("&afGuid=") + 8);
        assertEquals("http://127.0.0.1:16201/cs/attachments?view=list&afGuid=" + afGuid, url);
        Map<String, String> fields = server.getGrants().get(afGuid);
        assertEquals("jcooper", fields.get("dUserName"));
        assertEquals("PAYABLES", fields.get("dAFApplication"));
        assertEquals("INVOICE_ID", fields.get("pk1_key"));
        assertEquals("10023", fields.get("pk1_value"));
        assertEquals("[Invoice 10023]", fields.get("AFLabel"));
        assertEquals("20639", fields.get("AFResponsibilityId"));
        assertEquals("hi", fields.get("extraNote"));
        assertEquals("axfadmin", fields.get("X-IdcUser"));
    }

    @Test
    public void anUncommittedRecordIsToldAndNotSent() throws AxfException {
        int grants = server.getGrants().size();
        // An empty key value is answered with a message and no commands, and the grant count is
        // unchanged.
        AxfResponse response = grant("axftrusted", "");
        assertEquals("Record must be committed before adding attachments", response.getErrorMessage());
        assertTrue(response.getResponseCommands().isEmpty());
        assertEquals(grants, server.getGrants().size());
    }

    @Test
    public void anAuthenticatedUserWhoIsNotTheTrustedUserIsRefused() {
        try {
            grant("jcooper", "10023");
            fail("expected TCM-91022");
        } catch (AxfException e) {
            assertEquals("TCM-91022", errorCode(e));
        }
    }
}
