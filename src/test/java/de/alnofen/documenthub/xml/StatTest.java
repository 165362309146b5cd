/*
 * Logs in directly through WSCommands and then asks for one item's stat. The call order is
 * required: loginData supplies the login data and the woSid, login must succeed with those, and
 * only then is stat called with that woSid. The expected sizes are 7, the byte length of
 * "quarter", and the modified time must equal the millisecond value set on the file.
 */
package de.alnofen.documenthub.xml;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.net.WSCommands;
import de.alnofen.documenthub.net.WSContext;

@RunWith(RobolectricTestRunner.class)
public class StatTest {

    @Test
    public void statAnswerGivesSizesAndDateOfTheItem() throws Exception {
        try (TestServer server = TestServer.start()) {
            // The modified time is a whole second (it ends in 000 ms), so it still matches exactly
            // if it is reported only to the second.
            server.put("Docs/Reports/q1.pdf", "quarter".getBytes(StandardCharsets.UTF_8))
                    .setLastModified(1718006400000L);
            Context context = RuntimeEnvironment.getApplication();
            // The WSContext is set up by hand with the server id and the Server entry returned by
            // addServer, instead of through CommFragment.
            WSContext ws = new WSContext(context);
            ws.setServerId(4401);
            ws.setServer(server.addServer(context, 4401, "Office", TestServer.PASSWORD));
            WSCommands commands = new WSCommands(ws, new AtomicBoolean());
            LoginData login = commands.loginData();
            assertEquals(200, commands.login(TestServer.USER, TestServer.PASSWORD.getBytes(StandardCharsets.UTF_8), login).getResponseCode());

            Stat stat = commands.stat(login.woSid, "Docs", "Reports", "q1.pdf");

            assertEquals(200, stat.getResponseCode());
            assertEquals(7, stat.size);
            assertEquals(7, stat.dataSize);
            assertEquals(1718006400000L, stat.modified.getTime());
        }
    }
}
