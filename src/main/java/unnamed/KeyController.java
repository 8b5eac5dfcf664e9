/*
 * Turns raw key presses and releases into game actions for whichever screen the shared game object
 * is showing. pressKey and releaseKey queue events into a KeyPoller, with type 1 for a press and 2
 * for a release. pollKeys, called repeatedly, takes one event per call, looks up its Canvas game
 * action and branches on game.state to a per-screen handler. Most handlers send digit 5 or FIRE to
 * handleConfirm, which branches on game.state again and then on menuId, optionIndex, bedMenuOpen
 * or the focused hotspot's data row. All reads and changes go through the inherited game field;
 * dispose clears it and the poller, after which polling and key queuing do nothing.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;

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
        // The instance is created on the first call, and later calls return that same object.
        if (instance == null) {
            instance = new KeyController();
        }
        return instance;
    }

    private KeyController() {
        // The poller is built once here with the argument 5 and is kept until dispose releases it.
        keyPoller = new KeyPoller((short) 5);
    }

    /**
     * Releases resources held by this controller.
     */
    public final void dispose() {
        // Clearing game first makes later pollKeys calls return at once. Nulling keyPoller turns
        // pressKey and releaseKey into no-ops.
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
        // With no game attached, the method returns before polling, so queued events stay in the
        // poller until a game is set.
        if (game == null) {
            return;
        }
        // A null result means nothing is queued. Otherwise, index 0 holds the key code and index 1
        // the event type. Only one event is handled per call, so a burst of keys drains over
        // several calls.
        int[] event = keyPoller.poll();
        if (event == null) {
            return;
        }
        int eventType = event[1];
        int keyCode = event[0];
        // Handlers test both the raw digit and the mapped action, so for example KEY_NUM2 and UP
        // reach the same branch on any device.
        int gameAction = game.getGameAction(keyCode);

        // States not listed here, such as 11, ignore keys, but the polled event is still consumed
        // and lost.
        switch (game.state) {
            case 2:
                handleMenuKey(eventType, keyCode, gameAction);
                break;

            case 3:
                handleGameplayKey(eventType, keyCode, gameAction);
                break;

            case 4:
                handleStatsKey(eventType, keyCode, gameAction);
                break;

            case 5:
                handleHelpKey(eventType, keyCode, gameAction);
                break;

            // These three states share one handler, and handleConfirm sends each of them back
            // through game.resetMenu().
            case 6:
            case 8:
            case 10:
                handleFireKey(eventType, keyCode, gameAction);
                break;

            case 7:
                handleNameKey(eventType, keyCode, gameAction);
                break;

            case 9:
                // State 9 reacts only to a press of 5 or FIRE, which reaches game.start() through
                // handleConfirm.
                if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && eventType == 1) {
                    handleConfirm();
                }
                break;
        }
    }

    // =========================================================================
    // Sub-state key handlers
    // =========================================================================

    private void handleNameKey(int eventType, int keyCode, int gameAction) {
        // Releases are ignored. The select key leaves through resetMenu, and FIRE confirms the
        // name only when it does not come from digit 5. Every other key, including 5, goes to
        // multi-tap text entry without digits, so 5 types a letter even where the device also maps
        // it to FIRE.
        if (eventType != 1) return;

        if (isSelectKey(keyCode, gameAction)) {
            game.resetMenu();
        } else if (keyCode != Canvas.KEY_NUM5 && gameAction == Canvas.FIRE) {
            handleConfirm();
        } else {
            handleTextInput(keyCode, gameAction, false);
        }
    }

    private void handleHelpKey(int eventType, int keyCode, int gameAction) {
        // Up and down set layoutDone and layoutFlag on press and clear them on any other event
        // type, so each flag is true only while its key is held. Confirm keys act on press only.
        if (eventType == 1) {
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE
                    || isSelectKey(keyCode, gameAction)) {
                handleConfirm();
            } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                game.layoutDone = true;
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                game.layoutFlag = true;
            }
        } else {
            if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                game.layoutDone = false;
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                game.layoutFlag = false;
            }
        }
    }

    private void handleFireKey(int eventType, int keyCode, int gameAction) {
        if (eventType != 1) return;
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE
                || isSelectKey(keyCode, gameAction)) {
            handleConfirm();
        }
    }

    private void handleStatsKey(int eventType, int keyCode, int gameAction) {
        if (eventType != 1) return;
        // Unlike the other screens, this one accepts the cancel (right soft) key instead of
        // select. In state 4, handleConfirm calls game.resume().
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE
                || isCancelKey(keyCode, gameAction)) {
            handleConfirm();
        }
    }

    /**
     * Up and down step through options on press. The select key jumps back to menu 0 only while
     * hudVisible is true; otherwise it does nothing.
     */
    private void handleMenuKey(int eventType, int keyCode, int gameAction) {
        if (eventType != 1) return;
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            game.prevOption();
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            game.nextOption();
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            handleConfirm();
        } else if (isSelectKey(keyCode, gameAction) && game.hudVisible) {
            game.setMenu((byte) 0);
        }
    }

    /**
     * Handles three modes. When the bed menu is open, keys move through its options. When
     * stage.selection is -1, keys move focus between hotspots. Otherwise, directional keys drive
     * room-specific checks keyed by roomId and selection. Only presses are handled.
     */
    private void handleGameplayKey(int eventType, int keyCode, int gameAction) {
        if (eventType != 1) return;

        if (!game.bedMenuOpen) {
            short stageType = game.stage.selection;
            short stageState = game.stage.roomId;

            if (stageType == -1) {
                // The focused hotspot's data row: index 4 is tested below, and a value of 2 there
                // stops left and right from moving focus.
                short[] data = game.stage.getHotspot(game.stage.focus);
                // Digit 0 suspends to state 4 only with the HUD visible and outside room 12. The
                // select key suspends to state 2.
                if (keyCode == Canvas.KEY_NUM0 && game.hudVisible
                        && stageState != 12) {
                    game.suspendTo((short) 4);
                } else if (isSelectKey(keyCode, gameAction) && game.hudVisible) {
                    game.suspendTo((short) 2);
                } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                    if (data[4] != 2) {
                        game.stage.moveFocusForward();
                    }
                } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    if (data[4] != 2) {
                        game.stage.moveFocusBackward();
                    }
                } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    handleConfirm();
                } else if (isCancelKey(keyCode, gameAction)) {
                    handleBack();
                }
            } else if (game.hudVisible && isSelectKey(keyCode, gameAction)) {
                game.suspendTo((short) 2);
            } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                handleConfirm();
            } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                // Up acts only in rooms 0, 6 and 10. Where it sets hasBonus, it requires locked to
                // be false and hasBonus not already set, so each such press counts once. In room 6
                // with selection 1, it instead clears hintShown when locked is true.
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
                            // shakeX records the direction that triggered the room 10 action (1
                            // up, 2 left, 3 right), and stageStart stamps the moment. Because
                            // hasBonus is then true, only the first direction pressed is recorded.
                            game.shakeX = 1;
                            game.stageStart = System.currentTimeMillis();
                            game.hasBonus = true;
                        }
                        break;
                }
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                // Down mirrors up with the selections swapped. For example, in room 6, selection 1
                // sets hasBonus on down but clears hintShown on up. Room 10 has no down action.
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
            } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                switch (stageState) {
                    case 10:
                        if (!game.locked && !game.hasBonus) {
                            game.shakeX = 2;
                            game.stageStart = System.currentTimeMillis();
                            game.hasBonus = true;
                        }
                        break;
                }
            } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                switch (stageState) {
                    case 10:
                        if (!game.locked && !game.hasBonus) {
                            game.shakeX = 3;
                            game.stageStart = System.currentTimeMillis();
                            game.hasBonus = true;
                        }
                        break;
                }
            } else if (isCancelKey(keyCode, gameAction)) {
                handleBack();
            }
        } else {
            // While the bed menu is open, up and down move through bed options and FIRE runs the
            // chosen one in handleGameFlow.
            if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                game.prevBedOption();
            } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                game.nextBedOption();
            } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                handleConfirm();
            } else if (isCancelKey(keyCode, gameAction)) {
                handleBack();
            }
        }
    }

    // =========================================================================
    // Action handlers
    // =========================================================================

    private void handleBack() {
        // Only state 3 is handled, which matches its only caller, handleGameplayKey.
        switch (game.state) {
            case 3:
                if (game.bedMenuOpen) {
                    game.closeBedMenu();
                } else {
                    short currentState = game.stage.roomId;
                    // With a selection active in any room other than 10, 9, 13, 2 or 4, the stage
                    // restarts. For example, selection 0 in room 6 restarts, while selection 0 in
                    // room 10, or selection -1 anywhere, takes the else branch.
                    if (game.stage.selection != -1
                            && currentState != 10
                            && currentState != 9
                            && currentState != 13
                            && currentState != 2
                            && currentState != 4) {
                        game.restartStage();
                    } else {
                        // findHotspotByType returns -1 when no hotspot of type 2 exists. In that
                        // case no switch happens, but messages are still cleared.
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

    /**
     * Shared confirm action for all screens. Each state maps to one outcome, and states not listed
     * do nothing.
     */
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
                // A name is rejected when it is empty or exactly equals the first column of a
                // ranking row. A null ranking means no rows, so any non-empty name is accepted.
                String rawName = GameView2.nameBuffer.toString();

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

                // An accepted name is stored and state 9 is requested. A rejected one resets entry
                // and sets cursor range 70 to 73, so the player stays on the name screen.
                if (!isDuplicate) {
                    game.playerName = rawName;
                    game.requestState((short) 9);
                } else {
                    game.resetNameEntry();
                    game.setCursorRange((short) 70, (short) 73, false);
                }
                break;
            }
            case 9:
                game.start();
                break;
        }
    }

    /**
     * Selects the action by menuId, then by optionIndex. Any unlisted pair does nothing.
     */
    private void handleMenuNavigation() {
        switch (game.menuId) {
            case 0:
                switch (game.optionIndex) {
                    case 0:
                        // When a game is suspended or a save exists, menu 2 offers resume-or-stop
                        // first. Otherwise state 7, whose keys go to handleNameKey, is requested
                        // directly.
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
                        // The ranking screen opens only when loadRanking returns rows; otherwise
                        // this option does nothing.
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
                            // platformRequest is given text entry 193. If the request succeeds,
                            // the game quits. If it throws ConnectionNotFoundException, state 10
                            // is shown instead, and quit is skipped.
                            game.midlet.platformRequest(game.text.getString(193));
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
                            // Menu 2, option 0 resumes a suspended game and otherwise calls stop.
                            // Option 1 opens menu 3, where option 1 deletes the save before
                            // entering name entry.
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
                        // Menu 5 sets sound on or off through initSound and then returns to menu
                        // 0.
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

    /**
     * Runs the confirm action during gameplay. The bed menu, hotspot focus (selection -1) and an
     * active selection each take a different branch.
     */
    private void handleGameFlow() {
        if (!game.bedMenuOpen) {
            short stageType = game.stage.selection;
            if (stageType == -1) {
                // While actionPending is set, confirm does not act on hotspots. It requests state
                // 11 and resets actionPending and lastAction.
                if (!game.actionPending) {
                    game.playMusic("/ok.mid");
                    short currentState = game.stage.roomId;
                    short currentIndex = game.stage.focus;
                    // Fields used from the hotspot row are: 0 the target, 4 the kind that picks
                    // the case below, and 6 to 9 the deltas passed to adjustStats.
                    short[] data = game.stage.getHotspot(currentIndex);
                    short targetIndex = data[0];
                    // Kinds 0, 3, 4 and 5 switch to the target unless wasAction already reports
                    // it. In room 0 they also set actionPending, load walk sprite set 0 for focus
                    // 1 or 2 (set 1 otherwise) and hide the HUD.
                    switch (data[4]) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                            if (!game.wasAction(targetIndex, (short) -1)) {
                                if (currentState == 0) {
                                    game.actionPending = true;
                                    game.renderer.loadWalkSprites((currentIndex == 1) || (currentIndex == 2) ? (byte) 0 : (byte) 1);
                                    game.hudVisible = false;
                                }

                                if (targetIndex == 5 && game.allCooldownsReady()) {
                                    game.clearMessages();
                                    game.addMessage(game.text.getString(61), 55, 55, (short) 0);
                                    game.markMessagesChanged();
                                    // This break leaves the switch on data[4], so when every
                                    // cooldown is ready, target 5 shows message 61 at (55, 55)
                                    // instead of switching.
                                    break;
                                }
                                game.switchState(targetIndex, false);
                            }
                            break;
                        // Kind 1 runs once per room and focus pair: wasAction guards it and
                        // logAction records it. It enters the target stage and applies the row's
                        // stat deltas.
                        case 1:
                            if (!game.wasAction(currentState, currentIndex)) {
                                game.enterStage(targetIndex);
                                if (game.stage.roomId == 0) {
                                    if (targetIndex == 1) {
                                        // For targets 1 and 2 in room 0, one of three cursor
                                        // ranges is chosen at random. A draw of 0 or 1 picks the
                                        // first or second range, and any other value picks the
                                        // third. For example, a draw of 1 with target 1 sets range
                                        // 86 to 90.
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
                            // Kind 6 returns in every case, so nothing after the outer switch
                            // runs. Target 0 buys a slot, target 1 opens the bed menu, and any
                            // other target does nothing.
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
                                    // If the slot is already unlocked, nothing happens, and
                                    // messages are not cleared.
                                    if (!game.isUnlocked(unlockIndex)) {
                                        game.clearMessages();
                                        short money = game.getStat((byte) 3);
                                        short cost = data[9];
                                        // data[9] is added to stat 3 and the purchase goes ahead
                                        // if the sum is not negative. For example, 20 with a cost
                                        // of -15 leaves 5 and succeeds, while 10 gives -5 and
                                        // shows message 62 at the stage's message position.
                                        if (money + cost >= 0) {
                                            game.stage.setSpriteEnabled(slotIndex, false);
                                            game.stage.setHotspotEnabled(slotIndex, false);
                                            // Focus must move because the focused hotspot was just
                                            // disabled.
                                            game.stage.setFocus(game.stage.findFirstSelectable());
                                            game.adjustStats(data[6], data[7], data[8], cost, true);
                                            game.unlock(unlockIndex);
                                        } else {
                                            short msgX = game.stage.messageX;
                                            short msgY = game.stage.messageY;
                                            short msgZ = game.stage.messageSide;
                                            game.clearMessages();
                                            game.addMessage(game.text.getString(62), msgX, msgY, msgZ);
                                            game.markMessagesChanged();
                                        }
                                    }
                                    return;
                                }
                                case 1:
                                    game.openBedMenu();
                                    return;
                                default:
                                    return;
                            }
                        case 7: {
                            // Kind 7 enters the target stage only when the focused index is
                            // unlocked, and it hides the focused sprite first.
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
                            // Kind 8 records the target in savedStage. A non-zero target stamps
                            // cooldowns[target - 1] (target 1 uses slot 0) and switches to 4.
                            // Target 0 switches only if action (3, 1) has not run yet; otherwise
                            // it shows message 61.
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
                // Each confirm with a selection active shifts the message list before the
                // room-specific checks.
                game.shiftMessages();
                short currentState = game.stage.roomId;
                if (stageType == 0 && currentState == 0) {
                    game.hasBonus = true;
                    // targetIndex starts equal to the cursor, so the loop condition forces at
                    // least one draw from 127 to 141.
                    short targetIndex;
                    // pick a random value that differs from the current cursor
                    for (targetIndex = game.cursor; targetIndex == game.cursor;
                            targetIndex = (short) TextUtil.randomRange(127, 141)) {
                    }
                    game.setCursorRange(targetIndex, targetIndex, true);
                    return;
                }
                // In room 13 with bed option 1, the current selection's animation is enabled and
                // hasBonus is set.
                if (currentState == 13 && game.bedOption == 1) {
                    game.stage.setAnimationEnabled(stageType, true);
                    game.hasBonus = true;
                }
            }
        } else {
            // Each bed option closes the menu and runs at most once, guarded by wasAction with
            // room 6 and the option number. Option 0 enters stage 1 with deltas 1, 1, 0, 0 and a
            // random text from 146 to 150. Options 1 and 2 switch to 13.
            game.clearMessages();
            switch (game.bedOption) {
                case 0:
                    game.closeBedMenu();
                    if (!game.wasAction((short) 6, (short) 0)) {
                        game.enterStage((short) 1);
                        game.adjustStats((short) 1, (short) 1, (short) 0, (short) 0, true);
                        short textId = (short) TextUtil.randomRange(146, 150);
                        game.setCursorRange(textId, textId, true);
                        game.logAction((short) 6, (short) 0);
                    }
                    break;
                case 1:
                    game.closeBedMenu();
                    if (!game.wasAction((short) 6, (short) 1)) {
                        game.switchState((short) 13, false);
                        game.logAction((short) 6, (short) 1);
                    }
                    break;
                case 2:
                    game.closeBedMenu();
                    if (!game.wasAction((short) 6, (short) 2)) {
                        game.switchState((short) 13, false);
                        game.logAction((short) 6, (short) 2);
                    }
                    break;
                case 3:
                    game.closeBedMenu();
                    if (!game.wasAction((short) 6, (short) 3)) {
                        // Option 3 proceeds only when stat 0 is at least 10. It applies deltas
                        // -10, 10, 10, 0 and picks a random text from 168 to 171.
                        if (game.getStat((byte) 0) >= 10) {
                            game.playMusic("/menu.mid");
                            game.enterStage((short) 0);
                            game.adjustStats((short) -10, (short) 10, (short) 10, (short) 0, true);
                            short textId = (short) TextUtil.randomRange(168, 171);
                            game.setCursorRange(textId, textId, true);
                            game.logAction((short) 6, (short) 3);
                        } else {
                            short msgX = game.stage.messageX;
                            short msgY = game.stage.messageY;
                            short msgZ = game.stage.messageSide;
                            // When stat 0 is too low, message 61 is added at the stage message
                            // position. The menu stays closed and the action is not logged, so it
                            // can be tried again.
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
        // Any framework event empties the key queue, so keys pressed before it are never
        // dispatched afterwards.
        keyPoller.clear();
    }

    public final void onAction(short actionId, short param) {
        // Not used in this implementation
    }

    // =========================================================================
    // Text input handler
    // =========================================================================

    private void handleTextInput(int keyCode, int gameAction, boolean withDigits) {
        // Multi-tap entry into GameView2.nameBuffer. nameEnd is the index of the last character,
        // -1 when empty. A slot of -1 means the key types nothing.
        int slot = -1;

        switch (keyCode) {
            // Without digits, 0 deletes. nameEnd drops by one, the buffer is cut to nameEnd + 1,
            // and the tap state resets so the next key starts a new character. For example, "ABC"
            // with nameEnd 2 becomes "AB" with nameEnd 1.
            case Canvas.KEY_NUM0:
                if (withDigits) {
                    slot = 0;
                    break;
                }
                // without digits, 0 deletes the last character
                if (game.nameEnd != -1) {
                    game.nameEnd--;
                    GameView2.nameBuffer.setLength(game.nameEnd + 1);
                    game.tapLetter = 0;
                    game.tapKey = 0;
                }
                break;
            // Digit 1 types only when digits are allowed; otherwise the slot stays -1 and nothing
            // changes.
            case Canvas.KEY_NUM1:
                if (withDigits) {
                    slot = 1;
                }
                break;
            case Canvas.KEY_NUM2:
                slot = 2;
                break;
            case Canvas.KEY_NUM3:
                slot = 3;
                break;
            case Canvas.KEY_NUM4:
                slot = 4;
                break;
            case Canvas.KEY_NUM5:
                slot = 5;
                break;
            case Canvas.KEY_NUM6:
                slot = 6;
                break;
            case Canvas.KEY_NUM7:
                slot = 7;
                break;
            case Canvas.KEY_NUM8:
                slot = 8;
                break;
            case Canvas.KEY_NUM9:
                slot = 9;
                break;
            // Non-digit keys never type. LEFT deletes the same way as 0, and the return skips the
            // character code below.
            default:
                switch (gameAction) {
                    case Canvas.LEFT:
                        if (game.nameEnd != -1) {
                            game.nameEnd--;
                            GameView2.nameBuffer.setLength(game.nameEnd + 1);
                            game.tapLetter = 0;
                            game.tapKey = 0;
                        }
                        break;
                }
                return;
        }

        if (slot != -1) {
            // The same key within 800 ms cycles through its row in GameAssets.multiTapChars.
            // Without digits, the last entry of the row is left out. For example, a row of length
            // 4 cycles 0, 1, 2, 0.
            if (slot == game.tapKey && System.currentTimeMillis() - game.lastTapTime <= 800L) {
                game.tapLetter++;
                int letterCount = GameAssets.multiTapChars[game.tapKey].length;
                if (!withDigits) {
                    letterCount--;
                }
                if (game.tapLetter == letterCount) {
                    game.tapLetter = 0;
                }
            } else {
                // A new key or a late tap starts a new character. When nameEnd reaches 7 it is
                // held at 6, so the name stays at most 7 characters and further new characters
                // overwrite index 6.
                game.nameEnd++;
                if (game.nameEnd == 7) {
                    game.nameEnd--;
                } else if (GameView2.nameBuffer.length() < game.nameEnd + 1) {
                    GameView2.nameBuffer.setLength(game.nameEnd + 1);
                }
                game.tapKey = (byte) slot;
                game.tapLetter = 0;
            }
            // Writes the current letter at nameEnd, replacing the previous letter while cycling on
            // one key.
            GameView2.nameBuffer.setCharAt(game.nameEnd,
                    GameAssets.multiTapChars[game.tapKey][game.tapLetter]);
            // Stamps the tap time that starts the next 800 ms window.
            game.lastTapTime = System.currentTimeMillis();
        }
    }

    /**
     * Queues a key press.
     *
     * @param keyCode the key code
     */
    public final void pressKey(int keyCode) {
        if (keyPoller != null) {
            // Event type 1 is what every handler treats as a press; releaseKey queues type 2. The
            // null check makes calls after dispose do nothing.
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
     * @param keyCode    the key code
     * @param gameAction the game action
     * @return true if the key is select
     */
    private static boolean isSelectKey(int keyCode, int gameAction) {
        return TextUtil.isLeftSoftKey(keyCode, gameAction);
    }

    /**
     * Returns {@code true} if the key is the cancel/right soft key.
     *
     * @param keyCode    the key code
     * @param gameAction the game action
     * @return true if the key is cancel
     */
    private static boolean isCancelKey(int keyCode, int gameAction) {
        return TextUtil.isRightSoftKey(keyCode, gameAction);
    }
}
