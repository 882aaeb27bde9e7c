import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 18's 退出: the main menu ends the program. It runs in a JVM of its own (see pom.xml).
 */
public class ExitTest {

    @Test
    public void exitEndsTheProgram() throws Exception {
        Client.mainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(MainApp.instance));
        Client.choose("退出");
        Client.waitFor("the MIDlet to be destroyed", 5000, new Client.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(MainApp.instance) == null;
            }
        });
    }
}
