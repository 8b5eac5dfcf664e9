/*
 * Starts a fresh game in the salon before each test and plays the flat through a player's key
 * presses. It covers focus and doors, objects that change the four stats, buying and trying on
 * clothes, pay for work, the message list, disco steps, the stats screen, the pause menu and the
 * idle cost. Some tests shift timestamps or stats directly to reach a state without a real wait.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** What she does in the flat, each test from a new game in the salon. */
public class RoomsTest extends PlayTest {
    @Before
    public void inTheSalon() {
        newGame();
    }

    /**
     * Looks a text up by id in the game's string table, for comparison with the messages shown.
     */
    static String text(int id) {
        return game.text.getString(id);
    }

    @Test
    public void focusMovesOverHotspotsAndDoorsWalkHerThereAndBack() {
        // Focus starts on hotspot 0 and LEFT stops there; the cursor holds the focused hotspot's
        // label, 1 at first and 2 for the kitchen door.
        assertEquals(0, game.stage.focus);
        assertEquals(1, game.cursor);
        press(LEFT);
        assertEquals(0, game.stage.focus);
        press(RIGHT);
        assertEquals(1, game.stage.focus);
        assertEquals("the label of the kitchen door", 2, game.cursor);

        // Fire on a door plays her walk out in state 11, then the kitchen, room 3, opens with
        // focus on hotspot 1, and LEFT cannot move it onto the exit.
        press(FIRE);
        waitFor("her walk out", () -> game.state == 11, 10000);
        waitForRoom(3);
        assertEquals(1, game.stage.focus);
        press(LEFT);
        assertEquals("the exit is not focused", 1, game.stage.focus);
        press(RIGHT);
        assertEquals(2, game.stage.focus);
        assertEquals(9, game.cursor);

        // The right soft key goes back one room, and the salon gets back the focus it had when she
        // left.
        press(RIGHT_SOFT);
        waitForRoom(0);
        assertEquals("the focus where it was", 1, game.stage.focus);
    }

    @Test
    public void salonAnimationChangesStatsOnceThenNotAgainTooSoon() {
        // Using hotspot 0 selects sprite 1 and raises the third stat from 5 to 6. A second use
        // straight after is refused with text 61 and leaves the stats as they were.
        press(FIRE);
        assertEquals(1, game.stage.selection);
        assertArrayEquals(new short[] {5, 5, 6, 100}, game.stats);
        assertEquals(text(184), game.messages[0]);

        press(RIGHT_SOFT);
        assertEquals(-1, game.stage.selection);
        assertEquals(null, game.messages[0]);

        press(FIRE);
        assertEquals(-1, game.stage.selection);
        assertEquals(text(61), game.messages[0]);
        assertArrayEquals(new short[] {5, 5, 6, 100}, game.stats);
    }

    @Test
    public void fridgeFoodIsEatenInTheKitchenAndMissingForThreeMinutes() {
        // Hotspot 1 of the kitchen leads to room 4, where the tea changes the stats from 5, 5, 5
        // to 4, 8, 6; a second try back in the kitchen gives text 61.
        walk(1, 3);
        press(FIRE);
        waitForRoom(4);
        assertArrayEquals("tea", new short[] {4, 8, 6, 100}, game.stats);
        press(RIGHT_SOFT);
        waitForRoom(3);
        press(FIRE);
        assertEquals(text(61), game.messages[0]);
        assertEquals(3, game.stage.roomId);

        // From room 5 the oysters lead to room 4 and take the stats from 4, 8, 6 to 6, 8, 5. They
        // then stay gone: hotspot 0's sixth value is 0, and focus opens on hotspot 1.
        walk(2, 5);
        assertEquals(0, game.stage.focus);
        press(FIRE);
        waitForRoom(4);
        assertEquals("the oysters on the plate", 1, game.stage.getSprite((short) 0)[2]);
        assertArrayEquals(new short[] {6, 8, 5, 100}, game.stats);

        press(RIGHT_SOFT);
        waitForRoom(3);
        walk(2, 5);
        assertEquals("no oysters", 0, game.stage.getHotspot((short) 0)[5]);
        assertEquals(1, game.stage.focus);

        // Moving the first cooldown back three minutes, 180000 ms, brings the oysters back without
        // waiting.
        game.cooldowns[0] -= 180000L;
        press(RIGHT_SOFT);
        waitForRoom(3);
        walk(2, 5);
        assertEquals("oysters again", 1, game.stage.getHotspot((short) 0)[5]);
    }

    @Test
    public void bedOpensTheBedroomMenuAndEachOptionDoesItsPart() {
        // Hotspot 2 of the bedroom, room 6, opens a menu in which UP from option 0 wraps to 3 and
        // DOWN wraps back to 0.
        walk(5, 6);
        focus(2);
        press(FIRE);
        assertTrue(game.bedMenuOpen);
        press(UP);
        assertEquals(3, game.bedOption);
        press(DOWN);
        assertEquals(0, game.bedOption);
        press(RIGHT_SOFT);
        assertFalse(game.bedMenuOpen);

        // Option 0 is rest: the stats go from 5, 5, 5 to 6, 6, 5, and the cursor shows a line from
        // 146 to 150.
        press(FIRE);
        press(FIRE);
        assertEquals("rest", 1, game.stage.selection);
        assertTrue(game.cursor >= 146 && game.cursor <= 150);
        assertArrayEquals(new short[] {6, 6, 5, 100}, game.stats);
        press(RIGHT_SOFT);

        // Options 1 and 2 each play a scene in room 13 with a line from their own range, then
        // return to the bedroom with focus still on the bed.
        for (int scene = 1; scene <= 2; scene++) {
            press(FIRE);
            for (int i = 0; i < scene; i++) {
                press(DOWN);
            }
            press(FIRE);
            waitForRoom(13);
            assertTrue(scene == 1 ? game.cursor >= 151 && game.cursor <= 154 : game.cursor >= 155 && game.cursor <= 167);
            press(RIGHT_SOFT);
            waitForRoom(6);
            assertEquals(2, game.stage.focus);
        }

        // The option reached with UP is refused with text 61 while the first stat is low. With
        // that stat set to 10, it turns the stats into 0, 10, 10.
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals("love needs desire", text(61), game.messages[0]);
        assertEquals(-1, game.stage.selection);
        game.stats[0] = 10;
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(0, game.stage.selection);
        assertArrayEquals(new short[] {0, 10, 10, 100}, game.stats);
        assertTrue(game.cursor >= 168 && game.cursor <= 171);
    }

    @Test
    public void shopSellsClothesSheTriesOnInTheWardrobe() {
        // The shop, room 11, is reached through room 8; buying with too little money shows text 62
        // and unlocks nothing.
        walk(6, 8);
        walk(3, 11);
        press(FIRE);
        assertEquals(text(62), game.messages[0]);
        assertFalse(game.isUnlocked((short) 0));

        // With 3000 the dress costs 2500, leaving 500. It unlocks item 0, sets hotspot 0's sixth
        // value and sprite 0's third value to 0, and moves focus to hotspot 1.
        game.stats[3] = 3000;
        press(FIRE);
        assertEquals(500, game.stats[3]);
        assertTrue(game.isUnlocked((short) 0));
        assertEquals(0, game.stage.getHotspot((short) 0)[5]);
        assertEquals(0, game.stage.getSprite((short) 0)[2]);
        assertEquals(1, game.stage.focus);

        press(RIGHT_SOFT);
        waitForRoom(8);
        press(RIGHT_SOFT);
        waitForRoom(0);
        // In the wardrobe, room 7, the bought item appears as sprite 0 with value 1; selecting it
        // sets the value to 0 while she wears it, and the right soft key sets it back to 1.
        walk(5, 6);
        walk(1, 7);
        assertEquals(0, game.stage.focus);
        assertEquals(1, game.stage.getSprite((short) 0)[2]);
        press(FIRE);
        assertEquals(0, game.stage.selection);
        assertEquals("she has it on", 0, game.stage.getSprite((short) 0)[2]);
        press(RIGHT_SOFT);
        assertEquals(1, game.stage.getSprite((short) 0)[2]);
    }

    @Test
    public void workPaysTwoEveryFiveSecondsOnLeavingUntilTheDaysHourIsUsed() {
        // In the work room, room 12, no pay arrives within 4 s and 2 more arrive within the next 2
        // s; leaving then adds the whole bonus to the money.
        walk(6, 8);
        walk(2, 12);
        clockHourHandPointsAtTheHour();
        short money = game.stats[3];
        short earned = game.bonus;
        sleep(4000);
        assertEquals(earned, game.bonus);
        waitFor("pay", () -> game.bonus == earned + 2, 2000);
        press(RIGHT_SOFT);
        waitForRoom(8);
        assertEquals(money + earned + 2, game.stats[3]);

        walk(2, 12);
        // Setting play time to one hour, 3600000 ms, uses up the day's hour and sends her back to
        // room 8 without a key press.
        game.playTime = 3600000L;
        waitForRoom(8);
    }

    /** The work room's clock: at 3 (or 9, when the minute hand is near 3) the hour hand lies right (or left) of its centre. */
    static void clockHourHandPointsAtTheHour() {
        // Paints one frame under a default time zone shifted so that the local hour is 3 or 9,
        // then reads a single pixel on the hour hand.
        TimeZone zone = TimeZone.getDefault();
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int minute = now.get(Calendar.MINUTE);
        int hour = minute >= 8 && minute <= 27 ? 9 : 3;
        // At 7:40 GMT, for example, the minute is outside 8 to 27, so hour is 3 and the offset is
        // (3 - 7 + 12) % 12 = 8; GMT+8 makes it 3:40.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour - now.get(Calendar.HOUR) + 12) % 12));
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        try {
            game.renderer.paint(screen.getGraphics());
        } finally {
            // The real zone is put back even if painting throws, so later code sees the true time.
            TimeZone.setDefault(zone);
        }
        int[] pixel = new int[1];
        // the game's 176 x 208 screen is centred on the canvas
        int x = (game.getWidth() - 176) / 2 + (hour == 3 ? 88 + 30 : 88 - 30);
        screen.getRGB(pixel, 0, 1, x, (game.getHeight() - 208) / 2 + 93, 1, 1);
        // Only the colour bits are compared; getRGB also returns alpha in the top byte.
        assertEquals("the hour hand at " + hour, 0xF39A00, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void fiveMessagesShiftUpOneAtATime() {
        // Five messages fill the list; once the first one goes, the rest move up a slot and the
        // last slot becomes null.
        game.clearMessages();
        for (int i = 1; i <= 5; i++) {
            game.addMessage("m" + i, 55, 55, (short) 0);
        }
        waitFor("the first message to go", () -> !"m1".equals(game.messages[0]), 5000);
        assertArrayEquals(new String[] {"m2", "m3", "m4", "m5", null}, game.messages);
    }

    @Test
    public void discoDanceKeys() {
        // The disco, room 10, opens with selection 0. Each arrow press sets shakeX to its count
        // and sets a bonus flag that clears when the step ends.
        walk(6, 8);
        walk(1, 10);
        assertEquals(0, game.stage.selection);
        int[] keys = {UP, LEFT, RIGHT};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(i + 1, game.shakeX);
            assertTrue(game.hasBonus);
            waitFor("the step to end", () -> !game.hasBonus, 5000);
        }
    }

    @Test
    public void statsScreenAndPauseMenuGoBackToTheGame() {
        // Key 0 opens the stats screen, state 4, and fire returns to play. The pause menu's first
        // option leads to menu 2, whose first option resumes in the salon.
        press(48);
        waitFor("the stats", () -> game.state == 4, 5000);
        press(FIRE);
        waitFor("the game", () -> game.state == 3, 5000);

        press(LEFT_SOFT);
        waitForMenu(0);
        press(FIRE);
        waitForMenu(2);
        press(FIRE);
        waitFor("the game", () -> game.state == 3, 5000);
        assertEquals(0, game.stage.roomId);
    }

    @Test
    public void anIdleHourCostsFifty() {
        // Moving the last idle event back an hour makes the idle cost due at once, taking the
        // money from 100 to 50.
        game.lastIdleEvent -= 3600000L;
        waitFor("the idle cost", () -> game.stats[3] == 50, 5000);
    }
}
