/*
 * Checks KeyPoller as a two-slot ring: events come out in arrival order, an event arriving while
 * it is full is dropped, slots are reused across the wrap, and clear empties it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyPollerTest {
    @Test
    public void keysComeOutInOrderAndArePastCapacityDropped() {
        KeyPoller poller = new KeyPoller((short) 2);
        assertNull(poller.poll());
        poller.setKey(50, 1);
        poller.setKey(50, 2);
        // Dropped, since both slots already hold the press and release of 50.
        poller.setKey(53, 1);
        assertArrayEquals(new int[] {50, 1}, poller.poll());
        // After one poll, first is 1 and count is 1, so 56 is stored at (1 + 1) % 2 = 0, wrapping
        // round.
        poller.setKey(56, 1);
        assertArrayEquals(new int[] {50, 2}, poller.poll());
        assertArrayEquals(new int[] {56, 1}, poller.poll());
        assertNull(poller.poll());

        poller.setKey(48, 1);
        poller.clear();
        assertNull(poller.poll());
    }
}
