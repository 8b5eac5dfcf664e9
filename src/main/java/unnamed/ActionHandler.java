/*
 * processAction runs the subclass's onAction, then calls TextUtil.pause(), then runs onEvent with
 * the same id.
 */
package unnamed;

public abstract class ActionHandler
{
    public GameView2 game;

    public final void processAction(short pAction, short pId)
    {
        onAction(pAction, pId);
        TextUtil.pause();
        onEvent(pId);
    }

    public abstract void onAction(short pAction, short pId);

    public abstract void onEvent(short pId);
}
