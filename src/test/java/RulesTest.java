/*
 * Checks the game's rules on a canvas the test builds itself with no game thread, so each
 * Game.frame is one step of renderState and each Game.key runs handleInput once. The canvas is
 * loaded once; before each test only round wins, score and round index are cleared, and round()
 * sets stage and state directly so a single frame can decide an outcome. In a ball row index 9
 * holds -1 for a ball resting on the far line and 0 on the near line, x sits in indices 0 and 7
 * and y in 1 and 8. The last two tests use a new MIDlet against the record store instead.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules behind the demo limit, on a canvas of the test's own with no game thread: frames are
 * stepped with renderState and keys fed as the run loop does.
 */
public class RulesTest {

    /**
     * Kept so reset can put the loaded canvas back after a test, such as the top-five one, swaps
     * in another.
     */
    static PenguinWarCanvas loaded;
    /**
     * Read from Game.canvas when JUnit builds each test instance; being the canvas's own arrays,
     * writes to them change the game directly.
     */
    int[][] balls = Game.table("ballData");
    int[][] paddles = Game.table("paddleData");
    int[] roundWins = Game.ints("roundWins");

    @BeforeClass
    public static void load() {
        Game.ownCanvas();
        // A new canvas begins on its loading screen; frames are stepped until loading reaches the
        // title menu.
        Game.framesUntil("title menu", () -> Game.i("state") == 3);
        loaded = Game.canvas;
    }

    @Before
    public void reset() {
        Game.canvas = loaded;
        // Every test shares one canvas, so wins and score would otherwise carry into the next
        // test.
        Arrays.fill(roundWins, 0);
        Game.set("score", 0);
        Game.set("roundIndex", 0);
    }

    /** Starts a round of the stage, as the stage intro does. */
    static void round(int stage) {
        Game.set("stage", stage);
        // startRound lays out the stage's balls; setting state 5 afterwards skips the intro that
        // would lead into play.
        Game.call("startRound");
        Game.set("state", 5);
    }

    /** Puts the first count balls on the far line and the rest on the near line. */
    void onFarLine(int count) {
        for (int k = 0; k < 8; k++) {
            // Only the side field changes; positions stay as startRound left them, which is all
            // the round-end count reads.
            balls[k][9] = k < count ? -1 : 0;
        }
    }

    static void rest(int[] ball, int x, int y, int side) {
        // Both copies of x and of y are set and indices 3 and 6 zeroed, so the ball sits still on
        // that spot.
        ball[0] = ball[7] = x;
        ball[1] = ball[8] = y;
        ball[3] = ball[6] = 0;
        ball[9] = side;
    }

    /** Ends the time of a round with four balls on each line, then brings in the bomb. */
    void suddenDeath() {
        round(0);
        // At tick 1500 a frame with four balls on each line ends in state 11, the draw.
        Game.set("gameTicks", 1500);
        onFarLine(4);
        Game.frame();
        assertEquals(11, Game.i("state"));
        // As after every result screen in these tests, 20 frames then key 53 lead on; here they
        // bring play back with a ninth ball.
        Game.frames(20);
        Game.key(53);
    }

    @Test
    public void roundEndsByTheBallsOnEachLine() {
        round(0);
        // All eight far ends the round at once in state 9 with 50 points; all eight near gives
        // state 10 and a loss, without waiting for time.
        onFarLine(8);
        Game.frame();
        assertEquals(9, Game.i("state"));
        assertEquals(50, Game.i("score"));
        assertEquals(1, roundWins[0]);
        round(0);
        onFarLine(0);
        Game.frame();
        assertEquals(10, Game.i("state"));
        assertEquals(1, roundWins[1]);
        // Once time is up the side with fewer balls on its own line wins; a draw is sudden death.
        int[][] farCountAndState = {{5, 9}, {3, 10}, {4, 11}};
        // With 5 far the near line holds 3, fewer, so the player wins (9); 3 far means the far
        // side has fewer (10); 4 and 4 is the draw (11).
        for (int[] c : farCountAndState) {
            round(0);
            Game.set("gameTicks", 1500);
            onFarLine(c[0]);
            Game.frame();
            assertEquals("far " + c[0], c[1], Game.i("state"));
        }
    }

    @Test
    public void suddenDeathBombBlowsUpTheSideItRestsOn() {
        suddenDeath();
        assertEquals(5, Game.i("state"));
        // The bomb is ball index 8, whose index 5 reads 2.
        assertEquals(9, Game.i("ballCount"));
        assertEquals(2, balls[8][5]);
        rest(balls[8], 30, 110, 0);
        // Resting on the near line, the bomb goes off on the 100th frame: after 99 play goes on,
        // the next frame loses the round.
        Game.frames(99);
        assertEquals(5, Game.i("state"));
        Game.frame();
        assertEquals(10, Game.i("state"));
        assertEquals(1, roundWins[1]);
        suddenDeath();
        rest(balls[8], 150, 35, -1);
        // Setting countdown to 1 makes the next frame the bomb's last; on the far line it gives
        // the round to the player.
        Game.set("countdown", 1);
        Game.frame();
        assertEquals(9, Game.i("state"));
        assertEquals(1, roundWins[0]);
    }

    @Test
    public void twoRoundWinsMoveOnToTheNextStage() {
        // With one win already this round is the second, so the game goes on to stage 1's intro
        // and both win counts are cleared.
        roundWins[0] = 1;
        round(0);
        onFarLine(8);
        Game.frame();
        Game.frames(20);
        Game.key(53);
        Game.framesUntil("stage intro", () -> Game.i("state") == 1);
        assertEquals(1, Game.i("stage"));
        assertArrayEquals(new int[] {0, 0}, roundWins);
    }

    @Test
    public void twoRoundLossesPutTheScoreInTheTopFive() throws Exception {
        int[] top = Game.ints("highScores");
        // The array is the canvas's own; 250 lands third and pushes 0 out.
        System.arraycopy(new int[] {500, 300, 200, 100, 0}, 0, top, 0, 5);
        Game.set("score", 250);
        roundWins[1] = 1;
        round(0);
        onFarLine(0);
        Game.frame();
        Game.frames(20);
        Game.key(53);
        int[] expected = {500, 300, 250, 200, 100};
        assertArrayEquals(expected, top);
        // Opening without creating throws if the store is missing, so this line checks the top
        // five were saved to the store named Penguinwars.
        RecordStore.openRecordStore("Penguinwars", false).closeRecordStore();
        // Cleared so only reading the store back can restore the expected values.
        Arrays.fill(top, 0);
        // A new canvas's loading screen reads the top five back.
        Game.canvas = new PenguinWarCanvas(null);
        Game.frame();
        assertArrayEquals(expected, top);
    }

    @Test
    public void bonusStage1ScoresTheBallsOnTheFarSide() {
        round(1);
        // Ball 0 is scored by tick 26 and ball 1 only by tick 76, fifty ticks apart.
        Game.framesUntil("tick 26", () -> Game.i("gameTicks") == 26);
        assertEquals(1, balls[0][5]);
        assertEquals(0, balls[1][5]);
        Game.framesUntil("tick 76", () -> Game.i("gameTicks") == 76);
        assertEquals(1, balls[1][5]);
        // The opponent sends the balls back; two come to rest on the far line.
        Game.framesUntil("every ball in", () -> Game.i("gameTicks") == 430);
        // Placing two balls on the far line makes at least two count whatever the opponent sends
        // back.
        rest(balls[0], 40, 35, -1);
        rest(balls[1], 140, 35, -1);
        Game.framesUntil("the stage ends", () -> Game.i("state") == 9);
        int far = 0;
        for (int k = 0; k < 8; k++) {
            assertEquals(0, balls[k][3]);
            far += balls[k][9] == -1 ? 1 : 0;
        }
        assertTrue(far >= 2);
        // Each ball left on the far side is worth 10 points, so two far balls give 20.
        assertEquals(10 * far, Game.i("score"));
    }

    @Test
    public void bonusStage3ScoresRaisedTargetsAndEndsAfter750Ticks() {
        round(3);
        int[][] targets = Game.table("targetStates");
        // Target 1 at (80, 80) stands raised; the penguin takes ball 2 at x 78 and throws it.
        targets[1][0] = 2;
        targets[1][2] = 100;
        paddles[0][0] = 80;
        Game.key(53);
        // Select with the penguin at x 80 picks up ball 2; the second select throws it.
        assertEquals(2, paddles[0][8]);
        Game.key(53);
        Game.framesUntil("the target is hit", () -> targets[1][0] == 4);
        assertEquals(10, Game.i("score"));
        // After the hit ball 2 is back on the near line at rest, and the target reads 4.
        assertEquals(110, balls[2][8]);
        assertEquals(0, balls[2][3]);
        Game.framesUntil("the stage ends", () -> Game.i("state") == 9);
        // The stage ends on tick 750 whatever else is hit.
        assertEquals(750, Game.i("gameTicks"));
    }

    @Test
    public void bonusStage5PushingTheAimerToTheFarSideWins() {
        round(5);
        int[] aimer = Game.ints("aimer");
        aimer[0] = 107;
        aimer[1] = 53;
        Game.set("aimStep", 0);
        // With the aimer at (107, 53), aimStep 0 and the penguin at x 108, the throw meets the
        // aimer and pushes it from y 53 to 43, ending the stage with 110 points.
        paddles[0][0] = 108;
        Game.key(53);
        Game.key(53);
        Game.framesUntil("the stage ends", () -> Game.i("state") == 9);
        assertEquals(43, aimer[1]);
        assertEquals(110, Game.i("score"));
    }

    @Test
    public void aimerComesInAtTick300AndScoresPlayerHits() {
        round(6);
        Game.set("gameTicks", 299);
        Game.frame();
        // Stage 6 does not bring in the aimer after tick 299, while stage 0 does on that frame.
        assertEquals(Boolean.FALSE, Game.get("aimerActive"));
        round(0);
        Game.set("gameTicks", 299);
        Game.frame();
        assertEquals(Boolean.TRUE, Game.get("aimerActive"));
        int[] aimer = Game.ints("aimer");
        aimer[0] = 107;
        Game.set("aimStep", 0);
        paddles[0][0] = 108;
        Game.key(53);
        Game.key(53);
        // The ball reaches the aimer long before the opponent can throw one.
        Game.frames(15);
        // After the hit the aimer's index 5 reads 1 and the player gains 10 points.
        assertEquals(1, aimer[5]);
        assertEquals(10, Game.i("score"));
    }

    @Test
    public void fixedPointMath() {
        PenguinWarCanvas c = Game.canvas;
        // Angles run from the positive x axis toward positive y, so (0, 5) is 90 and (0, -5) is
        // 270.
        assertEquals(0, c.angleDegrees(5, 0));
        assertEquals(90, c.angleDegrees(0, 5));
        assertEquals(180, c.angleDegrees(-5, 0));
        assertEquals(270, c.angleDegrees(0, -5));
        // Every third point from -40 to 40 on both axes: the angle must be within 1.1 degrees of
        // atan2, and vectorLength of inputs scaled by 256 within 3 percent of the true length
        // times 256.
        for (int dx = -40; dx <= 40; dx += 3) {
            for (int dy = -40; dy <= 40; dy += 3) {
                double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
                double off = Math.abs(c.angleDegrees(dx, dy) - angle);
                // Compared the shorter way round the circle, so 359 against 0 counts as 1 apart.
                assertTrue(dx + "," + dy, Math.min(off, 360 - off) <= 1.1);
                double length = 256 * Math.hypot(dx, dy);
                assertEquals(length, (Integer) Game.call("vectorLength", dx * 256, dy * 256), 0.03 * length);
            }
        }
        // On the near line (y 110) x stays put; at y 40 x moves toward 88 by 45/70 of its offset,
        // so 158 becomes 133 and 18 becomes 43.
        assertEquals(158, Game.call("perspectiveX", 158, 110));
        assertEquals(18, Game.call("perspectiveX", 18, 110));
        assertEquals(88 + 70 * 45 / 70, Game.call("perspectiveX", 158, 40));
        assertEquals(88 - 70 * 45 / 70, Game.call("perspectiveX", 18, 40));
    }

    /**
     * Deletes the game's store first so each score test starts empty; the exception when no store
     * exists yet is ignored.
     */
    static Penguinwars onNewStore() {
        Penguinwars midlet = new Penguinwars();
        try {
            RecordStore.deleteRecordStore(midlet.recordName);
        } catch (Exception e) {
            // none yet
        }
        return midlet;
    }

    @Test
    public void loadScoreOnANewStoreGivesZeroAndCreatesRecord1() throws Exception {
        Penguinwars midlet = onNewStore();
        // Set nonzero first so the 0 afterwards proves loadScore read it; a new store also gets
        // record 1 of four bytes.
        midlet.bestScore = 7;
        midlet.loadScore();
        assertEquals(0, midlet.bestScore);
        RecordStore store = RecordStore.openRecordStore(midlet.recordName, false);
        assertEquals(4, store.getRecord(1).length);
        store.closeRecordStore();
    }

    @Test
    public void saveScoreOnANewStoreKeepsTheScore() {
        Penguinwars midlet = onNewStore();
        midlet.bestScore = 1234;
        midlet.saveScore();
        // Cleared before loading so 1234 can only come from the store.
        midlet.bestScore = 0;
        midlet.loadScore();
        assertEquals(1234, midlet.bestScore);
    }
}
