/*
 * Drives the time-based animation of the shared game object, stepping it once on each call to
 * update. It is a single instance that works on the inherited game reference until detach clears
 * it. update dispatches on game.state to one routine for that state. It then runs the message
 * timeouts and timers when the game is suspended or in state 3, and always advances the text
 * cursor fade. Each routine compares System.currentTimeMillis() with a stored start time; when an
 * interval has passed it steps a frame or position and restarts that time, so progress follows
 * real time and not the call rate. onEvent resets the intro and presentation timers held here, so
 * their intervals count from entry and not from an old timestamp.
 */
package unnamed;

public final class StateUpdater extends ActionHandler
{
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static StateUpdater instance;
    /**
     * Start of the current interval for the intro splash and for the camera step. It is separate
     * from game.stageStart, which times the sequence frames.
     */
    private long stageStart;
    /**
     * Presentation cycle state. While not paused, the cycle waits 2200 ms from cooldownStart.
     * While paused, it steps presentationFrame up and then, with resuming set, back down, once
     * every 500 ms timed from pauseTimestamp.
     */
    private boolean paused;
    private boolean resuming;
    private long cooldownStart;
    private long pauseTimestamp;

    public static StateUpdater getInstance() throws Exception
    {
        if (instance == null)
        {
            instance = new StateUpdater();
        }
        return instance;
    }

    private StateUpdater()
    {
    }

    /**
     * Drops the game reference, so update returns at once until a game is set.
     */
    public final void detach()
    {
        game = null;
    }

    public final void update()
    {
        if (game == null)
        {
            return;
        }

        // States with no routine here go to default and only get the helper and progress steps
        // below.
        switch (game.state)
        {
            case 1:
                updateIntro();
                break;
            case 3:
                updateCamera();
                break;
            case 5:
                updateScroll();
                break;
            case 9:
                updatePresentation();
                break;
            case 11:
                updateDoorHand();
                break;
            default:
                break;
        }

        // updateProgress, unlike the helpers, runs on every call while a game is attached.
        if ((game.suspended) || (game.state == 3))
        {
            updateHelpers();
        }
        updateProgress();
    }

    /**
     * Steps doorFrame every 500 ms. When it reaches 3 it resets to 0, finishes the stage and
     * resets the menu, so frames 0, 1 and 2 are each shown for about 500 ms.
     */
    private void updateDoorHand()
    {
        if (System.currentTimeMillis() - game.doorFrameStart > 500L)
        {
            game.doorFrame++;

            // if is the last state to be shown
            if (game.doorFrame == 3)
            {
                game.doorFrame = 0;
                game.finishStage();
                game.resetMenu();
            }
            else
            {
                game.doorFrameStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Trace: after 2200 ms unpaused, paused becomes true. Each later 500 ms step then moves
     * presentationFrame 0 to 1 to 2. The step that would reach 3 puts it back to 2 and sets
     * resuming. The next steps go 2 to 1 to 0, and reaching 0 clears both flags and restarts the
     * 2200 ms wait.
     */
    private void updatePresentation()
    {
        if (!paused)
        {
            if ((System.currentTimeMillis() - cooldownStart) > 2200L)
            {
                paused = true;
                pauseTimestamp = System.currentTimeMillis();
            }
        }
        else
        {
            if ((System.currentTimeMillis() - pauseTimestamp) > 500L)
            {
                if (!resuming)
                {
                    game.presentationFrame++;

                    if (game.presentationFrame == 3)
                    {
                        game.presentationFrame--;
                        resuming = true;
                    }
                }
                else
                {
                    game.presentationFrame--;

                    if (game.presentationFrame == 0)
                    {
                        paused = false;
                        resuming = false;
                        cooldownStart = System.currentTimeMillis();
                    }
                }

                // Restarted after every step, so each step waits a full 500 ms.
                pauseTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Works only while the game has cursors, a current cursor and no pending tap sequence. It
     * alternates two phases. With transitioning false, it waits 800 ms and then sets transitioning
     * and starts a fade. With transitioning true, it holds for a time scaled to the text length
     * and then moves to the next cursor.
     */
    private void updateProgress()
    {
        int count = game.cursorCount();
        if ((count > 0) && (game.cursor != -1) && (!game.tapPending))
        {
            long dur, char_dur;

            // gets the text length
            int length = game.text.getString(game.cursor).length();

            // computes the cursor duration as mS
            char_dur = 60L * length;
            if (4000L > char_dur)
            {
                char_dur = 4000L;
            }

            // if is showing a speach cursor
            if (game.transitioning)
            {
                // When not busy, the last cursor stays on screen, because advancing needs count >
                // 1.
                if (!game.busy)
                {
                    if ((count > 1) && ((System.currentTimeMillis() - game.fadeStart) > char_dur))
                    {
                        game.transitioning = false;
                        game.nextCursor();
                        game.fadeStart = System.currentTimeMillis();
                    }
                }
                else
                {
                    // When busy, the code also waits until fadeStep has come down to progress.
                    // With a single cursor it does not advance; instead it restarts fadeStep at 0
                    // and pushes fadeEnd 1500 ms ahead.
                    if ((game.fadeStep <= game.progress) && ((System.currentTimeMillis() - game.fadeStart) > char_dur))
                    {
                        if (count > 1)
                        {
                            game.transitioning = false;
                            game.nextCursor();
                            game.fadeStart = System.currentTimeMillis();
                            game.busy = false;
                        }
                        else
                        {
                            game.fadeStep = 0;
                            game.fadeEnd = System.currentTimeMillis() + 1500L;
                        }
                    }
                }
            }
            else
            {
                // computes the text flow duration
                dur = 800L;

                if ((System.currentTimeMillis() - game.fadeStart) > dur)
                {
                    game.fadeStart = System.currentTimeMillis();
                    game.transitioning = true;
                    short value = game.cursor;
                    // Certain cursor values restart the stage in room 0, or start the game in
                    // state 9, on the same tick that the transition begins.
                    if ((game.stage != null) && (game.stage.roomId == 0)
                            && ((value == 116) || (value == 118) || (value == 122)))
                    {
                        game.restartStage();
                    }
                    else if ((game.state == 9)
                            && ((value == 176) || (value == 178) || (value == 180) || (value == 182)))
                    {
                        game.start();
                    }
                    game.fadeStep = 0;
                    game.fadeEnd = System.currentTimeMillis() + 1500L;
                }
            }

            // fadeStep moves by 3 once 100 ms have passed since fadeEnd: down when fadeDone is
            // set, up otherwise. Because fadeEnd was pushed 1500 ms ahead above, the first step
            // comes about 1600 ms later.
            if (!game.fading)
            {
                if ((System.currentTimeMillis() - game.fadeEnd) > 100L)
                {
                    if (game.fadeDone)
                    {
                        game.fadeStep -= 3;
                    }
                    else
                    {
                        game.fadeStep += 3;
                    }
                    game.fadeEnd = System.currentTimeMillis();
                }
            }
            else
            {
                // While fading and busy, fadeStep counts down by 3 toward progress and snaps to it
                // once it reaches or passes it. For example, going from 10 toward 5 gives 7, then
                // 4, which is snapped to 5 and sets fadeDone. Restarting fadeStart here starts the
                // hold timer that the busy branch above checks.
                if ((game.busy) && ((System.currentTimeMillis() - game.fadeEnd) > 100L))
                {
                    if (game.fadeStep != game.progress)
                    {
                        game.fadeStep -= 3;
                        game.fadeEnd = System.currentTimeMillis();
                        if (game.fadeStep <= game.progress)
                        {
                            game.fadeStep = game.progress;
                            game.fadeDone = true;
                            game.fadeStart = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: message timeouts first, then the game timers, then action expiry.
     */
    private void updateHelpers()
    {
        updateTimeouts();
        game.updateTimers();
        game.expireAction();
    }

    /**
     * Every 50 ms, one of two things happens. If layoutDone is set, textPosition scrolls back
     * toward 0 by 5, clamps at 0 and clears the flag. Otherwise, if layoutFlag is set and the text
     * is taller than the visible area, textPosition scrolls down by 5 until the last line is in
     * view, then layoutFlag is cleared.
     */
    private void updateScroll()
    {
        if ((System.currentTimeMillis() - game.layoutTime) > 50L)
        {
            if (game.layoutDone)
            {
                game.textPosition += 5;
                if (game.textPosition > 0)
                {
                    game.textPosition = 0;
                    game.layoutDone = false;
                }
            }
            else
            {
                if (game.layoutFlag)
                {
                    // Worked: with screenHeight 200 and a last offset of -300, dist is 300. Since
                    // 300 > 160, scrolling runs, and it stops at -300 + (2 + 200 - 4 - 32) = -134.
                    int dist = -game.lineOffsets[game.lineOffsets.length-1];
                    if (-dist > game.screenHeight - 32 - 4 - 4)
                    {
                        game.textPosition -= 5;
                        int pos = dist + (2 + game.screenHeight - 4 - 32);
                        if (game.textPosition < pos)
                        {
                            game.textPosition = (short) pos;
                            game.layoutFlag = false;
                        }
                    }
                }
            }
            // Restarted even when nothing moved, so the check runs at most once per 50 ms.
            game.layoutTime = System.currentTimeMillis();
        }
    }

    /**
     * Every 1500 ms advances splashIndex. When it equals the length of GameAssets.renroliaImages,
     * state 2 is requested. Otherwise the timer restarts and GameView gets action 1 with id 1; any
     * exception from that call is swallowed, so the splash keeps advancing.
     */
    private void updateIntro()
    {
        if ((System.currentTimeMillis() - stageStart) > 1500L)
        {
            game.splashIndex++;
            if (game.splashIndex == GameAssets.renroliaImages.length)
            {
                game.requestState((short) 2);
            }
            else
            {
                stageStart = System.currentTimeMillis();
                try
                {
                    GameView.getInstance().processAction((short) 1, (short) 1);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * The camera steps every 40 ms while lastAction is -1 and every 250 ms otherwise.
     */
    private void updateCamera()
    {
        final long millisBetweenShifts = (game.lastAction == -1) ? 40L : 250L;
        if ((System.currentTimeMillis() - stageStart) > millisBetweenShifts)
        {
            int target = 0;
            short selection = -1;

            // determines the camera target position
            if ((selection = game.stage.selection) != -1)
            {
                // if is forcing the camera over the sprite
                short[] animation = game.stage.getAnimation(selection);
                target = animation[0];
                if ((selection == 1) && (game.stage.roomId == 0) && (game.tapPending))
                {
                    // Worked: with tapCount 2 and 400 ms since tapStart, the shift is -50 - 28 - 7
                    // = -85.
                    target = (short) (target + (-50 +
                            game.tapCount * -14 +
                            (System.currentTimeMillis() - game.tapStart) * -14L / 800L));
                }
            }
            else
            {
                if (game.actionPending && game.actionState == 0)
                {
                    short focus = game.stage.focus;
                    if ((focus == 1) || (focus == 2))
                    {
                        target = 273;
                    }
                    else
                    {
                        target = 203;
                    }
                }
                else
                {
                    short[] hotspot = game.stage.getHotspot(game.stage.focus);
                    target = hotspot[1];
                }
            }

            // checks boundaries
            target += -(game.screenWidth) / 2;
            if (target < 0)
            {
                target = 0;
            }
            else if (target > game.roomWidth - game.screenWidth)
            {
                target = (short) (game.roomWidth - game.screenWidth);
            }

            // makes the translation
            int dist;
            // While actionState is non-zero during an action, the camera moves 1 per step.
            // Otherwise it moves a fifth of the remaining distance, at least 1: 100 away moves 20,
            // and 4 away moves 1 because 4 / 5 is 0.
            if (game.actionPending && game.actionState != 0)
            {
                dist = 1;
            }
            else
            {
                dist = (target - game.cameraX) / 5;
                if (dist == 0)
                {
                    dist = 1;
                }
                else
                {
                    if (dist < 0)
                    {
                        dist = -dist;
                    }
                }
            }

            if (target < game.cameraX)
            {
                game.cameraX -= dist;
            }
            else
            {
                if (target > game.cameraX)
                {
                    game.cameraX += dist;
                }
                else
                {
                    // When the camera is on target with no pending action, messages are marked
                    // changed once, unless a tap sequence is running. With a pending action,
                    // actionState is incremented unless it is already 1. Reaching 1 picks
                    // lastAction 0 or 1 from the focus, which starts the movement below.
                    if (!game.actionPending)
                    {
                        if (!game.tapPending && !game.messagesChanged)
                        {
                            game.markMessagesChanged();
                        }
                    }
                    else
                    {
                        if (game.actionState != 1)
                        {
                            game.actionState++;
                            if (game.actionState == 1)
                            {
                                short focus = game.stage.focus;
                                if ((focus == 1) || (focus == 2))
                                {
                                    game.lastAction = 0;
                                }
                                else
                                {
                                    game.lastAction = 1;
                                }
                                game.ticksLeft = 0;
                            }
                        }
                    }
                }
            }

            // ticksLeft and heldKey repeat a four-step pattern: ticksLeft 0 then 1; then 2 with
            // heldKey 2; then 1; then 0 with heldKey 0. Meanwhile actionTarget moves by 16 on each
            // step, up when lastAction is 1 and down when it is 0.
            if (game.lastAction != -1)
            {
                if (game.ticksLeft == 1)
                {
                    if (game.heldKey == 0)
                    {
                        game.ticksLeft = 2;
                        game.heldKey = 2;
                    }
                    else
                    {
                        game.ticksLeft = 0;
                        game.heldKey = 0;
                    }
                }
                else
                {
                    game.ticksLeft = 1;
                }
                int value;
                if (game.lastAction == 1)
                {
                    value = 16;
                }
                else
                {
                    value = -16;
                }
                game.actionTarget += value;

                // checks boundaries
                if (((value < 0) && (game.actionTarget < -(game.screenWidth+game.screenWidth/2))) ||
                        ((value > 0) && (game.actionTarget > game.screenWidth+game.screenWidth/2)))
                {
                    game.actionState = 2;
                    game.requestState((short) 11);
                    game.actionPending = false;
                    game.renderer.releaseWalkSprites();
                    game.lastAction = -1;
                }
            }

            // Restarted only after a step, so the interval counts from the last camera move.
            stageStart = System.currentTimeMillis();
        }

        // checks animation
        if (game.stage.selection != -1)
        {
            updateSequence();
        }
        else
        {
            if (game.selectedOption != -1)
            {
                if ((System.currentTimeMillis() - game.startTime) > 333L)
                {
                    game.counter++;
                    if (game.counter == 3)
                    {
                        game.counter = 0;
                    }
                    game.startTime = System.currentTimeMillis();
                }

                if ((System.currentTimeMillis() - game.lastTime) > 333L)
                {
                    game.stepCount++;
                    if (game.stepCount == 3)
                    {
                        game.stepCount = 0;
                    }
                    game.lastTime = System.currentTimeMillis();
                }
            }
        }

        // tries to set a bonus near
        if ((!game.hasBonus) && (game.bonusTime > 1) && ((System.currentTimeMillis() - game.lastSave) > game.bonusTime))
        {
            game.hasBonus = true;
            game.stage.setAnimationEnabled(game.stage.selection, true);
            game.stageStart = System.currentTimeMillis();
        }

        // In the same way, once extraTime has passed since waitTime, hintShown is cleared.
        if ((game.hintShown) && (game.extraTime > 1) && ((System.currentTimeMillis() - game.waitTime) > game.extraTime))
        {
            game.hintShown = false;
            game.stageStart = System.currentTimeMillis();
        }
    }

    /**
     * Works in one of two modes. During a tap sequence, tapCount steps every 800 ms until it
     * equals the frame count in GameAssets for selection 0, 1 or 2. Otherwise, when animation
     * value 14 is 1, a bonus is available and no hint is showing, it steps the shakeX and shakeY
     * frames.
     */
    private void updateSequence()
    {
        final short selection = game.stage.selection;

        // sequence required by an option
        if (game.tapPending)
        {
            if ((System.currentTimeMillis() - game.tapStart) > 800L)
            {
                boolean isRemote = false;
                int imgNum = 0;
                switch (selection)
                {
                    case 0:
                        imgNum = GameAssets.magazineActionFrames.length;
                        break;

                    case 1:
                        isRemote = true;
                        imgNum = GameAssets.mandoActionFrames.length;
                        break;

                    case 2:
                        imgNum = GameAssets.phoneActionFrames.length;
                        break;
                }

                game.tapCount++;
                // For selection 1, tapCount 1 hides sprite 1 and tapCount 4 shows it again. Both
                // return before tapStart is reset, so the next call passes the 800 ms check at
                // once and takes the following step straight away.
                if ((isRemote) && (game.tapCount == 1))
                {
                    game.stage.setSpriteEnabled((short) 1, false);
                    return;
                }
                if ((isRemote) && (game.tapCount == 4))
                {
                    game.stage.setSpriteEnabled((short) 1, true);
                    return;
                }
                // Ending the sequence re-enables hotspot 1, refreshes the message times and
                // restarts fadeStart, so updateProgress times the cursor from this moment.
                if (game.tapCount == imgNum)
                {
                    game.tapPending = false;
                    game.refreshMessageTimes();
                    game.fadeStart = System.currentTimeMillis();
                    game.stage.setHotspotEnabled((short) 1, true);
                    return;
                }

                game.tapStart = System.currentTimeMillis();
            }

            return;
        }

        // check surface clicks to store an action (when holding)
        short[] animation;

        boolean touched = false;

        if ((animation = game.stage.getAnimation(selection))[14] == 1)
        {
            touched = true;
        }
            if ((touched) && (game.hasBonus) && (game.hintShown == false))
            {
            // Animation values are read by position: 9 and 10 are the hold and double flags, 12
            // the tip time (copied into extraTime), 3 the frames per second and 13 the frame
            // count. For example, a value of 4 at position 3 gives 250 ms per frame.
            final boolean isHoldAction = (animation[9] == 1);
            final boolean isDoubleAction = (animation[10] == 1);
            final boolean hasTip = (animation[12] > 0);
            game.extraTime = animation[12];
            final long millis = 1000 / animation[3];
            short numFrames = animation[13];

            if (System.currentTimeMillis() - game.stageStart > millis)
            {
                // Forward play raises shakeX and shakeY together. At numFrames, a double action
                // locks and plays backward, a hold action loops from 0, and any other action ends:
                // hasBonus is cleared, the animation is disabled when bonusTime > 1, and the bonus
                // wait restarts from lastSave. Worked for a double action with 4 frames: shakeY
                // runs 1 to 4, shakeX drops to 3 and the lock is set.
                if (!game.locked)
                {
                    game.shakeX += 1;
                    game.shakeY += 1;
                    if (game.shakeY == numFrames)
                    {
                        if (isDoubleAction)
                        {
                            game.locked = true;
                            game.shakeX--;
                            if (hasTip)
                            {
                                game.hintShown = true;
                                game.waitTime = System.currentTimeMillis();
                            }
                        }
                        else if (isHoldAction)
                        {
                            game.shakeX = 0;
                            game.shakeY = 0;
                        }
                        else
                        {
                            game.shakeX = 0;
                            game.shakeY = 0;
                            game.hasBonus = false;
                            if (game.bonusTime > 1)
                            {
                                game.stage.setAnimationEnabled(selection, false);
                            }
                            game.lastSave = System.currentTimeMillis();
                        }
                    }
                }
                else
                {
                    // Backward play continues the example: shakeX goes 2, 1, 0, -1, and at -1 the
                    // lock ends and both counters reset. A non-hold action then ends the bonus,
                    // here also disabling the animation for a negative bonusTime; a hold action
                    // shows its tip if it has one.
                    game.shakeX--;
                    game.shakeY--;
                    if (game.shakeX == -1)
                    {
                        game.locked = false;
                        game.shakeX = 0;
                        game.shakeY = 0;
                        if (isHoldAction == false)
                        {
                            game.hasBonus = false;
                            if ((game.bonusTime > 1) || (game.bonusTime < 0))
                            {
                                game.stage.setAnimationEnabled(selection, false);
                            }
                            game.lastSave = System.currentTimeMillis();
                        }
                        else
                        {
                            if (hasTip)
                            {
                                game.hintShown = true;
                                game.waitTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                // In room 4, the current shakeX frame is shown as one sprite from 5 to 8 when
                // savedStage is 0, or from 9 to 12 otherwise. Each case enables its own sprite and
                // hides the neighbouring ones.
                if (game.stage.roomId == 4)
                {
                    if (game.savedStage == 0)
                    {
                        switch (game.shakeX)
                        {
                            case 0:
                                game.stage.setSpriteEnabled((short) 5, true);
                                game.stage.setSpriteEnabled((short) 6, false);
                                break;
                            case 1:
                                game.stage.setSpriteEnabled((short) 6, true);
                                game.stage.setSpriteEnabled((short) 7, false);
                                game.stage.setSpriteEnabled((short) 5, false);
                                break;
                            case 2:
                                game.stage.setSpriteEnabled((short) 7, true);
                                game.stage.setSpriteEnabled((short) 8, false);
                                game.stage.setSpriteEnabled((short) 6, false);
                                break;
                            case 3:
                                game.stage.setSpriteEnabled((short) 8, true);
                                game.stage.setSpriteEnabled((short) 7, false);
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        switch (game.shakeX)
                        {
                            case 0:
                                game.stage.setSpriteEnabled((short) 9, true);
                                game.stage.setSpriteEnabled((short) 10, false);
                                break;
                            case 1:
                                game.stage.setSpriteEnabled((short) 10, true);
                                game.stage.setSpriteEnabled((short) 11, false);
                                game.stage.setSpriteEnabled((short) 9, false);
                                break;
                            case 2:
                                game.stage.setSpriteEnabled((short) 11, true);
                                game.stage.setSpriteEnabled((short) 12, false);
                                game.stage.setSpriteEnabled((short) 10, false);
                                break;
                            case 3:
                                game.stage.setSpriteEnabled((short) 12, true);
                                game.stage.setSpriteEnabled((short) 11, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Restarted only after a frame step, so frames keep the animation's interval.
                game.stageStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Works on the first message while no tap sequence runs. Once more than 2800 ms have passed
     * since messageTimes[0][1], the message is shifted out. After 2000 ms, messageData[0][2] is
     * zeroed. Before that, messageData[0][3] rises every 666 ms, timed by messageTimes[0][0].
     */
    private void updateTimeouts()
    {
        if ((game.messages[0] != null) && (!game.tapPending))
        {
            long timestamp = game.messageTimes[0][1];
            long diff = System.currentTimeMillis() - timestamp;
            if (diff > 2800L)
            {
                game.shiftMessages();
                return;
            }
            else
            {
                if (diff > 2000L)
                {
                    game.messageData[0][2] = 0;
                    return;
                }
            }

            long time = game.messageTimes[0][0];
            if ((System.currentTimeMillis() - time) > 666L)
            {
                game.messageData[0][3]++;
                game.messageTimes[0][0] = System.currentTimeMillis();
            }
        }
    }

    /**
     * Actions are ignored by this updater.
     */
    public final void onAction(short pAction, short pId)
    {
    }

    /**
     * Event 1 restarts the splash from its first image and event 9 restarts the presentation
     * cycle. Other ids are ignored.
     */
    public final void onEvent(short pId)
    {
        switch (pId)
        {
            case 1:
                resetIntro();
                break;
            case 9:
                resetPresentation();
                break;
        }
    }

    /**
     * Returns the cycle to its unpaused wait with frame 0, counting 2200 ms from now.
     */
    private void resetPresentation()
    {
        paused = false;
        game.presentationFrame = 0;
        resuming = false;
        cooldownStart = System.currentTimeMillis();
    }

    /**
     * Splash frames start again from index 0, with the next advance 1500 ms from now.
     */
    private void resetIntro()
    {
        game.splashIndex = 0;
        stageStart = System.currentTimeMillis();
    }
}
