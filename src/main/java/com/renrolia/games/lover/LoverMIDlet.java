/*
 * Runs the game as a MIDlet. The constructor takes the shared GameView2 instance, links it back to
 * this MIDlet and wraps it in a thread. startApp shows the game and starts that thread if it is
 * not running. exitGame and destroyApp tell the game to quit and drop it.
 */
package com.renrolia.games.lover;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView2;

public class LoverMIDlet extends MIDlet
{
    private Thread gameThread;
    private GameView2 game;

    public LoverMIDlet()
    {
        try
        {
            game = GameView2.getInstance();
            game.midlet = this;
            gameThread = new Thread(game);
        }
        catch (Exception ex)
        {
        }
    }

    public final void exitGame()
    {
        try
        {
            destroyApp(true);
        }
        catch (MIDletStateChangeException ex)
        {
            ex.printStackTrace();
        }
        // Runs even when destroyApp throws a state-change exception, so the host is still told the
        // MIDlet has ended.
        notifyDestroyed();
    }

    @Override
    public final void startApp()
    {
        Display.getDisplay(this).setCurrent(game);
        // started once the host has made this MIDlet current, so that the game finds its resources
        if (!gameThread.isAlive())
        {
            gameThread.start();
        }
    }

    @Override
    public final void pauseApp()
    {
    }

    @Override
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // Clearing game after quit makes a second call do nothing.
        if (game != null) 
        {
            game.quit();
            game = null;
        }
    }
}
