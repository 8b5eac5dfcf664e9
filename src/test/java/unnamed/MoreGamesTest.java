/*
 * Picks the option one press up on menu 1 and expects the host to be asked to open text 193. The
 * emulator reports that request to its message listeners, and the game then quits.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest extends PlayTest {
    @Test
    public void moreGamesAsksTheHostToOpenTheUrlThenQuits() {
        StringBuffer messages = new StringBuffer();
        // Gathers every message text the emulator shows, so the URL can be searched for after the
        // quit.
        Message.addListener((level, title, text, error) -> messages.append(text));
        moreMenu();
        String url = game.text.getString(193);
        press(UP);
        press(FIRE);
        waitFor("the game to quit", () -> game.renderer == null, 10000);
        assertTrue(messages.toString(), messages.indexOf(url) != -1);
    }
}
