/*
 * Drives the second menu. The ranking screen opens only once a score exists, and it keeps the ten
 * longest games, longest first. Help scrolls while 2 or 8 is held, and leaving each screen puts
 * the option back on the entry that opened it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankingTest extends PlayTest {
    @Test
    public void rankingKeepsTheTenLongestGamesAndItsScreenOpensOnlyWithOne() {
        moreMenu();
        // With no score saved, fire on the first option leaves the game in the menu, state 2.
        press(FIRE);
        assertEquals("no ranking yet", 2, game.state);

        // Eleven games of 1 to 11 minutes in shuffled order; the 1-minute one falls out, so entry
        // i holds P(11 - i) with (11 - i) * 60000 ms.
        long[] times = {5, 3, 9, 1, 7, 11, 2, 8, 4, 10, 6};
        for (long time : times) {
            SaveStore.submitScore("P" + time, time * 60000L);
        }
        Object[][] ranking = SaveStore.loadRanking();
        assertEquals(10, ranking.length);
        for (int i = 0; i < 10; i++) {
            assertEquals("P" + (11 - i), ranking[i][0]);
            assertEquals((11 - i) * 60000L, ((Long) ranking[i][1]).longValue());
        }

        press(FIRE);
        waitFor("the ranking", () -> game.state == 8, 5000);
        press(FIRE);
        waitForMenu(1);
        assertEquals(0, game.optionIndex);
    }

    @Test
    public void helpScrollsWithTwoAndEightAndCreditsGoBack() {
        moreMenu();
        press(DOWN);
        press(FIRE);
        waitFor("the help", () -> game.state == 5, 5000);
        // Holds 8 down instead of pressing it, so the position keeps falling until it is below
        // -20; holding 2 then brings it back up to exactly 0.
        game.keyPressed(56);
        waitFor("scrolling down", () -> game.textPosition < -20, 3000);
        game.keyReleased(56);
        game.keyPressed(50);
        waitFor("scrolling up", () -> game.textPosition == 0, 3000);
        game.keyReleased(50);
        press(FIRE);
        waitForMenu(1);
        assertEquals(1, game.optionIndex);

        press(DOWN);
        press(FIRE);
        waitFor("the credits", () -> game.state == 6, 5000);
        press(FIRE);
        waitForMenu(1);
        assertEquals(2, game.optionIndex);
    }
}
