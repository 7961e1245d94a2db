import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() {
        Game.startMidlet();
        Game.waitFor("state", 3);
        // Item 3 of the title menu is the one whose selection ends the MIDlet.
        Game.choose(3);
        Game.press(-5);
        Game.until("the host leaves the game", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Penguinwars));
    }
}
