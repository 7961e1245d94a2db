import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host, reads and sets the canvas's
 * fields, feeds keys and waits for what the game shows.
 */
final class Game {

    /**
     * Every helper works on this one canvas; RulesTest swaps it.
     */
    static PenguinWarCanvas canvas;

    /** Starts the MIDlet as the phone does; the game thread runs the canvas. */
    static void startMidlet() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Penguinwars"});
        // A current displayable that is not a PenguinWarCanvas fails the cast at once instead of
        // waiting.
        until("the game's canvas is shown", () -> (canvas = (PenguinWarCanvas)
                Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) != null);
    }

    /** Sets up the phone only and builds a canvas of its own, stepped with frame(). */
    static void ownCanvas() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory"});
        canvas = new PenguinWarCanvas(MIDletBridge.getCurrentMIDlet());
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Integer) get(name)).intValue();
    }

    /**
     * Field.get gives the canvas's own array, not a copy, so writes change the game.
     */
    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static int[][] table(String name) {
        return (int[][]) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // Only fields declared by PenguinWarCanvas itself are found.
            Field f = PenguinWarCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 30 seconds for the condition. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pause(5);
        }
        // Checked again after the deadline, so a condition met at the last moment still passes.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits for the field to hold the value. */
    static void waitFor(String name, Object value) {
        // The value must box to the field's type: Integer 3 matches an int field, Long 3 never
        // does.
        until(name + " " + value, () -> value.equals(get(name)));
    }

    /** Feeds a key as the phone does and waits until the game thread has handled it. */
    static void press(int keyCode) {
        // Waiting before too keeps a key from being fed while the previous one is unhandled.
        waitFor("keyPending", Boolean.FALSE);
        canvas.keyPressed(keyCode);
        waitFor("keyPending", Boolean.FALSE);
    }

    /** Moves the title menu's selection down to the item. */
    static void choose(int item) {
        // Never ends for an item outside 0 to 3.
        while (i("menuSelection") != item) {
            press(-2);
        }
    }

    /** Starts a game from the title menu: stage 0's intro, then its first round. */
    static void play() {
        choose(0);
        press(-5);
        waitFor("state", 1);
        assertEquals(0, i("stage"));
        until("20 frames of the intro", () -> i("animationFrame") >= 20);
        press(-5);
        waitFor("state", 5);
    }

    /** Leaves play through the pause menu's left item, back to the title menu. */
    static void toTitle() {
        press(-6);
        press(-5);
        waitFor("state", 3);
    }

    /** Steps the own canvas one frame. */
    static void frame() {
        canvas.renderState(canvas.offscreenGraphics);
    }

    static void frames(int count) {
        for (int k = 0; k < count; k++) {
            frame();
        }
    }

    /** Steps the own canvas until the condition holds, 3000 frames at most. */
    static void framesUntil(String what, BooleanSupplier condition) {
        for (int k = 0; k < 3000 && !condition.getAsBoolean(); k++) {
            frame();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Feeds a key to the own canvas as its run loop does. */
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        // With no game thread, nothing else handles the key or clears keyPending.
        call("handleInput");
        set("keyPending", Boolean.FALSE);
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : PenguinWarCanvas.class.getDeclaredMethods()) {
                // Matched by name and argument count only; the first such overload is called.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(name);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
