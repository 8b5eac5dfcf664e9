/*
 * Keeps a fixed-size table of MIDP media players, addressed by a byte slot index; each player is
 * created from a stream as MIDI and realized when it is loaded. setCapacity must be called before
 * loading, because while the table is null loadPlayer returns -1 and the other methods do nothing.
 * loadPlayer hands out the first empty slot. The prefetch, start, stop and close methods take that
 * index and return false for a negative, out-of-range or empty slot. closePlayer and closeAll set
 * slots back to null so loadPlayer can reuse them.
 */
package com.renrolia.games.common.midp20;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundController
{
    /**
     * A null entry marks a free slot, and the array length is the capacity. An index returned by
     * loadPlayer is only meaningful until setCapacity replaces this array.
     */
    private Player[] players;

    /**
     * pNumSounds must not be negative, because new Player[n] throws for a negative size. A size of
     * zero gives a table in which loadPlayer never finds a free slot.
     */
    public final void setCapacity(byte pNumSounds)
    {
        // first, frees previous players
        closeAll();

        // instantiates the sound array and sets all entries to null
        players = new Player[pNumSounds];
    }

    /**
     * Returns the new player's slot, or -1 when there is no table, every slot is taken, or
     * creating or realizing the player throws. For example, with capacity 3 and slots 0 and 2
     * filled, the scan stops at slot 1 and returns 1.
     */
    public final byte loadPlayer(InputStream pInputStream)
    {
        // inits the player index as an invalid value
        byte idx = -1;

        if (players != null)
        {
            int i;

            // finds the first free position in the player array
            idx = 0;
            boolean found = false;
            // idx counts the filled slots passed over, and the break leaves the loop before idx++
            // runs, so idx ends up equal to the free slot.
            for (i = 0; (i < players.length) && (found == false); i++)
            {
                if (players[i] == null)
                {
                    found = true;
                    break;
                }
                idx++;
            }

            // When no slot was free, idx has been counted up to players.length and must not be
            // used as an index.
            if (!found)
            {
                idx = -1;
            }
            else
            {
                try
                {
                    // creates the player
                    players[idx] = Manager.createPlayer(pInputStream, "audio/midi");

                    // changes the player state from unrealized to realized
                    players[idx].realize();
                }
                catch (Exception ex)
                {
                    // createPlayer may have succeeded before realize threw, so the half-built
                    // player is closed before its slot is cleared and -1 is reported.
                    if (players[idx] != null)
                    {
                        players[idx].close();
                    }
                    players[idx] = null;
                    idx = -1;
                }
            }
        }

        return idx;
    }

    /**
     * Prefetch is only tried from the REALIZED state. An invalid slot, a player in any other
     * state, or an exception all give false.
     */
    public final boolean prefetchPlayer(byte pPlayerIndex)
    {
        boolean ret = false;

        if (players != null)
        {
            if ((pPlayerIndex > -1) && (pPlayerIndex < players.length) && (players[pPlayerIndex] != null))
            {
                if (players[pPlayerIndex].getState() == Player.REALIZED)
                {
                    // acquires all of the resources needed by Player
                    try
                    {
                        players[pPlayerIndex].prefetch();
                        ret = true;
                    }
                    catch (Exception ex)
                    {
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * The slot is cleared in finally even when close throws, so a failing player never keeps its
     * slot taken. The return value still reports whether close succeeded.
     */
    public final boolean closePlayer(byte pPlayerIndex)
    {
        boolean ret = false;

        if (players != null)
        {
            if ((pPlayerIndex > -1) && (pPlayerIndex < players.length) && (players[pPlayerIndex] != null))
            {
                try
                {
                    //closes the player
                    players[pPlayerIndex].close();
                    ret = true;
                }
                catch (Exception ex)
                {
                    ret = false;
                }
                finally
                {
                    // clears the reference
                    players[pPlayerIndex] = null;
                }
            }
        }

        return ret;
    }

    public final boolean startPlayer(byte pPlayerIndex)
    {
        boolean ret = false;

        if (players != null)
        {
            if ((pPlayerIndex > -1) && (pPlayerIndex < players.length) && (players[pPlayerIndex] != null))
            {
               // The loop count is set to one on every start, so each call plays the sound a
               // single time. An exception from either call gives false.
               try
                {
                    //sets to play a single time
                    players[pPlayerIndex].setLoopCount(1);

                    //starts the playing
                    players[pPlayerIndex].start();

                    ret = true;
                }
                catch (Exception ex)
                {
                    ret = false;
                }
            }
        }
        return ret;
    }

    public final boolean stopPlayer(byte pPlayerIndex)
    {
        boolean ret = false;

        if (players != null)
        {
            if ((pPlayerIndex > -1) && (pPlayerIndex < players.length) && (players[pPlayerIndex] != null))
            {
                // Only a STARTED player is stopped; for a player in any other state the method
                // returns false.
                if (players[pPlayerIndex].getState() == Player.STARTED)
                {
                    try
                    {
                        players[pPlayerIndex].stop();
                        ret = true;
                    }
                    catch (Exception ex)
                    {
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Closes and clears every filled slot but keeps the array, so the capacity is unchanged. With
     * no table it returns at once.
     */
    public final void closeAll()
    {
        if (players == null)
        {
            return;
        }

        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
