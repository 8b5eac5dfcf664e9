/*
 * Saves a game in the kitchen with focus on hotspot 2 and item 2 unlocked, then continues it from
 * the menus. It checks that the name, stats, focus on both levels, unlock and action log all come
 * back as they were saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest extends PlayTest {
    @Test
    public void continueRestoresWhatQuittingSaved() {
        newGame();
        press(FIRE);
        press(RIGHT_SOFT);
        // The walk leaves the salon's focus on 1, and RIGHT moves the kitchen's to 2, so the saved
        // focus stack has two levels.
        walk(1, 3);
        press(RIGHT);
        game.unlock((short) 2);
        short[] stats = game.stats.clone();
        long[] lastAction = game.actionLog[0].clone();
        assertEquals(0, game.actionCount);
        // what releaseGame does when the player quits
        assertTrue(SaveStore.saveGame(game));

        press(RIGHT_SOFT);
        waitForRoom(0);
        assertEquals("saving keeps the focus stack", 1, game.stage.focus);
        press(LEFT_SOFT);
        waitForMenu(0);
        // as on the next start of the game, nothing is suspended
        game.suspended = false;
        // Menu 0's first option, then menu 2's first option, continues the saved game, which
        // reopens in the kitchen, room 3.
        press(FIRE);
        waitForMenu(2);
        press(FIRE);
        waitForRoom(3);

        assertEquals("ADG", game.playerName);
        assertArrayEquals(stats, game.stats);
        assertEquals(2, game.stage.focus);
        assertTrue(game.isUnlocked((short) 2));
        assertEquals(0, game.actionCount);
        assertArrayEquals(lastAction, game.actionLog[0]);
        press(RIGHT_SOFT);
        waitForRoom(0);
        assertEquals("the focus stack", 1, game.stage.focus);
    }
}
