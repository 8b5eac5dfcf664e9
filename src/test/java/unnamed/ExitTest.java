/*
 * Opens the pause menu (menu 0, reached with the left soft key during play), takes the option one
 * press up, and expects the game to quit with a save left behind.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends PlayTest {
    @Test
    public void exitFromThePauseMenuSavesTheGameAndQuits() {
        newGame();
        press(LEFT_SOFT);
        waitForMenu(0);
        press(UP);
        press(FIRE);
        waitFor("the game to quit", () -> game.renderer == null, 10000);
        assertTrue(SaveStore.hasSave());
    }
}
