package unnamed;

// Queue of key events between the canvas callbacks and the game loop
public final class KeyPoller
{
    // [i][0] key code, [i][1] type: 1 pressed, 2 released
    private int[][] keys;
    private short first;
    private short count;

    public KeyPoller(short pCapacity)
    {
        keys = new int[pCapacity][2];
        first = 0;
        count = 0;
    }

    public final synchronized void setKey(int pKeyCode, int pType)
    {
        // dropped when full
        if (count < keys.length)
        {
            int idx = (first + count) % keys.length;
            keys[idx][0] = pKeyCode;
            keys[idx][1] = pType;
            count++;
        }
    }

    public final synchronized int[] poll()
    {
        int[] key = null;
        if (count > 0)
        {
            key = new int[] {keys[first][0], keys[first][1]};
            first = (short) ((first + 1) % keys.length);
            count--;
        }
        return key;
    }

    public final synchronized void clear()
    {
        first = 0;
        count = 0;
    }

    public final void release()
    {
        clear();
    }
}
