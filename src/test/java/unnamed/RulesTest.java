/*
 * Checks rules that need the running emulator: the wording of play times, the height of wrapped
 * text, and how the sound controller fills and frees its player slots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import com.renrolia.games.common.midp20.SoundController;

/** The rules that need the host: fonts, tunes and the game's texts. */
public class RulesTest extends PlayTest {
    @Test
    public void formatTimeUsesSingularAndPlural() {
        // formatTime needs the game's texts, so the test waits until they are loaded. 7260000 ms
        // is 2 hours and 1 minute, and 59999 ms counts as 0 minutes.
        waitFor("the texts", () -> game.text != null, 5000);
        assertEquals("0 minutos", game.formatTime(59999L));
        assertEquals("1 minuto", game.formatTime(60000L));
        assertEquals("1 hora", game.formatTime(3600000L));
        assertEquals("2 horas y 1 minuto", game.formatTime(7260000L));
        assertEquals("1 hora y 2 minutos", game.formatTime(3720000L));
    }

    @Test
    public void wrappedTextHeightCountsItsLines() {
        Font font = GameView.listFont;
        int line = font.getHeight();
        String words = "uno dos tres";
        int width = font.stringWidth(words);
        // With no graphics the call only measures, returning the y under the text that starts at
        // 10. Text as wide as the width takes one line, one pixel less breaks it onto two, and a
        // single long word stays on one line even at width 5.
        assertEquals(10 + line, TextUtil.drawWrappedText(null, null, words, 0, 10, width, null, font, false, true, 0));
        assertEquals(10 + 2 * line,
                TextUtil.drawWrappedText(null, null, words, 0, 10, width - 1, null, font, true, true, 0));
        assertEquals("a word is never cut", 10 + line,
                TextUtil.drawWrappedText(null, null, "unodostres", 0, 10, 5, null, font, false, true, 0));
    }

    @Test
    public void soundControllerFillsFreeSlotsOnly() {
        SoundController sound = new SoundController();
        sound.setCapacity((byte) 2);
        assertEquals(0, sound.loadPlayer(tune()));
        assertEquals(1, sound.loadPlayer(tune()));
        assertEquals("full", -1, sound.loadPlayer(tune()));
        assertTrue(sound.closePlayer((byte) 0));
        assertEquals(0, sound.loadPlayer(tune()));
        assertFalse(sound.startPlayer((byte) 2));
        assertFalse(sound.closePlayer((byte) -1));
        sound.closeAll();
        assertFalse(sound.closePlayer((byte) 1));
    }

    /**
     * Opens a new stream of the test MIDI resource for every load.
     */
    static InputStream tune() {
        return RulesTest.class.getResourceAsStream("/ok.mid");
    }
}
