/*
 * Follows the first start: the splash in state 1, then the sound question as menu 5 answered no,
 * then the main menu. There, the option one step down turns sound on and switches
 * menuOptions[0][1] from text 35 to 34, keeping menu 0 open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PlayTest {
    @Test
    public void splashThenSoundQuestionThenMainMenuWithItsSoundOption() {
        waitFor("the splash", () -> game.state == 1, 10000);
        waitForMenu(5);
        press(DOWN);
        press(FIRE);
        waitForMenu(0);
        assertFalse(game.soundEnabled);
        assertEquals(35, GameAssets.menuOptions[0][1]);

        press(DOWN);
        press(FIRE);
        assertTrue(game.soundEnabled);
        assertEquals(34, GameAssets.menuOptions[0][1]);
        assertEquals(0, game.menuId);
    }
}
