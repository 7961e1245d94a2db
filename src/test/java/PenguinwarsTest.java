import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs a player reaches, through the MIDlet as the host starts it and its own game thread.
 * Each test begins and ends on the title menu.
 */
public class PenguinwarsTest {

    static int firstSelection;

    @BeforeClass
    public static void start() {
        Game.startMidlet();
        Game.waitFor("state", 3);
        firstSelection = Game.i("menuSelection");
    }

    @Test
    public void loadsEveryPictureAndShowsTitleMenu() {
        for (Image image : (Image[]) Game.get("images")) {
            assertNotNull(image);
        }
        assertNotNull(Game.get("backgroundImage"));
        assertEquals(0, firstSelection);
    }
}
