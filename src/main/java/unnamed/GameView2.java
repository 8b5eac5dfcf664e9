/*
 * Runs the game's main loop and holds all shared game state: the current screen, the loaded room,
 * player stats, floating messages, the action log and the cursor/fade timing. A dedicated thread
 * runs run(), which repaints at about 15 frames per second, lets the animator and key controller
 * work, and applies any state change pushed on the main menu stack. Room changes are deferred:
 * switchState only records a pending room, and the loop calls finishStage to release the old room
 * and loadPage to build the new one. On every state change and room load the renderer, animator
 * and key controller get processAction with the old and new state, and they read back into this
 * object through their game field.
 */
package unnamed;

import com.renrolia.games.common.midp20.SoundController;
import com.renrolia.games.lover.LoverMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Singleton canvas that also listens to the current Room's focus and selection events.
 */
public final class GameView2 extends GameCanvas implements Runnable, RoomListener {

	private static GameView2 instance;

	/**
	 * Set from outside; run() calls its exitGame once the loop ends.
	 */
	public LoverMIDlet midlet;
	public GameView renderer;
	private KeyController inputHandler;
	private StateUpdater animator;
	/**
	 * Screen currently applied; it differs from mainMenu.state() only until the run loop calls
	 * changeState.
	 */
	public short state;
	private Menu mainMenu;

	private boolean quitRequested;
	private long lastRepaintTime;
	public short screenWidth;
	public short screenHeight;
	public byte splashIndex;
	/**
	 * Room id that loadPage builds next; -1 means no room change is waiting.
	 */
	public short pendingState;
	public Room stage;
	public Menu stageMenu;
	/**
	 * When true, loadPage restores the focus saved on stageMenu instead of using the focus it was
	 * given.
	 */
	private boolean keepSelection;
	public short roomWidth;
	public short cameraX;

	public short selectedOption;
	public short counter;
	public long startTime;
	public short stepCount;
	public long lastTime;
	public short shakeX;
	public short shakeY;
	public long stageStart;
	public boolean locked;

	public short cursor;
	/**
	 * Inclusive cursor range walked by nextCursor; cursorMin of -1 makes cursorCount return 0.
	 */
	private short cursorMin;
	private short cursorMax;
	public boolean transitioning;
	public boolean fading;
	public boolean wasFading;
	public short fadeStep;
	public long fadeEnd;
	public boolean fadeDone;
	public long fadeStart;
	public boolean busy;
	public short progress;

	/**
	 * Passed to createKitchenVariant; when it is 0, switching to room 4 also logs action 3 with
	 * target 1.
	 */
	public short savedStage;
	public boolean inGame;
	public boolean hudVisible;

	// Mensajes flotantes sobre objetos.
	public String[] messages;
	// Posicion y datos de los mensajes flotantes.
	public short[][] messageData;
	// Tiempos de vida/refresco de los mensajes flotantes.
	public long[][] messageTimes;
	/**
	 * Reset by addMessage and set by markMessagesChanged.
	 */
	public boolean messagesChanged;

	/**
	 * Index 0 to 2 are kept between 0 and 10 by adjustStats; index 3 only has a floor of 0.
	 * resetStats starts them at 5, 5, 5 and 100.
	 */
	public short[] stats;
	/**
	 * Shared by formatTime and showStatChange; each one clears it before use and returns or copies
	 * its content right away.
	 */
	private static final StringBuffer textBuffer = new StringBuffer();
	public StringTable text;

	public byte menuId;
	public byte optionIndex;
	public short menuTitle;
	public byte bedOption;
	public boolean bedMenuOpen;
	public boolean suspended;
	private boolean savedHudVisible;
	private boolean savedInStage;

	// Offsets de las lineas de texto de los menus largos.
	public short textPosition;
	/**
	 * Start y of each line laid out by layoutText, plus one trailing entry for the end of the
	 * text.
	 */
	public short[] lineOffsets;
	public boolean layoutDone;
	public boolean layoutFlag;
	public long layoutTime;

	/**
	 * Six item flags passed to the wardrobe room and, inverted, to the store room.
	 */
	public boolean[] unlocked;
	/**
	 * Times of four fridge items; loadPage and allCooldownsReady compare each against a 180000 ms
	 * window.
	 */
	public long[] cooldowns;

	public long gameStart;
	public long lastIdleEvent;
	public long lastSpawnCheck;
	public long playStart;
	public long lastDayStart;
	public long playTime;
	public long lastHitTime;
	public short bonus;

	public String playerName;
	public byte nameEnd;
	public byte tapLetter;
	public byte tapKey;
	public long lastTapTime;

	public static StringBuffer nameBuffer = new StringBuffer();
	private boolean gameOver;
	/**
	 * Each row holds action, target and the time it was logged in milliseconds.
	 */
	public long[][] actionLog;
	/**
	 * Index of the newest row in actionLog; -1 when the log is empty.
	 */
	public byte actionCount;

	private SoundController sound;
	public byte soundId;
	public boolean soundEnabled;
	public boolean actionPending;
	public byte actionState;

	public short actionTarget;
	public short lastAction;

	public short ticksLeft;
	public short heldKey;
	public short presentationFrame;

	// Bonus
	public boolean hasBonus;
	public boolean hintShown;

	public boolean tapPending;
	public short tapCount;
	public long tapStart;

	public short doorFrame;
	public long doorFrameStart;
	public long lastSave;
	public long bonusTime;

	public long waitTime;
	public long extraTime;

	/**
	 * Creates the instance lazily. If the constructor throws, instance stays null and a later call
	 * tries again.
	 */
	public static GameView2 getInstance() throws Exception {
		if (instance == null) {
			instance = new GameView2();
		}
		return instance;
	}

	/**
	 * Fixes the logical screen at 176 by 208 and loads the string table from two resources; the
	 * load result decides whether construction goes on.
	 */
	private GameView2() throws Exception {
		super(false);
		setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 208;
		cursor = -1;
		inGame = false;
		hudVisible = false;
		keepSelection = false;
		suspended = false;
		text = new StringTable();
		InputStream s1 = getClass().getResourceAsStream("/textos.txt");
		InputStream s2 = getClass().getResourceAsStream("/unicode.txt");
		boolean ok = text.load(s1, s2, 3000, 202);
		// Si fallo la carga de textos, no seguir.
		if (!ok) {
			throw new Exception();
		}
		// Close errors are ignored; the table has already been filled at this point.
		try {
			s1.close();
			s2.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Must run before the loop. changeState calls the renderer, animator and key controller, so
	 * they are wired here with back-references to this object first.
	 */
	private void initComponents() throws Exception {

		mainMenu = new Menu((short) 15);
		renderer = GameView.getInstance();
		renderer.game = this;
		inputHandler = KeyController.getInstance();
		inputHandler.game = this;
		animator = StateUpdater.getInstance();
		animator.game = this;
		quitRequested = false;

		mainMenu.push((short) 1);
		// Applied directly so the loop starts in state 1 without waiting for a loop pass to pick
		// it up.
		changeState((short) 1);
	}

	/**
	 * Runs after the loop ends. mainMenu is nulled before releaseGame, so releaseGame skips its
	 * setTarget call. Because quitRequested is true here, releaseGame saves the game if a room is
	 * still loaded.
	 */
	private void releaseResources() {

		if (renderer != null) {
			renderer.release();
			renderer = null;
		}

		if (inputHandler != null) {
			inputHandler.dispose();
			inputHandler = null;
		}

		if (animator != null) {
			animator.detach();
			animator = null;
		}

		if (mainMenu != null) {
			mainMenu.release();
			mainMenu = null;
		}

		if (text != null) {
			text = null;
		}

		if (sound != null) {
			sound.closeAll();
			sound = null;
		}

		releaseGame();
	}

	public final void quit() {
		quitRequested = true;
	}

	public final void paint(Graphics g) {
		if (renderer != null) {
			renderer.paint(g);
		}
	}

	/**
	 * Only records the request; the run loop sees mainMenu.state() differ from state and calls
	 * changeState.
	 */
	public final void requestState(short s) {
		mainMenu.push(s);
	}

	/**
	 * Sets up HUD flags, cursor range and menu for the new screen. The three components get
	 * processAction before state is updated, so they receive the old state as the first argument.
	 */
	private void changeState(short newState) {
		// Leaving screen 2 stops its music, except when the disco room (roomId 10) is loaded,
		// whose music keeps playing.
		if (state == 2 && (stage == null || stage.roomId != 10)) {
			stopMusic();
		}

		switch (newState) {
		case 10:
			hudVisible = true;
			inGame = false;
			setCursorRange((short) 194, (short) 194, false);
			break;

		case 4:
			hudVisible = false;
			inGame = true;
			setCursorRange((short) 46, (short) 46, false);
			break;

		case 2:
			// Without a sound controller (initSound failed or was not called), menu 5 is shown
			// instead of the main menus.
			if (sound == null) {
				setMenu((byte) 5);
				break;
			}
			if (gameOver) {
				setMenu((byte) 4); // GAME_OVER
			} else {
				// El menu y la opcion inicial dependen del estado anterior.
				switch (state) {
				// Returning from screens 10, 8, 5 or 6 opens menu 1 with the option matching that
				// screen pre-selected, for example 3 after screen 10.
				case 10:
					setMenu((byte) 1);
					optionIndex = 3;
					break;
				case 8:
					setMenu((byte) 1);
					optionIndex = 0;
					break;
				case 5:
					setMenu((byte) 1);
					optionIndex = 1;
					break;
				case 6:
					setMenu((byte) 1);
					optionIndex = 2;
					break;
				default:
					setMenu((byte) 0);
					break;
				}
			}
			break;

		case 7:
			hudVisible = true;
			inGame = false;
			resetNameEntry();
			setCursorRange((short) 71, (short) 73, true);
			break;

		case 8:
			hudVisible = true;
			inGame = false;
			setCursorRange((short) 80, (short) 80, false);
			break;

		case 9:
		{
			hudVisible = false;
			inGame = false;
			// Picks one of several two-id cursor ranges at random; a random value of 1 gives base
			// 178 and the range 178 to 179.
			int base = 176 + TextUtil.randomRange(0, 3) * 2;
			setCursorRange((short) base, (short) (base + 2 - 1), true);
			break;
		}
		case 6:
			hudVisible = true;
			inGame = false;
			setCursorRange((short) 0, (short) 0, false);
			break;
		case 5:
			layoutText(49, 57, GameView.listFont, 2, screenWidth - 4 - 4);
			hudVisible = true;
			inGame = false;
			setCursorRange((short) 0, (short) 0, false);
			break;
		}

		renderer.processAction(state, newState);
		animator.processAction(state, newState);
		inputHandler.processAction(state, newState);
		state = newState;
	}

	// =====================================================================
	// Inicio del juego
	// =====================================================================

	public final void start() {

		// Clears any previous game first; pendingState 0 then makes loadPage build the salon room.
		releaseGame();

		pendingState = 0;

		initGame();
		loadPage((short) -1, false);

		requestState((short) 3);
		gameStart = System.currentTimeMillis();
		lastIdleEvent = System.currentTimeMillis();

		inGame = false;

		lastDayStart = 0;
		playTime = 0;
		lastAction = -1;
	}

	/**
	 * Starts from fresh state, then lets SaveStore overwrite it with the stored game before going
	 * to screen 3.
	 */
	public final void stop() {

		initGame();
		SaveStore.loadGame(this);
		requestState((short) 3);
	}

	private void initGame() {

		resetStats();
		initMessages();

		unlocked = new boolean[6];

		stageMenu = new Menu((short) 10);

		actionLog = new long[20][3];
		cooldowns = new long[4];
		actionCount = -1;
		gameOver = false;
	}

	/**
	 * The game is saved only while quitting and only if a room is loaded. It must happen before
	 * the arrays below are dropped, since saveGame receives this object.
	 */
	private void releaseGame() {
		if (stage != null) {
			if (quitRequested) {
				SaveStore.saveGame(this);
			}
			stage.release();
			stage = null;
		}
		if (stageMenu != null) {
			stageMenu.release();
			stageMenu = null;
		}
		if (mainMenu != null) {
			mainMenu.setTarget((short) 2);
		}
		messages = null;
		messageData = null;
		messageTimes = null;
		stats = null;
		unlocked = null;
		actionLog = null;
		cooldowns = null;
	}

	// Registra una accion con su hora.
	public final void logAction(short action, short target) {
		byte i;
		i = (byte) (actionCount + 1);
		actionCount = i;
		actionLog[i][0] = action;
		actionLog[i][1] = target;
		actionLog[i][2] = System.currentTimeMillis();
	}

	// Verifica si ya se hizo esta accion.
	public final boolean wasAction(short action, short target) {
		int count, idx;
		boolean found;
		count = actionCount + 1;
		idx = 0;
		found = false;
		while (!found && idx < count) {
			if (actionLog[idx][0] == action && actionLog[idx][1] == target) {
				found = true;
			} else {
				idx++;
			}
		}
		// Action 12 is also refused, without a log entry, once playTime exceeds one hour and less
		// than a day has passed since lastDayStart. After more than a day, playTime is reset and
		// the action is allowed.
		if (!found && action == 12) {
			long elapsed;
			elapsed = System.currentTimeMillis() - lastDayStart;
			if (elapsed > 86400000L) {
				playTime = 0;
			} else if (playTime > 3600000L) {
				if (elapsed < 86400000L) {
					found = true;
				} else {
					playTime = 0;
				}
			}
		}
		if (found) {
			addMessage(text.getString(61), 55, 55, (short) 0);
			markMessagesChanged();
		}
		return found;
	}

	// Expira la ultima accion despues de 3 minutos.
	public final void expireAction() {
		// Only the newest entry is checked and at most one entry is removed per call; 0x2BF20 is
		// 180000 ms.
		if (actionCount > -1 && System.currentTimeMillis() - actionLog[actionCount][2] > 0x2BF20L) {
			actionCount--;
		}
	}

	/**
	 * Closes the current room and loads pendingState. The work room adds its session time to
	 * playTime and its bonus to stats[3]. Its focus is pushed on stageMenu so a later
	 * keepSelection load can restore it.
	 */
	public final void finishStage() {
		if (stage != null) {
			if (stage.roomId == 12) {
				playTime += System.currentTimeMillis() - playStart;
			}
			if (!keepSelection && stage.roomId != 5) {
				stageMenu.push(stage.focus);
			}
			short roomId;
			roomId = stage.roomId;
			if (roomId == 12) {
				stats[3] += bonus;
			} else if (roomId == 10) {
				stopMusic();
			}
			stage.release();
			stage = null;
			TextUtil.pause();
		}

		// Carga la habitacion pendiente.
		loadPage((short) -1, false);
		// Same old and new state, so the components rebuild for the new room without a screen
		// change.
		if (stage != null) {
			renderer.processAction(state, state);
			animator.processAction(state, state);
			inputHandler.processAction(state, state);
		}
	}

	/**
	 * Builds the room chosen by pendingState; focus is used only when no saved focus is restored.
	 * quiet skips the room's stat changes.
	 */
	public final void loadPage(short focus, boolean quiet) {
		switch (pendingState) {
		case 6:
			stage = Room.createBedroom(this);
			break;
		case 0:
			stage = Room.createSalon(this);
			break;
		case 5:
		{
			long now;
			now = System.currentTimeMillis();
			// Each fridge item is offered only when more than 180000 ms have passed since its
			// cooldown time.
			stage = Room.createFridge(this, now - cooldowns[0] > 180000L, now - cooldowns[1] > 180000L,
					now - cooldowns[2] > 180000L, now - cooldowns[3] > 180000L);
			break;
		}
		case 10:
			stage = Room.createDisco(this);
			playMusic("/menu.mid");
			break;
		case 1:
			stage = Room.createBathroom(this);
			break;
		case 9:
			stage = Room.createAnimatedBathroom(this);
			break;
		case 2:
			stage = Room.createSmallBathroom(this);
			break;
		case 7:
			stage = Room.createWardrobe(this, unlocked[0], unlocked[1], unlocked[3], unlocked[2], unlocked[4],
					unlocked[5]);
			break;
		case 11:
			stage = Room.createStore(this, !unlocked[0], !unlocked[1], !unlocked[3], !unlocked[2], !unlocked[4],
					!unlocked[5]);
			break;
		case 8:
			stage = Room.createStreet(this);
			break;
		case 13:
			stage = Room.createKissScene(this, bedOption);
			break;
		case 4:
			stage = Room.createKitchenVariant(this, savedStage);
			break;
		case 12:
			stage = Room.createWorkRoom(this);
			// lastDayStart moves forward only after a full day, so the one-hour playTime limit
			// spans a 24-hour window.
			if (System.currentTimeMillis() - lastDayStart > 86400000L) {
				lastDayStart = System.currentTimeMillis();
			}
			playStart = System.currentTimeMillis();
			bonus = 0;
			break;
		case 3:
			stage = Room.createKitchen(this);
			break;
		}

		// Every room except the salon (id 0) counts as in-game.
		inGame = pendingState != 0;
		hudVisible = stage.hasSelectable() || pendingState == 12 || pendingState == 10;
		// Marks the pending load as consumed so the run loop stops calling finishStage.
		pendingState = -1;

		setCursorRange(stage.firstCursor, stage.lastCursor, true);

		// Focus is restored from stageMenu only when keepSelection is set and stageMenu is not
		// empty, where state() is -1. Otherwise the given focus is used, or the first selectable
		// hotspot for -1.
		if (stageMenu.state() == -1 || !keepSelection) {
			if (focus == -1) {
				stage.setFocus(stage.findFirstSelectable());
			} else {
				stage.setFocus(focus);
			}
		} else {
			if (keepSelection) {
				stage.setFocus(stageMenu.pop());
			}
		}

		// A work room entered again after playTime has built up does not apply its stat changes a
		// second time.
		if (!quiet && (stage.roomId != 12 || playTime == 0)) {
			adjustStats(stage.desireChange, stage.energyChange, stage.affectionChange, (short) 0, true);
		}

		keepSelection = false;
		actionPending = false;
		actionState = 0;
		lastAction = -1;
		actionTarget = 0;

		// Registers the renderer for the new room's events.
		stage.addListener(renderer);
	}

	// =====================================================================
	// Game Over
	// =====================================================================

	private void checkGameOver() {
		if (state == 3 && (stats[1] <= 0 || stats[3] <= 0 || stats[2] <= 0)) {

			SaveStore.deleteSave();
			SaveStore.submitScore(playerName, System.currentTimeMillis() - gameStart);

			resetMenu();
			gameOver = true;
		}
	}

	// =====================================================================
	// Actualizacion de timers
	// =====================================================================

	public final void updateTimers() {
		if (stage != null && stage.roomId == 12) {
			if (System.currentTimeMillis() - lastHitTime > 5000L) {
				bonus += 2;
				lastHitTime = System.currentTimeMillis();
			}
			if (playTime + (System.currentTimeMillis() - playStart) > 3600000L) {
				switchState((short) 8, true);
			}
		} else if (System.currentTimeMillis() - lastIdleEvent > 3600000L) {
			adjustStats((short) 0, (short) 0, (short) 0, (short) (-50), false);
			lastIdleEvent = System.currentTimeMillis();
		}

		// adjustStats also resets lastSpawnCheck, so any stat change postpones the game-over check
		// by another 5 minutes.
		if (System.currentTimeMillis() - lastSpawnCheck > 300000L) {
			checkGameOver();
			lastSpawnCheck = System.currentTimeMillis();
		}
	}

	// =====================================================================
	// Stats
	// =====================================================================

	public final void adjustStats(short s, short e, short a, short b, boolean notify) {

		stats[0] += s;
		if (stats[0] < 0)
			stats[0] = 0;
		else if (stats[0] > 10)
			stats[0] = 10;

		stats[1] += e;
		if (stats[1] < 0)
			stats[1] = 0;
		else if (stats[1] > 10)
			stats[1] = 10;

		stats[2] += a;
		if (stats[2] < 0)
			stats[2] = 0;
		else if (stats[2] > 10)
			stats[2] = 10;

		stats[3] += b;
		if (stats[3] < 0)
			stats[3] = 0;

		if (notify) {
			int changes = 0;
			if (s != 0)
				changes++;
			if (e != 0)
				changes++;
			if (a != 0)
				changes++;
			if (b != 0)
				changes++;
			if (changes > 0) {
				short roomId, selection;
				roomId = stage.roomId;
				// With a selected hotspot, messages appear at that animation's entries 6 to 8;
				// otherwise they use the room's own message position.
				if ((selection = stage.selection) != -1) {
					short[] anim;
					anim = stage.getAnimation(selection);
					// Mensajes contextuales segun habitacion y seleccion del hotspot.
					switch (roomId) {
					case 0:
						if (selection == 1)
							addMessage(text.getString(184), anim[6], anim[7], anim[8]);
						else if (selection == 0)
							addMessage(text.getString(185), anim[6], anim[7], anim[8]);
						break;
					case 6:
						if (selection == 0)
							addMessage(text.getString(186), anim[6], anim[7], anim[8]);
						else if (selection == 1)
							addMessage(text.getString(184), anim[6], anim[7], anim[8]);
						break;
					}
				} else {
					if (roomId == 10) {
						addMessage(text.getString(187), stage.messageX, stage.messageY, stage.messageSide);
					} else if (roomId == 13 && bedOption == 1) {
						addMessage(text.getString(188), stage.messageX, stage.messageY, stage.messageSide);
					}
				}
				if (s != 0) {
					showStatChange((short) 29, s);
				}
				if (e != 0) {
					showStatChange((short) 30, e);
				}
				if (a != 0) {
					showStatChange((short) 31, a);
				}
				if (b != 0) {
					showStatChange((short) 32, b);
				}
			}
		}
		lastSpawnCheck = System.currentTimeMillis();
	}

	// =====================================================================
	// Resetear estado entre paginas
	// =====================================================================

	public final void restartStage() {

		short[] anim;
		anim = stage.getHotspot(stage.focus);
		stage.setSelection((short) -1);
		if (anim[4] == 7) {
			stage.setSpriteEnabled(stage.focus, true);
		}
		setCursorRange(anim[3], anim[3], wasFading);
		hudVisible = true;
		inGame = stage.roomId != 0;
		stopMusic();
		clearMessages();
	}

	// =====================================================================
	// Formato de tiempo
	// =====================================================================

	public final String formatTime(long ms) {
		long hours, minutes;
		textBuffer.setLength(0);

		if (ms < 3600000L) {
			minutes = ms / 60000L;

			textBuffer.append(minutes).append(' ');
			if (minutes != 1) {
				textBuffer.append(text.getString(66));
			} else {
				textBuffer.append(text.getString(69));
			}
		} else {
			hours = ms / 3600000L;
			minutes = ms % 3600000L / 60000L;

			textBuffer.append(hours).append(' ');
			if (hours != 1) {
				textBuffer.append(text.getString(65));
			} else {
				textBuffer.append(text.getString(68));
			}
			if (minutes > 0) {
				textBuffer.append(' ').append(text.getString(67)).append(' ');
				textBuffer.append(minutes).append(' ');
				if (minutes != 1) {
					textBuffer.append(text.getString(66));
				} else {
					textBuffer.append(text.getString(69));
				}
			}
		}
		return textBuffer.toString();
	}

	public final String elapsedText() {
		return formatTime(System.currentTimeMillis() - gameStart);
	}

	// =====================================================================
	// Efectos
	// =====================================================================

	// Muestra cambio de stat sobre el hotspot.
	private void showStatChange(short key, short value) {
		short px, py, pz, selection;
		if ((selection = stage.selection) != -1) {
			short[] anim;
			anim = stage.getAnimation(selection);
			px = anim[6];
			py = anim[7];
			pz = anim[8];
		} else {
			// Sin seleccion, usa la posicion de la habitacion.
			px = stage.messageX;
			py = stage.messageY;
			pz = stage.messageSide;
		}
		textBuffer.setLength(0);
		textBuffer.append(text.getString(key)).append(' ');
		if (value > 0) {
			textBuffer.append('+');
		}
		textBuffer.append(value);
		addMessage(textBuffer.toString(), px, py, pz);
	}

	// =====================================================================
	// Estadisticas
	// =====================================================================

	private void resetStats() {
		stats = new short[4];
		stats[0] = 5;
		stats[1] = 5;
		stats[2] = 5;
		stats[3] = 100;
	}

	/**
	 * Out-of-range indices read as -1 and are ignored by setStat.
	 */
	public final short getStat(byte index) {
		short result = -1;
		if (index > -1 && index < 4) {
			result = stats[index];
		}
		return result;
	}

	public final void setStat(byte index, short value) {
		if (index > -1 && index < 4) {
			stats[index] = value;
		}
	}

	// =====================================================================
	// Texto
	// =====================================================================

	private void initMessages() {
		// Five message slots. Each messageData row holds x, y, a flag set to 1, a field reset by
		// refreshMessageTimes, and the extra value.
		messages = new String[5];
		messageData = new short[5][5];
		messageTimes = new long[5][2];
	}

	/**
	 * Fills the first empty slot; when all five slots are taken, the message is dropped. Both time
	 * entries expire 1500 ms from now.
	 */
	public final void addMessage(String text, int x, int y, short extra) {
		int i;
		for (i = 0; i < 5; i++) {
			if (messages[i] == null) {
				messages[i] = text;
				messageData[i][0] = (short) x;
				messageData[i][1] = (short) y;
				messageData[i][2] = 1;
				messageData[i][4] = extra;
				messageTimes[i][0] = System.currentTimeMillis() + 1500L;
				messageTimes[i][1] = System.currentTimeMillis() + 1500L;
				messagesChanged = false;
				return;
			}
		}
	}

	/**
	 * Moves each message one slot down, stopping after the first empty slot is copied. For A, B,
	 * empty this gives B, empty, empty. The new head then gets a fresh 1500 ms lifetime.
	 */
	public final void shiftMessages() {
		int i;
		for (i = 1; i < 5; i++) {
			messages[i - 1] = messages[i];
			System.arraycopy(messageData[i], 0, messageData[i - 1], 0, 5);
			System.arraycopy(messageTimes[i], 0, messageTimes[i - 1], 0, 2);
			if (messages[i] == null) {
				break;
			}
		}
		messages[4] = null;
		refreshMessageTimes();
	}

	/**
	 * Only the strings are cleared; a slot counts as free when its string is null.
	 */
	public final void clearMessages() {
		int i;
		for (i = 0; i < 5; i++) {
			messages[i] = null;
		}
	}

	public final void refreshMessageTimes() {
		if (messages[0] != null) {
			messageTimes[0][0] = System.currentTimeMillis() + 1500L;
			messageTimes[0][1] = System.currentTimeMillis() + 1500L;
			messageData[0][3] = 0;
		}
	}

	// =====================================================================
	// Entrada de estaciones
	// =====================================================================

	public final void switchState(short roomId, boolean keepSelection) {
		pendingState = roomId;
		this.keepSelection = keepSelection;
		if (roomId == 2 || roomId == 10 || roomId == 9) {
			logAction(roomId, (short) -1);
		}
		if (roomId == 4 && savedStage == 0) {
			logAction((short) 3, (short) 1);
		}
	}

	/**
	 * Wraps within the range, so with 71 to 73 the cursor goes 71, 72, 73, 71.
	 */
	public final void nextCursor() {
		cursor++;
		if (cursor > cursorMax) {
			cursor = cursorMin;
		}
	}

	/**
	 * Every call restarts the cursor at min and opens a new 1500 ms fade window.
	 */
	public final void setCursorRange(short min, short max, boolean fade) {
		busy = false;
		transitioning = true;
		cursor = min;
		cursorMin = min;
		cursorMax = max;
		fadeStart = System.currentTimeMillis();
		fading = fade;
		fadeStep = 0;
		fadeDone = false;
		fadeEnd = System.currentTimeMillis() + 1500L;
	}

	// =====================================================================
	// Menu de pausa / opciones
	// =====================================================================
	public final void suspendTo(short newState) {

		suspended = true;
		requestState(newState);

		savedHudVisible = hudVisible;
		savedInStage = inGame;

		if (newState == 2) {
			setMenu((byte) 0);
		}
	}

	public final void resetMenu() {
		mainMenu.pop();
	}

	/**
	 * Puts the cursor back on the focused hotspot, or on the room's whole range for type-2
	 * hotspots, which do not take the cursor.
	 */
	public final void resume() {
		suspended = false;
		mainMenu.pop();
		short[] anim;
		anim = stage.getHotspot(stage.focus);
		if (anim[4] != 2) {
			setCursorRange(anim[3], anim[3], false);
		} else {
			setCursorRange(stage.firstCursor, stage.lastCursor, false);
		}
		hudVisible = savedHudVisible;
		inGame = savedInStage;
	}

	// =====================================================================
	// Loop principal
	// =====================================================================

	public final void run() {
		// A failed init sets quitRequested, so the loop is skipped and cleanup and exit run at
		// once.
		try {
			initComponents();
		} catch (Exception e) {
			// Inicializacion fallida: cerrar limpio.
			quitRequested = true;
		}

		while (!quitRequested) {

			long now = System.currentTimeMillis();
			// 1000 / 15 is 66 in integer math, so a repaint happens at most once per 66 ms.
			if (now - lastRepaintTime > 1000L / 15) {
				lastRepaintTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
			}

			animator.update();
			inputHandler.pollKeys();

			// Screen changes take priority. A pending room is loaded only on screen 3 and only
			// while no action is pending.
			if (mainMenu.state() != state) {
				changeState(mainMenu.state());
			} else if (state == 3 && pendingState != -1 && !actionPending) {
				finishStage();
			}
		}

		releaseResources();
		midlet.exitGame();
	}

	public final void markMessagesChanged() {
		messagesChanged = true;
		refreshMessageTimes();
	}

	public final void openBedMenu() {
		bedMenuOpen = true;
		hudVisible = false;
		bedOption = 0;
	}

	public final void closeBedMenu() {
		bedMenuOpen = false;
		hudVisible = true;
	}

	/**
	 * Count of ids in the cursor range; 176 to 177 gives 2.
	 */
	public final int cursorCount() {
		int count = 0;
		if (cursorMin != -1) {
			count = cursorMax - cursorMin + 1;
		}
		return count;
	}

	/**
	 * Opens one of the menu pages with its title, HUD flag and music. Option 0 is selected, except
	 * menu 0 reached from menu 1 starts at option 2.
	 */
	public final void setMenu(byte menu) {
		fading = true;
		byte prev = menuId;
		menuId = menu;
		optionIndex = 0;
		menuTitle = -1;
		inGame = false;
		switch (menu) {
		case 0:
			if (prev == 1) {
				optionIndex = 2;
			}
			hudVisible = false;
			playMusic("/menu.mid");
			break;
		case 1:
			hudVisible = true;
			break;
		case 2:
			hudVisible = true;
			break;
		case 3:
			menuTitle = 74;
			hudVisible = false;
			break;
		case 4: // GAME OVER
			menuTitle = 77;
			hudVisible = false;
			playMusic("/perder.mid");
			break;
		case 5:
			menuTitle = 81;
			hudVisible = false;
			break;
		}
	}

	// Devuelve true si ningun cooldown vencio todavia.
	public final boolean allCooldownsReady() {
		int i, n;
		boolean ready;
		ready = true;
		for (i = 0, n = cooldowns.length; i < n && ready; i++) {
			if (System.currentTimeMillis() - cooldowns[i] > 0x2BF20L) {
				ready = false;
			}
		}
		return ready;
	}

	// Navegacion en las opciones del menu.
	public final void nextOption() {
		int maxOpt;
		optionIndex++;
		maxOpt = GameAssets.menuOptions[menuId].length;
		if (optionIndex > maxOpt - 1) {
			optionIndex = 0;
		}
	}

	public final void prevOption() {
		int maxOpt;
		optionIndex--;
		maxOpt = GameAssets.menuOptions[menuId].length;
		if (optionIndex < 0) {
			optionIndex = (byte) (maxOpt - 1);
		}
	}

	// Navegacion en el menu de la cama.
	public final void nextBedOption() {
		int maxOptions;
		bedOption++;
		maxOptions = GameAssets.bedMenuOptions.length;
		if (bedOption > maxOptions - 1) {
			bedOption = 0;
		}
	}

	public final void prevBedOption() {
		int maxOptions;
		bedOption--;
		maxOptions = GameAssets.bedMenuOptions.length;
		if (bedOption < 0) {
			bedOption = (byte) (maxOptions - 1);
		}
	}

	// =====================================================================
	// Entrar a una estacion del juego
	// =====================================================================

	public final void enterStage(short s) {
		stage.setSelection(s);
		shakeX = 0;
		shakeY = 0;
		locked = false;
		stageStart = System.currentTimeMillis();
		short[] anim;
		anim = stage.getAnimation(s);
		wasFading = fading;
		setCursorRange(anim[4], anim[5], true);
		// The bonus flag and time come from entries 11 and 9 of the same animation.
		hasBonus = anim[11] == 1;
		bonusTime = anim[9];
		hintShown = false;
		inGame = true;
		if (stage.roomId != 10) {
			hudVisible = false;
		}
	}

	// =====================================================================
	// Pasamos eventos al controller
	// =====================================================================
	public final void keyPressed(int keyCode) {
		// Key events can arrive before initComponents or after releaseResources; in those cases
		// inputHandler is null and the event is dropped.
		if (inputHandler != null) {
			inputHandler.pressKey(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (inputHandler != null) {
			inputHandler.releaseKey(keyCode);
		}
	}

	// =====================================================================
	// Desbloqueos
	// =====================================================================

	public final void unlock(short index) {
		if (index > -1 && index < 6) {
			unlocked[index] = true;
		}
	}

	public final boolean isUnlocked(short index) {
		boolean result = false;
		if (index > -1 && index < 6) {
			result = unlocked[index];
		}
		return result;
	}

	// =====================================================================
	// Eventos del stage (RoomListener)
	// =====================================================================

	public final void onFocusChanged(short sel, short idx) {

		short[] anim;
		anim = stage.getHotspot(idx);
		boolean enable = true;

		switch (anim[4]) {
		case 2:
			selectedOption = -1; // ninguna opcion
			if (sel != -1)
				stage.setFocus(sel);
			enable = false;
			break;
		case 3:
			selectedOption = 2;
			break;
		case 5:
			selectedOption = 0;
			break;
		case 4:
			selectedOption = 3;
			break;
		default:
			selectedOption = 1;
		}

		if (enable) {
			short textId;
			textId = anim[3];
			// Text ids 142 to 145 and 17 to 22 make the cursor transition fade.
			boolean collapse = (textId >= 142 && textId <= 143)
					|| (textId >= 144 && textId <= 145)
					|| textId == 17 || textId == 18 || textId == 19
					|| textId == 20 || textId == 21 || textId == 22;
			boolean nonZero = anim[5] == 1;
			// A hotspot whose entry 5 is not 1, in a room with no cursor range, gets cursor -1.
			if (!nonZero && stage.firstCursor == -1) {
				textId = -1;
			}
			setCursorRange(textId, textId, collapse);
		}

		clearMessages();
		stepCount = 0;
		lastTime = System.currentTimeMillis();
		tapPending = false;
	}

	public final void onSelectionChanged(short focus) {
		// Only in the salon does a selection start the tap count and its timer.
		if (focus != -1 && stage.roomId == 0) {
			tapPending = true;
			tapCount = 0;
			tapStart = System.currentTimeMillis();
		}
	}

	public final void onSpriteVisibilityChanged(short arg0, boolean arg1) {
	}

	// =====================================================================
	// Acciones
	// =====================================================================

	public final void resetNameEntry() {
		nameBuffer.setLength(0);
		tapLetter = 0;
		nameEnd = -1;
		tapKey = 0;
	}

	// Calcula las posiciones de las lineas de texto.
	private void layoutText(int firstLine, int lastLine, Font lf, int baseY, int maxW) {
		layoutDone = false;
		layoutFlag = false;
		textPosition = 0;
		int y = textPosition + baseY; // textPosition always 0 here
		int lineHeight = lf.getHeight();
		String line;
		lineOffsets = new short[lastLine - firstLine + 2];
		for (int i = 0; i < lastLine - firstLine + 1; i++) {
			lineOffsets[i] = (short) y;
			if ((line = text.getString(i + firstLine)) != null) {
				y = TextUtil.drawWrappedText(null, null, line, 0, y, maxW, null, lf, false, true, 0);
			} else {
				y += lineHeight;
			}
		}
		lineOffsets[lineOffsets.length - 1] = (short) (y + lineHeight);
		layoutTime = System.currentTimeMillis();
	}

	/**
	 * Only one player id is kept, so the previous track is closed before the new resource is
	 * loaded and started.
	 */
	public final void playMusic(String name) {
		if (soundEnabled) {
			sound.closePlayer(soundId);
			soundId = sound.loadPlayer(getClass().getResourceAsStream(name));
			sound.prefetchPlayer(soundId);
			sound.startPlayer(soundId);
		}
	}

	private void stopMusic() {
		if (soundEnabled) {
			sound.closePlayer(soundId);
		}
	}

	/**
	 * Switches the label id of menu 0, option 1, between 34 and 35. Music restarts right away only
	 * when the main menu is showing.
	 */
	public final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (enabled) {
			GameAssets.menuOptions[0][1] = 34;
			if (state == 2 && menuId == 0) {
				playMusic("/menu.mid");
			}
		} else {
			GameAssets.menuOptions[0][1] = 35;
			sound.stopPlayer(soundId);
		}
	}

	/**
	 * If SoundController cannot be loaded, the exception is swallowed and sound stays null; screen
	 * 2 then shows menu 5.
	 */
	public final void initSound(boolean withSound) {
		try {
			sound = (SoundController) Class.forName("com.renrolia.games.common.midp20.SoundController")
					.newInstance();
			sound.setCapacity((byte) 1);
			setSoundEnabled(withSound);
		} catch (Exception e) {
		}
	}

	/**
	 * MIDP may throw for unmapped key codes; in that case Integer.MIN_VALUE is returned.
	 */
	public final int getGameAction(int key) {
		int action = Integer.MIN_VALUE;
		try {
			action = super.getGameAction(key);
		} catch (Exception e) {
		}
		if ((TextUtil.isRightSoftKey(key, action) || TextUtil.isLeftSoftKey(key, action)) && action == Canvas.FIRE) {
			action = 0; // un soft key reportado como FIRE no cuenta como accion.
		}

		return action;
	}
}
