package unnamed;

// Bounded stack of states: the top is the current one
public final class Menu
{
    private short[] entries;
    private short count;

    public Menu(short pCapacity)
    {
        entries = new short[pCapacity];
        count = 0;
    }

    public final void push(short pState)
    {
        // ignored when full
        if (count < entries.length)
        {
            entries[count] = pState;
            count++;
        }
    }

    public final short pop()
    {
        short top = state();
        if (count > 0)
        {
            count--;
        }
        return top;
    }

    public final short state()
    {
        // -1 is returned whenever the stack is empty, so pop() on an empty stack also gives -1 and
        // leaves count at zero.
        short top = -1;
        if (count > 0)
        {
            top = entries[count - 1];
        }
        return top;
    }

    // the entry n places below the top, without removing it
    public final short fromTop(int n)
    {
        // n must be from 0 to size() - 1; with n at size() or more the index falls below zero and
        // the array access throws.
        return entries[count - 1 - n];
    }

    public final short size()
    {
        return count;
    }

    public final void setTarget(short pState)
    {
        // drops every entry above the lowest one equal to pState
        for (short i = 0; i < count; i++)
        {
            if (entries[i] == pState)
            {
                // The lowest match wins: with 1, 2, 3, 2 and pState 2, count becomes 2. With no
                // match, count is unchanged.
                count = (short) (i + 1);
                break;
            }
        }
    }

    public final void release()
    {
        count = 0;
    }
}
