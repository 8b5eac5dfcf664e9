/*
 * Checks the bounded state stack Menu at a capacity of four: pushes past the capacity are ignored,
 * reading or popping an empty stack gives -1, and setTarget cuts back to the lowest matching
 * entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    /**
     * Pushes the states in order onto a four-slot Menu, so any state after the fourth is lost.
     */
    static Menu menu(int... states) {
        Menu menu = new Menu((short) 4);
        for (int s : states) {
            menu.push((short) s);
        }
        return menu;
    }

    @Test
    public void pushIsIgnoredWhenFullAndPopGivesMinusOneWhenEmpty() {
        Menu menu = menu(1, 2, 3, 4, 5);
        assertEquals(4, menu.size());
        assertEquals(4, menu.pop());
        assertEquals(3, menu.state());
        menu.pop();
        menu.pop();
        assertEquals(1, menu.pop());
        assertEquals(-1, menu.state());
        assertEquals(-1, menu.pop());
        assertEquals(0, menu.size());
    }

    @Test
    public void setTargetDropsWhatIsAboveTheLowestEqualEntry() {
        // In 1, 2, 3, 2 the lowest 2 is at index 1, so the size becomes 1 + 1 = 2; a state that is
        // absent, such as 9, leaves the size unchanged.
        Menu menu = menu(1, 2, 3, 2);
        menu.setTarget((short) 2);
        assertEquals(2, menu.size());
        assertEquals(2, menu.state());

        menu.setTarget((short) 9);
        assertEquals(2, menu.size());

        menu.release();
        assertEquals(-1, menu.state());
    }
}
