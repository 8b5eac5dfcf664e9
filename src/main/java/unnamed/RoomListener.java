package unnamed;

// Receives the changes a Room makes to its sprites, focus and selection
public interface RoomListener
{
    public void onSpriteVisibilityChanged(short pSpriteIndex, boolean pVisible);

    public void onFocusChanged(short pOldFocus, short pNewFocus);

    public void onSelectionChanged(short pSelection);
}
