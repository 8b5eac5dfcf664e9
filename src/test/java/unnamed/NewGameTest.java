/*
 * Plays the start of a new game: typing a name with multi-tap on the number keys, refusing an
 * empty name or one already ranked, the presentation, and the stats a game begins with. A second
 * test drives the presentation once for each pair of lines it can pick.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NewGameTest extends PlayTest {
    @Test
    public void nameIsTypedWithMultiTapAndCheckedThenSheIntroducesHerself() {
        // Ranks ANA beforehand, so that typing the same name later is refused.
        SaveStore.submitScore("ANA", 60000L);
        toMainMenu();
        press(FIRE);
        waitFor("the name screen", () -> game.state == 7, 5000);

        press(FIRE);
        assertEquals("an empty name", 70, game.cursor);
        assertEquals(7, game.state);

        // On the keypad 2 gives A, two taps of 6 give N, and 2 again after a different key starts
        // a new letter.
        press(50);
        press(54);
        press(54);
        press(50);
        assertEquals("ANA", GameView2.nameBuffer.toString());
        press(FIRE);
        assertEquals("a name in the ranking", 70, game.cursor);
        assertEquals(0, GameView2.nameBuffer.length());

        // Two quick taps of 2 give B. After the 900 ms pause the next tap starts a new letter, A,
        // and the 0 key then deletes it.
        press(50);
        press(50);
        sleep(900);
        press(50);
        assertEquals("BA", GameView2.nameBuffer.toString());
        press(48);
        assertEquals("B", GameView2.nameBuffer.toString());
        press(FIRE);
        waitFor("the presentation", () -> game.state == 9, 5000);
        assertEquals("B", game.playerName);

        press(FIRE);
        waitForRoom(0);
        // A new game starts with the stats 5, 5, 5 and 100.
        assertArrayEquals(new short[] {5, 5, 5, 100}, game.stats);
    }

    @Test
    public void eachPresentationPairShowsBothLinesThenStartsTheGame() {
        for (short first = 176; first <= 182; first += 2) {
            // Each pass types the one-letter name A and starts from the main menu or from the game
            // the previous pass began.
            toPresentation(50);
            // the pair changeState picks at random
            game.setCursorRange(first, (short) (first + 1), true);
            Set<Short> shown = new HashSet<>();
            long end = System.currentTimeMillis() + 15000;
            // Samples the cursor only during transitions, so every line the presentation moves to
            // is recorded; the loop stops when state 9 ends or after 15 s.
            while (game.state == 9 && System.currentTimeMillis() < end) {
                if (game.transitioning) {
                    shown.add(game.cursor);
                }
                sleep(10);
            }
            assertTrue("pair " + first + " shown: " + shown, shown.contains(first) && shown.contains((short) (first + 1)));
            waitForRoom(0);
        }
    }
}
