/*
 * Forces a game over right after saving by setting the second stat to 0. It then checks that the
 * save is deleted and the game is ranked under the name ADG with a positive time. Last, it follows
 * menu 4 to the name screen and back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends PlayTest {
    @Test
    public void theFirstGameOverRanksTheGameAndShowsItsMenu() {
        newGame();
        SaveStore.saveGame(game);
        game.stats[1] = 0;
        // the check runs five minutes after the last change of a stat
        game.lastSpawnCheck -= 300000L;
        // The game over shows menu 4 and also ranks the game; the save made above must be gone by
        // then.
        waitForMenu(4);
        assertFalse(SaveStore.hasSave());
        Object[][] ranking = SaveStore.loadRanking();
        assertEquals(1, ranking.length);
        assertEquals("ADG", ranking[0][0]);
        assertTrue(((Long) ranking[0][1]).longValue() > 0);

        // Fire on menu 4 opens the name screen, state 7. The left soft key there returns to menu
        // 4, and the option one step down leads to menu 0.
        press(FIRE);
        waitFor("the name screen", () -> game.state == 7, 5000);
        press(LEFT_SOFT);
        waitForMenu(4);
        press(DOWN);
        press(FIRE);
        waitForMenu(0);
    }
}
