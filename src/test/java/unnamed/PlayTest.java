package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, once a JVM, and plays it with the emulator's key codes.
 * With the system class loader, the GameView2 that LoverMIDlet creates is the one the tests read.
 */
public abstract class PlayTest {
    /**
     * Negative values are the emulator's codes for directions, fire and the soft keys; digits use
     * their character codes 48 to 57.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static GameView2 game;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // There is one emulator per JVM: later test classes reuse the game the first one started.
        if (game != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(
                new String[] {"--usesystemclassloader", "com.renrolia.games.lover.LoverMIDlet"}));
        // As a daemon thread, the running emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // wait until LoverMIDlet has created the game, so that no second one is made here
        Field instance = GameView2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        while (instance.get(null) == null) {
            assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        game = (GameView2) instance.get(null);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        sleep(40);
        game.keyReleased(key);
        // a change of state clears the key queue: give it time to settle
        sleep(250);
    }

    static void waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // never fails, even with ms at 0.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void waitForMenu(int menu) {
        waitFor("menu " + menu, () -> game.state == 2 && game.menuId == menu, 10000);
    }

    static void waitForRoom(int room) {
        // The room counts as reached only when no state change is pending; the extra 300 ms lets
        // it settle.
        waitFor("room " + room, () -> game.state == 3 && game.pendingState == -1 && game.stage != null
                && game.stage.roomId == room, 15000);
        sleep(300);
    }

    /** Answers the sound question with no, unless it has been answered, or leaves the second menu. */
    static void toMainMenu() {
        // Menu 5 is the sound question and menu 1 is the second menu; both lead on to menu 0.
        waitFor("the first menu", () -> game.state == 2 && game.menuId <= 5 && game.menuId != 2, 15000);
        if (game.menuId == 5) {
            // DOWN then FIRE answers no.
            press(DOWN);
            press(FIRE);
        } else if (game.menuId == 1) {
            press(LEFT_SOFT);
        }
        waitForMenu(0);
    }

    /** Opens the main menu's second menu (ranking, help, credits, more games). */
    static void moreMenu() {
        toMainMenu();
        // Option 2 of the main menu opens menu 1.
        while (game.optionIndex != 2) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(1);
    }

    /** From the main menu or a calm moment of a game, types the name and reaches the presentation. */
    static void toPresentation(int... nameKeys) {
        // In play, RIGHT_SOFT first brings back the HUD and waits for no pending state; then
        // LEFT_SOFT pauses.
        if (game.state == 3) {
            if (!game.hudVisible) {
                press(RIGHT_SOFT);
                waitFor("a calm moment", () -> game.hudVisible && game.pendingState == -1, 10000);
            }
            press(LEFT_SOFT);
        }
        toMainMenu();
        while (game.optionIndex != 0) {
            press(UP);
        }
        press(FIRE);
        // Menu 2 offers the saved game; DOWN picks the other option, and menu 3 is also answered
        // with DOWN then FIRE.
        if (game.state == 2 && game.menuId == 2) {
            press(DOWN);
            press(FIRE);
            waitForMenu(3);
            press(DOWN);
            press(FIRE);
        }
        waitFor("the name screen", () -> game.state == 7, 5000);
        for (int key : nameKeys) {
            press(key);
        }
        press(FIRE);
        waitFor("the presentation", () -> game.state == 9, 5000);
    }

    /** Starts a new game named ADG and waits for the salon. */
    static void newGame() {
        // Keys 2, 3 and 4, each tapped once, type A, D and G.
        toPresentation(50, 51, 52);
        press(FIRE);
        waitForRoom(0);
    }

    /** Moves the focus with left and right to the hotspot given. */
    static void focus(int hotspot) {
        // Each press moves the focus by one hotspot.
        while (game.stage.focus < hotspot) {
            press(RIGHT);
        }
        while (game.stage.focus > hotspot) {
            press(LEFT);
        }
    }

    /** Walks through the door at the hotspot given into the room given. */
    static void walk(int hotspot, int room) {
        focus(hotspot);
        press(FIRE);
        waitForRoom(room);
    }
}
