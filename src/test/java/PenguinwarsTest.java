/*
 * Drives the MIDlet as MicroEmulator's headless host starts it, with the game running on its own
 * thread, and checks each screen a player reaches from the title menu. The game is started once in
 * start(), so every test shares one canvas whose fields carry over between tests, and each test
 * must leave it on the title menu (state 3). Keys go through Game.press, which waits for
 * keyPending to be false before and after, so asserts read state the game thread has already
 * handled. Host messages are gathered so a test can see what the game asked the phone to do.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The jobs a player reaches, through the MIDlet as the host starts it and its own game thread.
 * Each test begins and ends on the title menu.
 */
public class PenguinwarsTest {

    /**
     * Read once at start, before any test moves the selection, so the first-screen test does not
     * depend on test order.
     */
    static int firstSelection;
    /**
     * Volatile because the listener appends on whatever thread the host reports on, while the test
     * thread polls the string in Game.until.
     */
    static volatile String hostMessages = "";

    @BeforeClass
    public static void start() {
        // Registered before the MIDlet starts so no message sent during start-up is lost.
        Message.addListener((level, title, text, cause) -> hostMessages += text + "\n");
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

    @Test
    public void titleMenuMovesAndWraps() {
        Game.choose(0);
        // 56 and 50 are the char codes of '8' and '2'; the expected selections show the four items
        // wrapping both ways, down from 3 to 0 and up from 0 to 3.
        int[] keys = {-2, 56, -4, -2, -1, 50, -3, -1};
        int[] selections = {1, 2, 3, 0, 3, 2, 1, 0};
        for (int k = 0; k < keys.length; k++) {
            Game.press(keys[k]);
            assertEquals("key " + keys[k], selections[k], Game.i("menuSelection"));
        }
    }

    @Test
    public void helpShowsBothPagesAndGoesBack() {
        Game.choose(1);
        Game.press(-5);
        Game.waitFor("state", 8);
        // The help screen keeps its page in menuSelection, so select turns 0 into 1 and 53 ('5')
        // turns it back.
        assertEquals(0, Game.i("menuSelection"));
        Game.press(-5);
        assertEquals(1, Game.i("menuSelection"));
        Game.press(53);
        assertEquals(0, Game.i("menuSelection"));
        Game.press(-7);
        Game.waitFor("state", 3);
    }

    @Test
    public void rankingEndsOnPromotionScreen() {
        Game.choose(2);
        Game.press(-5);
        Game.waitFor("showingPromo", Boolean.TRUE);
        // The address is read from the canvas itself, so the check below proves that key 53 made
        // the game hand this exact line to the phone.
        String address = ((String[]) Game.get("promoLines"))[3];
        Game.press(53);
        Game.until("the phone is asked for " + address, () -> hostMessages.contains(address));
        // The promotion screen stays up after the request; only -7 leaves it, back to state 3 with
        // the title's background picture.
        assertEquals(Boolean.TRUE, Game.get("showingPromo"));
        Game.press(-7);
        assertEquals(3, Game.i("state"));
        assertEquals(Boolean.FALSE, Game.get("showingPromo"));
        assertNotNull(Game.get("backgroundImage"));
    }

    @Test
    public void startShowsStageIntroThenRound() {
        Game.play();
        // Eight balls split four and four between the far line (y 35) and the near line (y 110),
        // with the penguin at x 88.
        assertEquals(8, Game.i("ballCount"));
        int far = 0;
        int near = 0;
        for (int[] ball : Game.table("ballData")) {
            far += ball[8] == 35 ? 1 : 0;
            near += ball[8] == 110 ? 1 : 0;
        }
        assertEquals(4, far);
        assertEquals(4, near);
        assertEquals(88, Game.table("paddleData")[0][0]);
        Game.toTitle();
    }

    @Test
    public void penguinMovesPicksUpAndThrows() {
        Game.play();
        // These are the canvas's own arrays, so the polls below see each change the game thread
        // makes.
        int[] penguin = Game.table("paddleData")[0];
        int[][] balls = Game.table("ballData");
        Game.press(52);
        Game.until("penguin moves left", () -> penguin[0] < 88);
        Game.press(-4);
        // The near line's third ball rests at x 108.
        Game.until("penguin moves right", () -> penguin[0] >= 102);
        Game.press(53);
        // Index 8 of the penguin holds the carried ball, 6 here and -1 after the throw; while
        // carried the ball's y reads 100 instead of 110.
        int held = penguin[8];
        assertEquals(6, held);
        assertEquals(100, balls[held][8]);
        Game.press(53);
        assertEquals(-1, penguin[8]);
        // A ball the player threw reads 1 in index 9; one the opponent threw reads 2.
        assertEquals(1, balls[held][9]);
        Game.until("the ball flies", () -> balls[held][8] < 80);
        Game.until("the opponent throws", () -> {
            for (int[] ball : balls) {
                if (ball[9] == 2) {
                    return true;
                }
            }
            return false;
        });
        Game.toTitle();
    }

    @Test
    public void decidedRoundEndsOnPromotionScreen() {
        Game.play();
        // Marking every ball as resting on the far line decides the round for the player: one win
        // and 50 points.
        for (int[] ball : Game.table("ballData")) {
            ball[9] = -1;
        }
        Game.waitFor("showingPromo", Boolean.TRUE);
        assertEquals(1, Game.ints("roundWins")[0]);
        assertEquals(50, Game.i("score"));
        Game.press(-7);
        assertEquals(3, Game.i("state"));
        // Leaving the promotion screen clears both win counts, and the next play() shows a new
        // game starts at stage 0.
        assertArrayEquals(new int[] {0, 0}, Game.ints("roundWins"));
        Game.play();
        Game.toTitle();
    }

    @Test
    public void pauseMenuGoesOnOrBackToTitle() {
        Game.play();
        Game.press(-6);
        assertEquals(14, Game.i("state"));
        int[] keys = {54, 52, -4, -3};
        int[] selections = {1, 0, 1, 0};
        for (int k = 0; k < keys.length; k++) {
            Game.press(keys[k]);
            assertEquals("key " + keys[k], selections[k], Game.i("menuSelection"));
        }
        Game.press(-7);
        assertEquals(5, Game.i("state"));
        Game.press(-6);
        // 54 moves to the pause menu's right item; select there resumes play in state 5, while
        // toTitle picks the left one.
        Game.press(54);
        Game.press(-5);
        assertEquals(5, Game.i("state"));
        // A nonzero score just before leaving shows that returning to the title resets both score
        // and stage.
        Game.set("score", Integer.valueOf(60));
        Game.toTitle();
        assertEquals(0, Game.i("stage"));
        assertEquals(0, Game.i("score"));
    }

    @Test
    public void starSwitchesMusic() {
        Game.play();
        // 42 is the char code of '*'.
        Game.press(42);
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        Game.press(42);
        assertEquals(Boolean.TRUE, Game.get("musicOn"));
        Game.toTitle();
    }
}
