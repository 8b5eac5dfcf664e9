package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Central key input controller. Reads from KeyPoller and dispatches events
 * to the current game state handler.
 */
public final class KeyController extends ActionHandler {

    /** Key event polling queue. */
    private KeyPoller keyPoller;

    /** Singleton instance. */
    private static KeyController instance;

    /**
     * Returns the singleton instance, creating it if necessary.
     *
     * @return the instance
     */
    public static KeyController getInstance() {
        if (instance == null) {
            instance = new KeyController();
        }
        return instance;
    }

    private KeyController() {
        keyPoller = new KeyPoller((short) 5);
    }

    /**
     * Releases resources held by this controller.
     */
    public final void dispose() {
        game = null;
        if (keyPoller != null) {
            keyPoller.release();
            keyPoller = null;
        }
    }

    /**
     * Polls the key queue and dispatches to the appropriate handler.
     */
    public final void pollKeys() {
        if (game == null) {
            return;
        }
        int[] event = keyPoller.poll();
        if (event == null) {
            return;
        }
        int keyCode = event[1];
        int keyId = event[0];
        int gameAction = game.getGameAction(keyId);

        switch (game.state) {
            case 2:
                handleMainKey(keyCode, keyId, gameAction);
                break;

            case 3:
                handleGameplayKey(keyCode, keyId, gameAction);
                break;

            case 4:
                handleRightKey(keyCode, keyId, gameAction);
                break;

            case 5:
                handleOptionKey(keyCode, keyId, gameAction);
                break;

            case 6:
            case 8:
            case 10:
                handleFireKey(keyCode, keyId, gameAction);
                break;

            case 7:
                handleAltKey(keyCode, keyId, gameAction);
                break;

            case 9:
                if ((keyId == 53 || gameAction == 8) && keyCode == 1) {
                    handleConfirm();
                }
                break;
        }
    }

    // =========================================================================
    // Sub-state key handlers
    // =========================================================================

    private void handleAltKey(int keyCode, int keyId, int gameAction) {
        if (keyCode != 1) return;

        if (isSelectKey(keyId, gameAction)) {
            game.resetMenu();
        } else if (keyId != 53 && gameAction == 8) {
            handleConfirm();
        } else {
            handleTextInput(keyId, gameAction, false);
        }
    }

    private void handleOptionKey(int keyCode, int keyId, int gameAction) {
        if (keyCode == 1) {
            if (keyId == 53 || gameAction == 8
                    || isSelectKey(keyId, gameAction)) {
                handleConfirm();
            } else if (keyId == 50 || gameAction == 1) {
                game.layoutDone = true;
            } else if (keyId == 56 || gameAction == 6) {
                game.layoutFlag = true;
            }
        } else {
            if (keyId == 50 || gameAction == 1) {
                game.layoutDone = false;
            } else if (keyId == 56 || gameAction == 6) {
                game.layoutFlag = false;
            }
        }
    }

    private void handleFireKey(int keyCode, int keyId, int gameAction) {
        if (keyCode != 1) return;
        if (keyId == 53 || gameAction == 8
                || isSelectKey(keyId, gameAction)) {
            handleConfirm();
        }
    }

    private void handleRightKey(int keyCode, int keyId, int gameAction) {
        if (keyCode != 1) return;
        if (keyId == 53 || gameAction == 8
                || isCancelKey(keyId, gameAction)) {
            handleConfirm();
        }
    }

    private void handleMainKey(int keyCode, int keyId, int gameAction) {
        if (keyCode != 1) return;
        if (keyId == 50 || gameAction == 1) {
            game.prevOption();
        } else if (keyId == 56 || gameAction == 6) {
            game.nextOption();
        } else if (keyId == 53 || gameAction == 8) {
            handleConfirm();
        } else if (isSelectKey(keyId, gameAction) && game.hudVisible) {
            game.setMenu((byte) 0);
        }
    }

    private void handleGameplayKey(int keyCode, int keyId, int gameAction) {
        if (keyCode != 1) return;

        if (!game.paused) {
            short stageType = game.stage.selection;
            short stageState = game.stage.roomId;

            if (stageType == -1) {
                short[] data = game.stage.getHotspot(game.stage.focus);
                if (keyId == 48 && game.hudVisible
                        && stageState != 12) {
                    game.suspendTo((short) 4);
                } else if (isSelectKey(keyId, gameAction) && game.hudVisible) {
                    game.suspendTo((short) 2);
                } else if (keyId == 54 || gameAction == 5) {
                    if (data[4] != 2) {
                        game.stage.moveFocusForward();
                    }
                } else if (keyId == 52 || gameAction == 2) {
                    if (data[4] != 2) {
                        game.stage.moveFocusBackward();
                    }
                } else if (keyId == 53 || gameAction == 8) {
                    handleConfirm();
                } else if (isCancelKey(keyId, gameAction)) {
                    handleAction();
                }
            } else if (game.hudVisible && isSelectKey(keyId, gameAction)) {
                game.suspendTo((short) 2);
            } else if (keyId == 53 || gameAction == 8) {
                handleConfirm();
            } else if (keyId == 50 || gameAction == 1) {
                switch (stageState) {
                    case 0:
                        switch (stageType) {
                            case 1:
                                if (!game.locked && !game.hasBonus) {
                                    game.hasBonus = true;
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (stageType) {
                            case 0:
                                if (!game.locked && !game.hasBonus) {
                                    game.hasBonus = true;
                                }
                                break;
                            case 1:
                                if (game.locked && game.hintShown) {
                                    game.hintShown = false;
                                }
                                break;
                        }
                        break;
                    case 10:
                        if (!game.locked && !game.hasBonus) {
                            game.shakeX = 1;
                            game.stageStart = System.currentTimeMillis();
                            game.hasBonus = true;
                        }
                        break;
                }
            } else if (keyId == 56 || gameAction == 6) {
                switch (stageState) {
                    case 0:
                        switch (stageType) {
                            case 1:
                                if (game.locked && game.hintShown) {
                                    game.hintShown = false;
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (stageType) {
                            case 0:
                                if (game.locked && game.hintShown) {
                                    game.hintShown = false;
                                }
                                break;
                            case 1:
                                if (!game.locked && !game.hasBonus) {
                                    game.hasBonus = true;
                                }
                                break;
                        }
                        break;
                }
            } else if (keyId == 52 || gameAction == 2) {
                switch (stageState) {
                    case 10:
                        if (!game.locked && !game.hasBonus) {
                            game.shakeX = 2;
                            game.stageStart = System.currentTimeMillis();
                            game.hasBonus = true;
                        }
                        break;
                }
            } else if (keyId == 54 || gameAction == 5) {
                switch (stageState) {
                    case 10:
                        if (!game.locked && !game.hasBonus) {
                            game.shakeX = 3;
                            game.stageStart = System.currentTimeMillis();
                            game.hasBonus = true;
                        }
                        break;
                }
            } else if (isCancelKey(keyId, gameAction)) {
                handleAction();
            }
        } else {
            if (keyId == 50 || gameAction == 1) {
                game.prevLevel();
            } else if (keyId == 56 || gameAction == 6) {
                game.nextLevel();
            } else if (keyId == 53 || gameAction == 8) {
                handleConfirm();
            } else if (isCancelKey(keyId, gameAction)) {
                handleAction();
            }
        }
    }

    // =========================================================================
    // Action handlers
    // =========================================================================

    private void handleAction() {
        switch (game.state) {
            case 3:
                if (game.paused) {
                    game.unpauseGame();
                } else {
                    short currentState = game.stage.roomId;
                    if (game.stage.selection != -1
                            && currentState != 10
                            && currentState != 9
                            && currentState != 13
                            && currentState != 2
                            && currentState != 4) {
                        game.restartStage();
                    } else {
                        short mapIdx = game.stage.findHotspotByType((short) 2);
                        if (mapIdx != -1) {
                            game.switchState(mapIdx, true);
                        }
                        game.clearMessages();
                    }
                }
                break;
        }
    }

    private void handleConfirm() {
        switch (game.state) {
            case 2:
                handleMenuNavigation();
                break;
            case 3:
                handleGameFlow();
                break;
            case 4:
                game.resume();
                break;
            case 5:
            case 6:
            case 8:
            case 10:
                game.resetMenu();
                break;
            case 7: {
                String rawName = GameView2.scratchBuffer.toString();

                boolean isDuplicate = false;
                Object[][] entries = SaveStore.loadRanking();

                if (rawName.length() == 0) {
                    isDuplicate = true;
                } else if (entries != null) {
                    for (int i = 0; i < entries.length; i++) {
                        if (entries[i][0].equals(rawName)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                }

                if (!isDuplicate) {
                    game.playerName = rawName;
                    game.requestState((short) 9);
                } else {
                    game.resetAction();
                    game.setCursorRange((short) 70, (short) 73, false);
                }
                break;
            }
            case 9:
                game.start();
                break;
        }
    }

    private void handleMenuNavigation() {
        switch (game.menuId) {
            case 0:
                switch (game.optionIndex) {
                    case 0:
                        if (game.suspended || SaveStore.hasSave()) {
                            game.setMenu((byte) 2);
                        } else {
                            game.requestState((short) 7);
                        }
                        break;
                    case 1:
                        game.setSoundEnabled(!game.soundEnabled);
                        break;
                    case 2:
                        game.setMenu((byte) 1);
                        break;
                    case 3:
                        game.quit();
                        break;
                }
                break;

            case 1:
                switch (game.optionIndex) {
                    case 0:
                        if (SaveStore.loadRanking() != null) {
                            game.requestState((short) 8);
                        }
                        break;
                    case 1:
                        game.requestState((short) 5);
                        break;
                    case 2:
                        game.requestState((short) 6);
                        break;
                    case 3:
                        try {
                            ((MIDlet) game.midlet).platformRequest(game.text.getString(193));
                            game.quit();
                        } catch (ConnectionNotFoundException e) {
                            game.requestState((short) 10);
                        }
                        break;
                }
                break;

            case 2:
                switch (game.optionIndex) {
                    case 0:
                        if (game.suspended) {
                            game.resume();
                        } else {
                            game.stop();
                        }
                        break;
                    case 1:
                        game.setMenu((byte) 3);
                        break;
                }
                break;

            case 3:
                switch (game.optionIndex) {
                    case 0:
                        game.setMenu((byte) 0);
                        break;
                    case 1:
                        SaveStore.deleteSave();
                        game.requestState((short) 7);
                        break;
                }
                break;

            case 4:
                switch (game.optionIndex) {
                    case 0:
                        game.requestState((short) 7);
                        break;
                    case 1:
                        game.setMenu((byte) 0);
                        break;
                }
                break;

            case 5:
                switch (game.optionIndex) {
                    case 0:
                        game.initSound(true);
                        game.setMenu((byte) 0);
                        break;
                    case 1:
                        game.initSound(false);
                        game.setMenu((byte) 0);
                        break;
                }
                break;
        }
    }

    private void handleGameFlow() {
        if (!game.paused) {
            short stageType = game.stage.selection;
            if (stageType == -1) {
                if (!game.actionPending) {
                    game.playMusic("/ok.mid");
                    short currentState = game.stage.roomId;
                    short currentIndex = game.stage.focus;
                    short[] data = game.stage.getHotspot(currentIndex);
                    short targetIndex = data[0];
                    switch (data[4]) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                            if (!game.wasAction(targetIndex, (short) -1)) {
                                if (currentState == 0) {
                                    game.actionPending = true;
                                    game.renderer.loadStateSprites((currentIndex == 1) || (currentIndex == 2) ? (byte) 0 : (byte) 1);
                                    game.hudVisible = false;
                                }

                                if (targetIndex == 5 && game.allCooldownsReady()) {
                                    game.clearMessages();
                                    game.addMessage(game.text.getString(61), 55, 55, (short) 0);
                                    game.markMessagesChanged();
                                    break;
                                }
                                game.switchState(targetIndex, false);
                            }
                            break;
                        case 1:
                            if (!game.wasAction(currentState, currentIndex)) {
                                game.enterStage(targetIndex);
                                if (game.stage.roomId == 0) {
                                    if (targetIndex == 1) {
                                        int r = TextUtil.randomRange(0, 2);
                                        int lo, hi;
                                        if (r == 0) {
                                            lo = 83;
                                            hi = 85;
                                        } else if (r == 1) {
                                            lo = 86;
                                            hi = 90;
                                        } else {
                                            lo = 90;
                                            hi = 93;
                                        }
                                        game.setCursorRange((short) lo, (short) hi, true);
                                    } else if (targetIndex == 2) {
                                        int r = TextUtil.randomRange(0, 2);
                                        int lo, hi;
                                        if (r == 0) {
                                            lo = 116;
                                            hi = 117;
                                        } else if (r == 1) {
                                            lo = 118;
                                            hi = 121;
                                        } else {
                                            lo = 122;
                                            hi = 126;
                                        }
                                        game.setCursorRange((short) lo, (short) hi, true);
                                    }
                                }
                                game.adjustStats(data[6], data[7], data[8], data[9], true);
                                game.logAction(currentState, currentIndex);
                            }
                            break;
                        case 6:
                            switch (targetIndex) {
                                case 0: {
                                    short slotIndex = game.stage.focus;
                                    short unlockIndex = slotIndex;
                                    // slots 2 and 3 unlock each other's counterpart
                                    if (slotIndex == 3) {
                                        unlockIndex = 2;
                                    } else if (slotIndex == 2) {
                                        unlockIndex = 3;
                                    }
                                    if (!game.isUnlocked(unlockIndex)) {
                                        game.clearMessages();
                                        short spirit = game.getStat((byte) 3);
                                        short cost = data[9];
                                        if (spirit + cost >= 0) {
                                            game.stage.setSpriteEnabled(slotIndex, false);
                                            game.stage.setHotspotEnabled(slotIndex, false);
                                            game.stage.setFocus(game.stage.findFirstSelectable());
                                            game.adjustStats(data[6], data[7], data[8], cost, true);
                                            game.unlock(unlockIndex);
                                        } else {
                                            short msgX = game.stage.layer;
                                            short msgY = game.stage.zone;
                                            short msgZ = game.stage.flags;
                                            game.clearMessages();
                                            game.addMessage(game.text.getString(62), msgX, msgY, msgZ);
                                            game.markMessagesChanged();
                                        }
                                    }
                                    return;
                                }
                                case 1:
                                    game.pauseGame();
                                    return;
                                default:
                                    return;
                            }
                        case 7: {
                            short unlockIndex = currentIndex;
                            if (currentIndex == 3) {
                                unlockIndex = 3;
                            } else if (unlockIndex == 2) {
                                unlockIndex = 2;
                            }
                            if (game.isUnlocked(unlockIndex)) {
                                game.stage.setSpriteEnabled(game.stage.focus, false);
                                game.enterStage(targetIndex);
                            }
                            break;
                        }
                        case 8:
                            game.savedStage = targetIndex;
                            if (targetIndex != 0) {
                                game.cooldowns[targetIndex - 1] = System.currentTimeMillis();
                                game.switchState((short) 4, false);
                                break;
                            }
                            if (!game.wasAction((short) 3, (short) 1)) {
                                game.switchState((short) 4, false);
                                break;
                            }
                            game.clearMessages();
                            game.addMessage(game.text.getString(61), 55, 55, (short) 0);
                            game.markMessagesChanged();
                            break;
                    }
                } else {
                    game.requestState((short) 11);
                    game.actionPending = false;
                    game.lastAction = -1;
                }
            } else {
                game.shiftMessages();
                short currentState = game.stage.roomId;
                if (stageType == 0 && currentState == 0) {
                    game.hasBonus = true;
                    short targetIndex;
                    // pick a random value that differs from the current cursor
                    for (targetIndex = game.cursor; targetIndex == game.cursor;
                            targetIndex = (short) TextUtil.randomRange(127, 141)) {
                    }
                    game.setCursorRange(targetIndex, targetIndex, true);
                    return;
                }
                if (currentState == 13 && game.levelIndex == 1) {
                    game.stage.setAnimationEnabled(stageType, true);
                    game.hasBonus = true;
                }
            }
        } else {
            game.clearMessages();
            switch (game.levelIndex) {
                case 0:
                    game.unpauseGame();
                    if (!game.wasAction((short) 6, (short) 0)) {
                        game.enterStage((short) 1);
                        game.adjustStats((short) 1, (short) 1, (short) 0, (short) 0, true);
                        short textId = (short) TextUtil.randomRange(146, 150);
                        game.setCursorRange(textId, textId, true);
                        game.logAction((short) 6, (short) 0);
                    }
                    break;
                case 1:
                    game.unpauseGame();
                    if (!game.wasAction((short) 6, (short) 1)) {
                        game.switchState((short) 13, false);
                        game.logAction((short) 6, (short) 1);
                    }
                    break;
                case 2:
                    game.unpauseGame();
                    if (!game.wasAction((short) 6, (short) 2)) {
                        game.switchState((short) 13, false);
                        game.logAction((short) 6, (short) 2);
                    }
                    break;
                case 3:
                    game.unpauseGame();
                    if (!game.wasAction((short) 6, (short) 3)) {
                        if (game.getStat((byte) 0) >= 10) {
                            game.playMusic("/menu.mid");
                            game.enterStage((short) 0);
                            game.adjustStats((short) -10, (short) 10, (short) 10, (short) 0, true);
                            short textId = (short) TextUtil.randomRange(168, 171);
                            game.setCursorRange(textId, textId, true);
                            game.logAction((short) 6, (short) 3);
                        } else {
                            short msgX = game.stage.layer;
                            short msgY = game.stage.zone;
                            short msgZ = game.stage.flags;
                            game.addMessage(game.text.getString(61), msgX, msgY, msgZ);
                        }
                    }
                    break;
            }
        }
    }

    // =========================================================================
    // Framework callbacks
    // =========================================================================

    public final void onEvent(short eventId) {
        keyPoller.clear();
    }

    public final void onAction(short actionId, short param) {
        // Not used in this implementation
    }

    // =========================================================================
    // Text input handler
    // =========================================================================

    private void handleTextInput(int keyId, int gameAction, boolean isFirstPress) {
        int slot = -1;

        switch (keyId) {
            case 48:
                if (isFirstPress) {
                    slot = 0;
                    break;
                }
                // without digits, 0 deletes the last character
                if (game.hintIndex != -1) {
                    game.hintIndex--;
                    GameView2.scratchBuffer.setLength(game.hintIndex + 1);
                    game.tickCount = 0;
                    game.hintMode = 0;
                }
                break;
            case 49:
                if (isFirstPress) {
                    slot = 1;
                }
                break;
            case 50:
                slot = 2;
                break;
            case 51:
                slot = 3;
                break;
            case 52:
                slot = 4;
                break;
            case 53:
                slot = 5;
                break;
            case 54:
                slot = 6;
                break;
            case 55:
                slot = 7;
                break;
            case 56:
                slot = 8;
                break;
            case 57:
                slot = 9;
                break;
            default:
                switch (gameAction) {
                    case 2:
                        if (game.hintIndex != -1) {
                            game.hintIndex--;
                            GameView2.scratchBuffer.setLength(game.hintIndex + 1);
                            game.tickCount = 0;
                            game.hintMode = 0;
                        }
                        break;
                }
                return;
        }

        if (slot != -1) {
            if (slot == game.hintMode && System.currentTimeMillis() - game.totalTime <= 800L) {
                game.tickCount++;
                int maxTick = GameAssets.multiTapChars[game.hintMode].length;
                if (!isFirstPress) {
                    maxTick--;
                }
                if (game.tickCount == maxTick) {
                    game.tickCount = 0;
                }
            } else {
                game.hintIndex++;
                if (game.hintIndex == 7) {
                    game.hintIndex--;
                } else if (GameView2.scratchBuffer.length() < game.hintIndex + 1) {
                    GameView2.scratchBuffer.setLength(game.hintIndex + 1);
                }
                game.hintMode = (byte) slot;
                game.tickCount = 0;
            }
            GameView2.scratchBuffer.setCharAt(game.hintIndex,
                    GameAssets.multiTapChars[game.hintMode][game.tickCount]);
            game.totalTime = System.currentTimeMillis();
        }
    }

    /**
     * Queues a key press.
     *
     * @param keyCode the key code
     */
    public final void pressKey(int keyCode) {
        if (keyPoller != null) {
            keyPoller.setKey(keyCode, 1);
        }
    }

    /**
     * Queues a key release.
     *
     * @param keyCode the key code
     */
    public final void releaseKey(int keyCode) {
        if (keyPoller != null) {
            keyPoller.setKey(keyCode, 2);
        }
    }

    /**
     * Returns {@code true} if the key is the select/left soft key.
     *
     * @param keyId      the key ID
     * @param gameAction the game action
     * @return true if the key is select
     */
    private static boolean isSelectKey(int keyId, int gameAction) {
        return TextUtil.isLeftSoftKey(keyId, gameAction);
    }

    /**
     * Returns {@code true} if the key is the cancel/right soft key.
     *
     * @param keyId      the key ID
     * @param gameAction the game action
     * @return true if the key is cancel
     */
    private static boolean isCancelKey(int keyId, int gameAction) {
        return TextUtil.isRightSoftKey(keyId, gameAction);
    }
}
