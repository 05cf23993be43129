/*
 * Runs an arcade game on one canvas laid out for 240x320. The player steers a sprite that scores
 * by touching smaller moving sprites, grows in size as the score passes stage goals, and loses
 * energy on contact with bigger ones or harmful items. A thread in run ticks the current screen
 * about every 80 ms and paint draws it. keyPressed, pointerPressed and commandAction move between
 * screens through changeScreen, which frees the images of the screen being left before loading the
 * next one's. Stage and NPC tables come from a packed resource into parallel static arrays, and
 * settings, progress and rankings persist in three record stores. A second constructor drives a
 * start-up phase that decrypts and checks a bundled resource, shows its logo for about two seconds
 * and then hands control to the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All screens draw in fixed 240x320 coordinates. paint dispatches on screenId, and run advances
 * the same screen roughly every 80 ms.
 *
 * This canvas draws the game, and it also runs its own loop on the thread started by the
 * constructor. It receives command events as the listener for its commands.
 *
 * Canvas for the title, menu, mode-select and challenge screens, laid out for a fixed 240x320
 * area. screenId selects the screen, and changeScreen moves between them.
 *
 * 游戏画布 - 核心游戏循环、渲染、输入处理
 * 管理游戏各阶段画面切换，处理用户输入，驱动游戏主循环
 *
 * Canvas whose key handling is dispatched on screenId, one case per screen; changeScreen takes the
 * screen being left, the screen to enter and a flag.
 *
 * Main game screen. It also listens for the name-entry commands and keeps settings and rankings in
 * RMS.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener{
	/**
	 * Named screen ids. paint, run and keyPressed also refer to many other screens by bare
	 * numbers, so a search for one screen has to cover both the constant and its literal value.
	 */
	private static final int STATE_MENU = 1;
	private static final int STATE_MODE_SELECT = 2;
	private static final int STATE_REGISTER = 7;
	private static final int STATE_RANKING = 13;
	private static final int STATE_INTRO = 16;
	private static final int STATE_PAUSED = 17;
	private static final int STATE_SPLASH = 20;
	private static final int STATE_PLAYING = 21;
	private static final int STATE_ITEM_PACK = 26;
	/**
	 * Values of backgroundType, the mode picked on screen 2. Mode 1 runs a countdown drawn by
	 * drawProgressBar, mode 2 runs the counter drawn by drawTimerDigits, and mode 0 has neither.
	 */
	private static final int BACKGROUND_PROGRESS = 1;
	private static final int BACKGROUND_TIMER = 2;

	/**
	 * Screen to come back to from the unlock, refill and about pages. It is set just before
	 * changeScreen to 7, 8 or 14, and those pages read it on confirm or Return to choose between
	 * the menu and play.
	 */
	static int prevScreen;
	/**
	 * Screen that hideNotify was on when it switched to screen 17; any key there except 11
	 * restores it.
	 */
	static int startScreen;

    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Starts at 31 in the constructor and grows once per updateSprites call. Fish only pick random
	 * turns while it is above 30, and moveStars flips its sideways drift every 8 counts of it.
	 */
	private int frameCounter;
	/**
	 * Current screen. changeScreen sets it after swapping images, but several handlers assign it
	 * directly, which keeps the old screen's images and loads nothing new.
	 */
	private int screenId;
	/**
	 * Tick counter of the loading screen 4. run uses it to stage loading, and drawMap blinks the
	 * current point every third tick and prints twice its value as a counter.
	 */
	private int animTick;

    /**
     * Points that end a stage. loadStage replaces the default with the sum of the stage's three
     * score segments.
     */
    private static int stageGoal = 500;
	/**
	 * Index into the stage tables. Mode select starts mode 0 at 1, mode 1 at 16 and mode 2 at 26,
	 * and drawStageClear steps it through the mode's range.
	 */
	private int depthIndex;
	/**
	 * Number of passes through the mode's stage range. drawMap and the saved depth fold it into
	 * one progress number, and a second pass ends the mode on screen 25.
	 */
	private int lap;
	private Random random;
	private int cursorRow;
	private int scrollY;
	Image splashImage;
	/**
	 * Splash tick count, raised once per tick by advanceSplash and compared with splashEndTick.
	 */
	int fadeStep;
	/**
	 * Number of 60-tick blocks counted by updateSeconds, about 4.8 s each at 80 ms per tick.
	 * spawnEnemy keys its spawning off this value.
	 */
	private int frame;
	/**
	 * Ticks within the current block, from 0 to 59.
	 */
	private int frames;
	/**
	 * Countdown length in ticks, set by loadStage. It is the divisor of the bar width in
	 * drawProgressBar.
	 */
	private int timeLimit;
	private int timeLeft;
	private Image clockImage;
	/**
	 * Set when the countdown reaches zero short of the goal. It makes drawTransition play action 2
	 * and restart from the menu, and it stays set until loadMenuResources clears it.
	 */
	private boolean timeUp;
	/**
	 * Ticks toward the next point of the mode 2 counter; updateWave turns every 25 of them into
	 * one point of score.
	 */
	private int survivalTicks;
	/**
	 * Mode 2 counter, drawn by drawTimerDigits and ranked in the third table.
	 */
	private int score;
	/**
	 * Number of ten-point steps since the last change of direction in updateWave.
	 */
	private int shiftCount;
	/**
	 * Direction of the next updateWave step. Mode 2 sets it true before starting.
	 */
	private boolean ascending;
	private Image bgImage;
	private Image[] menuImages;
	/**
	 * Animated pointer shared by the main menu and the shop selector, created lazily by whichever
	 * loads first.
	 */
	private MenuItem cursorSprite;
    private String[] cursorImages = new String[]{"/CaiDan_Image/S1.png"};
    private String cursorAnimName = "/CaiDan_Image/S1.crd";
	private int blinkTimer;
	/**
	 * Six animated sprites crossing the main menu, rebuilt by loadMenuResources and positioned by
	 * spriteX and lanes.
	 */
	private MenuItem[] floatingSprites;
    private String[] helpLabels = new String[]{"/BY3.png"};
	private String[] helpLabels2;
    private String[] hintLabels = new String[]{"/BY2.png"};
    private String[] labels2 = new String[]{"/M3.png"};
    private String[] labels5 = new String[]{"/BY4.png"};
	private String[] buttonLabels2;
	private String[] menuLabels2X;
	private Image rankBackImage;
	private Image rankMenuImage;
    /**
     * Nine entries as three best-first tables of three; rankNames holds the matching player for each
     * index.
     */
	private static int[] rankScores;
	private static String[] rankNames;
	/**
	 * Which table drawRankTable shows: 0, 1 or 2, matching the three modes.
	 */
	private int rankTable;
    /**
     * Both commands belong to rankForm. commandAction tells them apart by reference, so these
     * exact objects must stay attached.
     */
    private static Command cancelCommand = new Command("H\u1ee7y b\u1ecf", Command.BACK, 1);
    private static Command okCommand = new Command("X\u00e1c \u0111\u1ecbnh", Command.OK, 1);
    /**
     * The maximum size of 4 caps an entered name at four characters; any characters are accepted.
     */
    private static TextField nameField = new TextField("Nh\u1eadp t\u00ean:", "", 4, TextField.ANY);
	/**
	 * Name-entry form, built on the first visit to screen 3 and reused after that.
	 */
	private Form rankForm;
	private Image modeSelectImage;
	/**
	 * Saved progress number. For mode 0 it holds depth + 15 * lap, for mode 1 depth + 10 * lap and
	 * for mode 2 the plain depth. A value of 0 means there is nothing to continue.
	 */
	private static int savedDepth;
	/**
	 * Mode of the saved progress. Continue refuses mode 2 and shows screen 18 instead.
	 */
	private static int savedMode;
	/**
	 * Copy of the running total taken when a stage starts, so Continue can restore chosenSpeed to
	 * it.
	 */
	private static int lastTotal;
	/**
	 * Four intro sprites built by initIntro. Slot 2 is kept for the mode-select screen, where
	 * loadModeSelectResources recreates it if needed.
	 */
	static MenuItem[] animSprites;
	/**
	 * Vertical position of the first intro sprite, reused on the mode-select screen for the
	 * departing sprite.
	 */
	private int introY;
	private int introY2;
	/**
	 * Selected mode, shared with every screen that branches on it. It is static, so it survives
	 * screen changes and the name-entry form.
	 */
	private static int backgroundType;
	private Image mapImage;
	/**
	 * Five slots from initStars. Slot 0 is the mode 0 background and slot 4 the background of
	 * every other mode, slots 2 and 3 are bubble images, and slot 2 also draws the drifting stars.
	 */
	private Image[] backgroundImages;
	private Image dialogImage;
	/**
	 * Fourteen HUD images filled by the constructor. Slots 1 and 11 are digit strips with 15x14
	 * and 12x17 cells, slot 5 is the stage bar clipped by score, slots 4, 6 and 13 are the
	 * recovery markers per form, slot 3 is the ink blot, and slots 9, 10 and 12 are softkey
	 * images.
	 */
	private static Image[] hudImages;
	private static int stageLimit;
	/**
	 * Height of the stage bar image, used as the clip height when drawHud draws it partly.
	 */
	private static int hudClipHeight;
	/**
	 * Right softkey image. Its width and height, cached below, place the bottom-right image and
	 * bound the softkey touch areas in pointerPressed.
	 */
	private static Image arrowImage;
	private static int arrowOffsetX;
	private static int arrowOffsetY;
	private static int offsetX;
	/**
	 * During play, halts player updates and hides the player while drawTransition plays its
	 * animation. Hits, a finished countdown and the refill shop's Return set it.
	 */
	private boolean paused;
	/**
	 * True while the grow animation plays. It blocks steering and dashing and freezes sprites and
	 * items until settlePlayerAction swaps in the bigger form.
	 */
	private boolean growing;
	/**
	 * Points gained in the current stage. It sets the HUD bar and the grow thresholds and resets
	 * to 0 when the stage ends.
	 */
	private int collectedScore;
	/**
	 * Running total across stages. It grows with every score, pays for shop purchases and is
	 * ranked in tables 0 and 1.
	 */
	public static int chosenSpeed;
	/**
	 * Set when energy runs out on a harmful item or a refill fails for lack of points. It hides
	 * the player and stops update until something clears it.
	 */
	private boolean flashing;
	private int bonusScore;
	/**
	 * True while the player slides in from the left at round start; keys do nothing and sprites
	 * freeze until moveToTarget clears it.
	 */
	boolean entering;
	/**
	 * Tutorial dialog on the first stage of mode 0. Only the * key closes it, and it freezes
	 * sprites and items while open.
	 */
	boolean dialogOpen;
	/**
	 * Rules page on the first stage of mode 1. Any key closes it.
	 */
	boolean timedIntroOpen;
	/**
	 * Number of sprites updated and drawn. loadStage sets it from the stage record,
	 * computeGroupCounts rounds it down, and updateWave moves it by 3 in mode 2.
	 */
	private int fishCount;
	/**
	 * Sprite pool for the moving fish, parallel to fishX, fishY and fishState.
	 */
	private Sprite[] sprites;
	/**
	 * Effect of the first item. It freezes fish movement, item movement, spawning and the
	 * countdown while timeStopTimer runs.
	 */
	private static boolean timeStopped;
	/**
	 * True while the transform item runs; updateTransform counts it down and restores the previous
	 * form.
	 */
	private boolean transforming;
	/**
	 * Set by kind 21 items. updateBoost forces speed to 14 until boostTimer runs out.
	 */
	private boolean boostActive;
	/**
	 * Set by kind 14 and 25 items for 50 ticks. It swaps up with down and left with right in
	 * keyPressed and shows the stun mark.
	 */
	private boolean stunned;
	/**
	 * Wrapped lines of the current text page, rebuilt on every paint of the text screens.
	 */
	private String[] wrappedLines;
	private String helpText;
	/**
	 * Zero-based page of the current text screen. changeScreen resets it, and keys 3 and 4 move it
	 * between 0 and pageCount.
	 */
	private int pageIndex;
    /**
     * Tips shown on the loading screen. changeScreen picks one at random with an index from 0 to 6
     * when asked for a random stage.
     */
    static String[] stageTexts = new String[]{"B\u1ea5m ph\u00edm 1 \u0111\u1ec3 d\u1eebng th\u1eddi gian th\u1ef1c hi\u1ec7n m\u01b0u \u0111\u1ed3 \u0103n ch\u00fang ",
            "L\u00e0m th\u1ebf n\u00e0o \u0111\u1ec3 t\u1ed3n t\u1ea1i? Ch\u1ec9 c\u00f3 th\u1ec3 \u0103n th\u1eadt nhi\u1ec1u c\u00e1 nh\u1ecf \u0111\u1ec3 bi\u1ebfn th\u00e0nh con c\u00e1 b\u1ef1 ",
            "B\u1ea5m ph\u00edm 5 \u0111\u1ec3 t\u0103ng t\u1ed1c \u0111\u1ed9 l\u01b0\u1edbt v\u1ec1 ph\u00eda tr\u01b0\u1edbc",
            "Ch\u00fa \u00fd nh\u1eefng con m\u1ef1c, va ph\u1ea3i l\u00e0 ch\u00fang s\u1ebd x\u00ec m\u1ef1c \u0111en tr\u00ean m\u00e0n h\u00ecnh c\u1ee7a b\u1ea1n",
            "Ch\u00fa \u00fd va ph\u1ea3i nh\u1eefng qu\u1ea3 bom ng\u01b0 l\u00f4i s\u1ebd ch\u1ebft",
            "\u0102n \"c\u00e1 tia ch\u1edbp\" \u0111\u1ec3 t\u0103ng t\u1ed1c \u0111\u1ed9 di chuy\u1ec3n cho c\u00e1",
            "Ch\u00fa \u00fd \u0103n nh\u1ea7m c\u00e1 \u0111\u1ed9c b\u1ea1n s\u1ebd b\u1ecb cho\u00e1ng v\u00e1ng cho m\u00e0 xem",
            "Ch\u00fa \u00fd con ng\u1ecdc trai ch\u00fang s\u1ebd nha ng\u1ecdc khi \u0111\u00f3 nh\u1edb \u0103n \u0111\u1ec3 l\u1ea5y \u0111i\u1ec3m"};
	/**
	 * Index of the tip last chosen by changeScreen.
	 */
	private static int stageIndex;
	private Image leftMenuImage;
	/**
	 * Five in-game menu button animations, created once on the first visit to screen 11.
	 */
	static MenuItem[] buttonAnimations;


    /**
     * Animation names of the five in-game menu buttons, index-aligned with buttonAnimations.
     */
    private String[] buttonAnimNames = new String[]{"/right_1.crd", "/right_2.crd", "/right_3.crd", "/right_4.crd", "/right_5.crd"};

    private String[] buttonImages = new String[]{"/right.png"};
	/**
	 * Background music player. It is set to null before name entry and recreated by commandAction
	 * or by the resume key on screen 17.
	 */
	MidiPlayer audio;
	/**
	 * Music on or off. hideNotify forces it off and keeps the earlier value in musicDefault.
	 */
	boolean musicOn;
	/**
	 * Armed by showNotify. run resumes the music 5000 ms after startMillis and then clears it.
	 */
	private static boolean timeStarted;
	private static long nowMillis;
	private static long startMillis;
    /**
     * Twenty slots filled by loadResources with decimal numbers from the decrypted payload. paint
     * then passes each slot through unscrambleString once during start-up, and the checkHash
     * methods hash slots 4, 7 and 9.
     */
    private static String[] decodedStrings = new String[20];
	/**
	 * Next slot for paint to unscramble; it stops at 20.
	 */
	private int decodeIndex = 0;
	/**
	 * Start-up step in milliseconds, set to 64 by the MIDlet constructor.
	 */
	private int blockSize;
	/**
	 * Start-up length in milliseconds. The loop in run ends once elapsedTime reaches it.
	 */
	private long endTime;
	/**
	 * Start-up time counted in whole steps. Because it starts at 0 and grows by 64 toward 2048, it
	 * ends at exactly 2048. The checkHash methods subtract it.
	 */
	private static long elapsedTime;
	/**
	 * Image decoded from the tail of the payload, drawn centred during start-up.
	 */
	private Image logoImage;
	/**
	 * Format byte that decryptResource requires as the first byte of the encrypted data.
	 */
	private byte loadState = 2;
	private int touchStartX;
	private int scrollOffsetY;
	private long totalTime;
    /**
     * Start-up state. It is 0 during start-up, 1 once run has finished the start-up loop, and 2
     * after the first hideNotify. paint, run, now, openResource and currentDisplayable branch on
     * it.
     */
    private static int initState = 0;
	
	/**
	 * Draws the current screen. Several cases do more than draw: screen 3 hands the display to the
	 * name form, and the drawing helpers for screens 2, 11, 19, 21, 23 and 24 call changeScreen or
	 * set screenId when their animations finish.
	 */
	public void paint(Graphics g) {
		// Start-up phase: decode one string per frame while the logo is shown
		if (initState < 1) {
			// The start-up loop asks for about 32 repaints, and each one unscrambles one slot, so
			// all 20 slots are done before the logo phase ends.
			if (decodeIndex < 20) {
				decodedStrings[decodeIndex] = this.unscrambleString(decodedStrings[decodeIndex]);
				this.decodeIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (this.logoImage != null) {			
				g.drawImage(this.logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
		// Screens 3, 25 and 28 are drawn inline here; every other case calls one helper, or the
		// scene followed by an overlay.
		switch (screenId) {
		case STATE_MENU:
			drawMainMenu(g);
			break;
		case STATE_MODE_SELECT:
			drawModeSelect(g);
			break;
		// Screen 3 draws nothing on the canvas. Each paint makes the name form current, and
		// commandAction leaves the screen for 13 on OK or 1 on Cancel.
		case 3:
			showRankingForm();

			break;
		case 4:
			drawMap(g);
			break;
		case 5:
			drawChallengeText(g);
			break;
		case 6:
			drawModePage(g);
			break;
		case STATE_REGISTER:
			drawRegisterPage(g);
			break;
		case 8:
			drawRefillShop(g);
			break;
		case 9:
			drawTransformShop(g);
			break;
		case 10:
			drawTimeStopShop(g);
			break;
		// The in-game menu draws over a frozen scene, because run has no case for screen 11 and
		// nothing in play moves.
		case 11:
			drawScene(g);
			drawGameMenu(g);
			break;
		case 12:
			drawSoundPrompt(g);
			break;
		case 13:
			drawRankTable(g);
			break;
		case 14:
			drawAboutPage(g);
			break;
		case 15:
			drawHelpPage(g);
			break;
		case STATE_INTRO:
			drawIntroScreen(g);
			break;
		case STATE_PAUSED:
			drawPressAnyKey(g);
			break;
		case 18:
			drawNoSaveMessage(g);
			break;
		case 19:
			drawScene(g);
			drawShopSelector(g);
			break;
		// The splash image is centred on a full white fill. advanceSplash sets splashImage to null
		// when the splash ends, and the draw is then skipped.
		case STATE_SPLASH:
			if (this.splashImage != null) {
				if (fadeStep >= 15) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0xffffff);
				}
				g.fillRect(0, 0, 240, 320);
				g.drawImage(this.splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		// Draw order sets the layering: background and bubbles, fish, score popups (not in mode
		// 2), items, recovery marker, player, pause animation, HUD, then the mode's timer and any
		// overlay. Each layer covers the ones before it.
		case STATE_PLAYING:
			drawScene(g);
			paintSprites(g);
			if (backgroundType != BACKGROUND_TIMER)
				drawPopups(g);
			drawEnemies(g);
			drawInvincibleMark(g);
			// The player is hidden while flashing or paused, so drawTransition's animation takes
			// its place.
			if (!flashing && !paused) {
				drawPlayer(g);
			}
			if (paused) {
				drawTransition(g, this.timeUp);
			}
			drawHud(g);
			if (backgroundType == BACKGROUND_PROGRESS) {
				drawProgressBar(g);
			}
			if (backgroundType == BACKGROUND_TIMER) {
				drawTimerDigits(g);
			}
			if (dialogOpen) {
				// The dialog image is centred on the 240x320 area.
				g.drawImage(this.dialogImage, (240 - dialogImage.getWidth()) / 2,
						(320 - dialogImage.getHeight()) / 2, 0);
				// Blinking prompt
				if (frames % 6 != 0) {
					g.setColor(0xffffff);
					g.setFont(smallFont);
					g.drawString("B\u1ea5m ph\u00edm * \u0111\u1ec3 ti\u1ebfp t\u1ee5c",
							(240 - smallFont.stringWidth("B\u1ea5m ph\u00edm * \u0111\u1ec3 ti\u1ebfp t\u1ee5c")) / 2,
							(320 + dialogImage.getHeight()) / 2 - smallFont.getHeight() - 5, 0);

				}
			}
			// The mode 1 rules cover everything drawn before. helpText and wrappedLines are
			// rebuilt on every paint while this overlay is open.
			if (timedIntroOpen) {
				g.setColor(0x000000);
				g.setFont(smallFont);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				helpText = "   \u5728\u5012\u8ba1\u65f6\u7ed3\u675f\u524d\uff0c\u5403\u6ee1\u5168\u90e8\u7684\u6210\u957f\u69fd\u3002\u5c31\u53ef\u4ee5\u83b7\u5f97\u672c\u5173\u7684\u80dc\u5229\uff01\u591a\u591a\u5229\u7528\u9053\u5177\u7684\u529b\u91cf\u5427\uff01";
				wrappedLines = TextUtil.wrapText(helpText, 180);

				for (int i = 0; i < wrappedLines.length; i++) {
					int y = i * g.getFont().getHeight() + 25;
					g.drawString(wrappedLines[i], 120, y + i * 5, Graphics.HCENTER | Graphics.TOP);

				}
				g.setColor(0x00ffff);
				g.drawString("B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 320,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		// Screens 23 and 24 draw alike, but run only moves stars on 24, so screen 23 holds still.
		case 23:
			drawScene(g);
			drawStageClear(g);
			break;
		case 24:
			drawScene(g);
			drawStageClear(g);
			break;
		// Completion screen for a mode. keyPressed acts only on key 6 here, routing to name entry
		// or the menu.
		case 25:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString("Chúc mừng bạn đã hoàn thành thử thách!", 120, 160, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Xác định", 0, 290, 0);

			break;
		case STATE_ITEM_PACK:
			drawItemPackPage(g);
			break;
		case 27:
			drawEnergyShop(g);
			break;
		// Exit prompt. Key 6 opens the link from SaveData before quitting, and key 7 just quits.
		case 28:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString("B\u1ea1n mu\u1ed1n t\u1ea3i c\u00e1c tr\u00f2 ch\u01a1i kh\u00e1c?", 120, 160,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("X\u00e1c \u0111\u1ecbnh", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("H\u1ee7y b\u1ecf", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

			break;
		default:
			break;
		}
	}

	/**
	 * Thread body. initState decides once, on entry, between the timed start-up loop that ends by
	 * launching the MIDlet and the endless game loop below.
	 */
	public void run() {
		// Start-up phase: fixed-rate loop until the splash time has elapsed
		if (initState < 1) {
			// elapsedTime grows by blockSize on every shown pass, however long the pass took. With
			// 64 and 2048, the loop ends after exactly 32 shown passes.
			while (elapsedTime < endTime) {
				// While the canvas is hidden, the loop spins without sleeping and without
				// advancing elapsedTime, so hidden time does not count toward the start-up length.
				if (!isShown()) {
					continue;
				}
				long startMillis = System.currentTimeMillis();
				// Empty hook called once per start-up pass, before the repaint.
				placeholder();
				repaint();
				// serviceRepaints makes each pass wait for its paint, so every pass unscrambles
				// one slot in paint.
				serviceRepaints();
				int timer = (int) (System.currentTimeMillis() - startMillis);
				// Sleeping only for the rest of the 64 ms step keeps the pace steady. A pass that
				// runs longer is not made up later.
				if (timer < blockSize) {
					try {
						Thread.sleep(blockSize - timer);
					} catch (Exception e) {
					}
					elapsedTime += blockSize;
				} else {
					elapsedTime += blockSize;
				}
			}
			// This path always returns, so this thread never enters the main loop below. An
			// exception from launchGame is reported and the thread ends.
			advanceStage2();
			try {
				launchGame();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}	
		// Each pass updates the current screen, asks for a repaint and then sleeps a flat 80 ms. A
		// slow pass therefore lengthens the tick instead of shortening the sleep.
		while(true){
		// Resume music five seconds after it was stopped
		if (timeStarted) {
			nowMillis = System.currentTimeMillis();
			// timeStarted is cleared after 5000 ms even when the music stays off. Music never
			// resumes on the pause screen.
			if (nowMillis - startMillis >= 5000l) {
				timeStarted = false;
				if (screenId != STATE_PAUSED) {
					if (musicOn && !audio.isPlaying()) {
						audio.play(false);
					}
				}
			}
		}
		// Screens without a case here change only through input or through the drawing helpers
		// called by paint.
		switch (this.screenId) {
		case STATE_MENU:
			this.moveStars();
			break;
		// Stage loading is spread over ticks 16, 24 and 32 of this screen. At tick 51, or about 4
		// s at 80 ms per tick, the result is saved and play starts. savedDepth for type 0 is depth
		// + lap*15, e.g. depth 2 and lap 3 give 47.
		case 4:
			this.animTick++;
			if (this.animTick == 16) {
				// loadStage sets the countdown, goal, group sizes and popup pool. The map drawn
				// meanwhile does not depend on it, so spreading the work across ticks keeps each
				// tick short.
				this.loadStage(this.depthIndex);
			}
			if (this.animTick == 24) {
				this.initEnemies(this.depthIndex);
			}
			if (this.animTick == 32) {
				this.reset();
			}
			if (this.animTick >= 51) {
				// Snapshot of the running total, so Continue can restore it if the player leaves
				// mid-stage.
				lastTotal = chosenSpeed;
				savedMode = backgroundType;
				if (backgroundType == 0) {
					savedDepth = depthIndex + lap * 15;
				} else if (backgroundType == 1) {
					// Mode 1 folds the lap in steps of 10, and Continue reverses this by taking 10
					// off values above 25. Depth 20 on lap 1 is stored as 30.
					savedDepth = depthIndex + lap * 10;

				} else {
					savedDepth = depthIndex;
				}
				// Persists energy, the unlock counters and these three values together, so
				// quitting during play still resumes at this stage.
				saveSettings();	            	
				// Leaving screen 4 frees the map images, and entering 21 loads the mode's
				// background and builds the fish pool.
				changeScreen(4, 21, false);
				this.animTick = 0;
			}
			break;
		case STATE_INTRO:
			updateIntroAnimation();
			moveStars();
			break;
		case STATE_SPLASH:
			advanceSplash();
			break;

		case STATE_PLAYING:
			if (!flashing && !paused) {
				// The countdown runs only in mode 1, and it stands still while time is stopped,
				// while flashing and while paused.
				if (backgroundType == BACKGROUND_PROGRESS && !timeStopped) {
					tickProgress();

				}
			}
			if (!flashing && !paused) {
				if (backgroundType == BACKGROUND_TIMER) {
					updateWave();
				}
			}

			// updateSeconds runs unconditionally, so frame keeps counting during pauses and
			// dialogs, and spawn timing keeps moving.
			updateSeconds();

			moveStars();
			// While the boost runs, speed is pinned at 14 every tick, whatever steering did.
			if (boostActive) {
				updateBoost();
			}

			// Sprites and enemies freeze while any dialog, the entry or the timed-mode
			// intro is up. The timers, stars and the counter still run.
			if (!growing && !entering && !dialogOpen && !timedIntroOpen)
				updateSprites();
			if (!flashing && !paused) {
				update();
				decayBoost();
			}
			// Transform and time-stop timers count even while paused, so they can run out behind a
			// dialog.
			if (transforming) {
				updateTransform();
			}
			if (timeStopped) {
				updateTimeStop();
			}
			// No enemies spawn while time is stopped.
			if(!timeStopped){
				spawnEnemy();
			}
			if (!growing && !entering && !dialogOpen && !timedIntroOpen) {
				updateEnemies();
			}
			// The stun mark follows the player and counts down even while the player is frozen.
			if (stunned) {
				updateStun();
			}
			// The recovery window also counts down every tick, paused or not.
			updateRecovery();

			break;
		case 24:
			moveStars();
			break;
		default:
			break;
		}	
		// repaint only schedules paint, which draws the state this pass left behind.
		repaint();
		try {
			Thread.sleep(80L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}

	}
	/**
	 * Each screen change sets pageIndex back to 0. With randomStage set, a new tip is picked and
	 * wrapped, and the map image is loaded if absent. The old screen's images are released before
	 * the new screen's are loaded, and screenId changes last.
	 */
	public void changeScreen(int oldScreen, int newScreen, boolean randomStage) {
		pageIndex = 0;
		if (randomStage) {
			// Math.abs of nextInt() % 7 gives 0 to 6, so the tip index always stays inside
			// stageTexts.
			stageIndex = Math.abs(random.nextInt() % 7);
			wrappedLines = TextUtil.wrapText(stageTexts[stageIndex], 180);
			if (mapImage == null) {
				try {
					mapImage = Image.createImage("/stage.png");
				} catch (IOException e) {
				}
			}
		}
		releaseScreenImages(oldScreen, newScreen);
		loadScreenImages(newScreen);
		screenId = newScreen;
	}
	/**
	 * Drops references to what the screen being left drew, so the System.gc below can reclaim
	 * them. newScreen matters only when leaving screen 11 for the menu, which also drops both play
	 * backgrounds. Screens without a case keep everything.
	 */
	public void releaseScreenImages(int oldScreen, int newScreen) {

		switch (oldScreen) {
		case STATE_MENU:
			// Only the first four floating sprites are cleared; loadMenuResources builds a fresh
			// array of six on the next menu entry.
			this.floatingSprites[3] = this.floatingSprites[2] = this.floatingSprites[1] = this.floatingSprites[0] = null;
			this.menuImages[3] = this.menuImages[2] = this.menuImages[1] = this.menuImages[0] = null;

			this.bgImage = null;
			break;
		case STATE_MODE_SELECT:

			this.menuImages[0] = null;
			this.menuImages[1] = null;
			this.menuImages[2] = null;
			this.menuImages[3] = null;
			rankBackImage = null;
			rankMenuImage = null;
			break;
		case 4:
			mapImage = null;
			this.menuImages[0] = null;
			this.menuImages[1] = null;
			this.menuImages[2] = null;
			this.menuImages[3] = null;
			mapImage = null;
			animSprites[2] = null;
			modeSelectImage = null;
			// Every third depth, 3, 6, 9 and so on, the shared MenuItem animation cache is emptied
			// as well.
			if (depthIndex % 3 == 0) {
				this.clearAnimationCache();

			}
			break;
		case 11:
			if (newScreen == STATE_MENU) {
				this.backgroundImages[4] = this.backgroundImages[0] = null;
			}
			break;
		case STATE_RANKING:
			rankBackImage = null;
			rankMenuImage = null;
			break;
		case STATE_INTRO:

			// Slot 2 is kept because the mode-select screen reuses it for its departing sprite.
			animSprites[0] = animSprites[1] = animSprites[3] = null;
			break;
		case 24:
			// Leaving the stage-clear screen empties the animation cache before the next stage
			// loads.
			clearAnimationCache();
			break;
		default:
			break;
		}
		System.gc();

	}

	/**
	 * Loads what the entered screen's paint needs. Screens without a case rely on images the
	 * constructor loaded, or on images a previous screen left in place.
	 */
	public void loadScreenImages(int newScreen) {
		switch (newScreen) {
		case STATE_MENU:
			this.loadMenuResources();
			break;
		case STATE_MODE_SELECT:
			loadModeSelectResources();
			break;
		case 4:
			// Screen 4 resets the per-stage effects and loads the map marks. The stage itself is
			// loaded later, by run on ticks 16 to 32.
			resetAndLoadBalls();
			break;
		case 11:
			// Buttons are created only when missing, and releaseScreenImages never clears them, so
			// they survive every later visit.
			for (int i = 0; i < buttonAnimations.length; i++) {
				if (buttonAnimations[i] == null) {
					buttonAnimations[i] = new MenuItem(buttonImages, buttonAnimNames[i], null);
				}
			}

			break;
		case STATE_RANKING:
			loadRankImages();
			break;
		case STATE_INTRO:
			initIntro();
			break;
		case 19:
			// Either the menu or the shop selector may be the first to need the pointer, so both
			// create it only when missing.
			if (cursorSprite == null) {
				cursorSprite = new MenuItem(cursorImages, cursorAnimName, null);
			}
			if (leftMenuImage == null) {

				try {
					leftMenuImage = Image.createImage("/leftmenu.png");
				} catch (Exception e) {
				}
			}
			break;
		case STATE_PLAYING:
			// Play loads the background for the current mode and builds the fish pool from
			// fishCount.
			loadBackgroundImages();
			break;
		default:
			break;
		}

	}
	/**
	 * Load failures are ignored and leave the field null, which drawRankTable then passes to
	 * drawImage.
	 */
	private void loadRankImages() {
		if (rankBackImage == null) {
			try {
				rankBackImage = Image.createImage("/rankback.png");

			} catch (Exception e) {
			}
		}
		if (rankMenuImage == null) {
			try {
				rankMenuImage = Image.createImage("/rankmenu.png");
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Draws the table chosen by rankTable: background, two tab regions cut from rankMenuImage,
	 * headings, and three rows coloured red, blue and black from best to worst. offX and offY are
	 * always 0 here.
	 */
	private void drawRankTable(Graphics g) {
		int offX = 0;
		int offY = 0;

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		g.drawImage(rankBackImage, 0, 0, 0);

		g.setFont(smallFont);
		g.setColor(0xffffff);

		// Each clip shows a 40x20 window of rankMenuImage, and the draw position picks which part of
		// the image appears. Drawing at x 85 inside a clip starting at 125 shows image columns 40
		// to 79.
		g.setClip(125 + offX, 234 - offY, 40, 20);
		g.drawImage(rankMenuImage, 85 + offX, 234 - offY, 0);
		g.setClip(80 + offX, 234 - offY, 40, 20);
		// The second clip shows the highlighted tab. Table 0 draws image columns 0 to 39 and rows
		// 1 to 20, table 1 columns 39 to 78 and rows 21 to 40, and table 2 columns 0 to 39 and
		// rows 21 to 40.
		if (rankTable == 0) {
			g.drawImage(rankMenuImage, 80 + offX, 233 - offY, 0);
			// The clip returns to the full screen before the text, otherwise the headings would be
			// cut to the tab window.
			g.setClip(0, 0, 240, 320);
			g.drawString("T\u00ean", 46 + offX, 100 - offY, 0);
			g.drawString("\u0110i\u1ec3m", 141 + offX, 100 - offY, 0);
		} else if (rankTable == 1) {
			g.drawImage(rankMenuImage, 41 + offX, 213 - offY, 0);
			g.setClip(0, 0, 240, 320);
			g.drawString("T\u00ean", 46 + offX, 100 - offY, 0);
			g.drawString("\u0110i\u1ec3m", 141 + offX, 100 - offY, 0);
		} else {
			g.drawImage(rankMenuImage, 80 + offX, 213 - offY, 0);
			g.setClip(0, 0, 240, 320);
			g.drawString("T\u00ean", 46 + offX, 100 - offY, 0);
			g.drawString("\u0110i\u1ec3m", 141 + offX, 100 - offY, 0);
		}

		g.setColor(0xff0000);
		// rankNames and rankScores hold three rows per table at rankTable*3 + row. Table 2 reads
		// entries 6 to 8, so both arrays need three entries for every table.
		g.drawString(rankNames[rankTable*3+0], 55 + offX, 130 - offY, 0);
		g.drawString("" + rankScores[rankTable*3+0], 145 + offX, 130 - offY, 0);

		g.setColor(0x0000ff);
		g.drawString(rankNames[rankTable*3+1], 55 + offX, 160 - offY, 0);
		g.drawString("" + rankScores[rankTable*3+1], 145 + offX, 160 - offY, 0);

		g.setColor(0x000000);
		g.drawString(rankNames[rankTable*3+2], 55 + offX, 190 - offY, 0);
		g.drawString("" + rankScores[rankTable*3+2], 145 + offX, 190 - offY, 0);

		// The Return image is anchored to the bottom-right corner by its own size.
		g.drawImage(arrowImage, 240 - arrowOffsetX, 320 - arrowOffsetY, 0);
	}
	/**
	 * Called by paint while screenId is 3. The form, its commands and its listener are set up only
	 * once, and nameField is cleared only then, so a later visit still shows the previous entry.
	 */
	public void showRankingForm() {
		if (rankForm == null) {
			rankForm = new Form("B\u1ea3ng x\u1ebfp h\u1ea1ng");

			rankForm.append(nameField);
			rankForm.addCommand(okCommand);
			rankForm.addCommand(cancelCommand);
			rankForm.setCommandListener(this);
			nameField.setString("");
		}
		XMIDlet.instance.display.setCurrent(rankForm);
	}

	/**
	 * Screen 18, shown when Continue has no save to resume. Mode 2 saves get their own three
	 * lines, and each line is centred by its measured width.
	 */
	private void drawNoSaveMessage(Graphics g) {
		g.setColor(0x0b94c5);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);

		g.setFont(smallFont);

		if (savedMode==2) {
			g.drawString("H\u00ecnh th\u1ee9c kh\u00f4ng c\u00f2n s\u1ed1ng", (240 - g.getFont().stringWidth("H\u00ecnh th\u1ee9c kh\u00f4ng c\u00f2n s\u1ed1ng")) / 2, 96, 0);
			g.drawString("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", (240 - g.getFont().stringWidth("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i")) / 2, 116, 0);
	        g.drawString("Vui l\u00f2ng quay tr\u1edf l\u1ea1i!", (240 - g.getFont().stringWidth("Vui l\u00f2ng quay tr\u1edf l\u1ea1i!")) / 2, 136, 0);
		} else {
			g.drawString("B\u1ea1n \u0111\u00e3 kh\u00f4ng l\u01b0u", (240 - g.getFont().stringWidth("B\u1ea1n \u0111\u00e3 kh\u00f4ng l\u01b0u")) / 2, 96, 0);
	        g.drawString("Vui l\u00f2ng quay l\u1ea1i Menu ch\u00ednh", (240 - g.getFont().stringWidth("Vui l\u00f2ng quay l\u1ea1i Menu ch\u00ednh")) / 2, 116, 0);
	        g.drawString("Ch\u1ecdn \u0111\u1ec3 b\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i n\u00e0o!", (240 - g.getFont().stringWidth("Ch\u1ecdn \u0111\u1ec3 b\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i n\u00e0o!")) / 2, 136, 0);
	        
		}
		
		// The Return image sits 3 px further left than on the rank table.
		g.drawImage(arrowImage, 240 - arrowOffsetX-3, 320 - arrowOffsetY, 0);
	}
	public void drawProgressBar(Graphics g) {
		// Drawn only in mode 1, with the clock and the bar centred as one group near the bottom.
		int clockWidth = clockImage.getWidth();
		int clockHeight = clockImage.getHeight();
		// This centres the clock together with the 100 px bar. A clock 20 px wide starts at x 60,
		// and the bar runs from 80 to 180.
		int clockX = (240 - 100 - clockWidth) >> 1;
		int clockY = 290 - clockHeight;

		g.drawImage(clockImage, clockX, clockY, 0);
		g.setColor(128, 128, 128);

		// Grey 100x10 frame, then a black 98x8 inside it, then the orange fill on top of that.
		g.fillRect(clockX + clockWidth, clockY + 8, 100, 10);

		g.setColor(0);

		g.fillRect(clockX + clockWidth + 1, clockY + 9, 100 - 2, 8);
		g.setColor(255, 197, 84);

		// timeLimit must be nonzero while this bar is drawn, and resetProgress sets it to 0. The
		// fill is 98 px scaled by timeLeft/timeLimit, e.g. 30/60 gives 49 px. The two 2 px
		// stripes at +2 and +4 are painted over the 6 px band.
		g.fillRect(clockX + clockWidth + 1, clockY + 10, (100 - 2) * timeLeft / timeLimit, 6);
		g.setColor(253, 117, 11);

		g.fillRect(clockX + clockWidth + 1, clockY + 10 + 2, (100 - 2) * timeLeft / timeLimit, 2);
		g.setColor(254, 61, 0);

		g.fillRect(clockX + clockWidth + 1, clockY + 10 + 4, (100 - 2) * timeLeft / timeLimit, 2);
	}
	/**
	 * Draws score with 12x17 glyphs from hudImages[11], where digit d starts at image x 12 * d.
	 * The leftmost digit is at x 25 and each further digit 12 px right, so 123 puts 1, 2 and 3 at
	 * x 25, 37 and 49.
	 */
	private void drawTimerDigits(Graphics g) {
		g.setColor(0xffffff);
		g.drawImage(clockImage, 3, 3, 0);
		if (score > 99) {
			g.drawRegion(GameCanvas.hudImages[11], score / 100 * 12, 0, 12, 17, 0, 25, 6, 0);
			g.drawRegion(hudImages[11], score % 100 / 10 * 12, 0, 12, 17, 0, 37, 6, 0);
			g.drawRegion(hudImages[11], score % 100 % 10 * 12, 0, 12, 17, 0, 49, 6, 0);
			return;
		} else if (score > 9 && score <= 99) {
			g.drawRegion(hudImages[11], score / 10 * 12, 0, 12, 17, 0, 25, 6, 0);
			g.drawRegion(hudImages[11], score % 10 * 12, 0, 12, 17, 0, 37, 6, 0);
			return;
		}else{
		g.drawRegion(GameCanvas.hudImages[11], score*12, 0, 12, 17, 0, 25, 6, 0);
	}
	}
	/**
	 * Resets the mode 2 counter before that mode starts.
	 */
	private void resetTimer() {
		survivalTicks = 0;
		score = 0;
	}
	private void updateWave() {
		// Called every tick in mode 2. Twenty-five ticks make one point, about 2 s at 80 ms per
		// tick.
		++survivalTicks;
		if (survivalTicks >= 25) {
			++score;
			survivalTicks = 0;
			// Every 10 ticks shift the background and sprites; reverse direction after 4 shifts
			if (score % 10 == 0) {
				++shiftCount;
				if (ascending) {
					// fishCount rises by 3 for four steps and then falls by 3 for four. From 10 it
					// runs 13, 16, 19, 22 and then back to 19, 16, 13, 10. The pool is three times
					// the starting count in this mode, which gives the rise room.
					fishCount += 3;
				} else {
					fishCount -= 3;
				}
				// Every sprite's offset moves one step in the same direction as fishCount.
				for (int i = 0; i < sprites.length; ++i) {
					if (ascending) {
						sprites[i].offset++;
					} else {
						sprites[i].offset--;
					}
				}
				if (shiftCount == 4) {
					shiftCount = 0;
					ascending = !ascending;
				}
			}
		}
	}
	/**
	 * Restarts the block and tick counters, so spawning starts over at frame 0 each stage.
	 */
	private void resetCounters() {
		this.frame = (this.frames = 0);
	}
	/**
	 * Sixty ticks make one block, about 4.8 s at 80 ms.
	 */
	private void updateSeconds() {
		++frames;
		if (frames >= 60) {
			++frame;
			frames = 0;
		}
	}
	/**
	 * Clears the countdown before mode 1 starts; loadStage sets both values again before the bar
	 * is drawn.
	 */
	private void resetProgress() {
		timeLeft = (timeLimit = 0);
	}

	/**
	 * Only the step that lands exactly on 0 ends the round. A timer that is already 0 or below
	 * keeps going negative and never triggers. Reaching the goal leads to screen 24. Falling short
	 * sets timeUp and paused, which paint passes to drawTransition.
	 */
	public void tickProgress() {
		// The countdown steps once per tick, so the stage time is stageTimes * 3600 ticks.
		--timeLeft;
		if (timeLeft == 0) {
			if (collectedScore >= stageGoal) {
				collectedScore = 0;
				timeLeft = (timeLimit = 0);
				changeScreen(21, 24, false);
			} else {
				timeUp = true;
				paused = true;
			}
		}
	}
    /**
     * Set when a shop purchase lacks points. The text screens then show the not-enough message and
     * hide the left arrow. Opening the shop selector and using items clear it.
     */
    private static boolean actionPending;
    private int scrollX;

    /**
     * Starts true and is persisted in the SMS store. The first New Game or Continue clears it and
     * saves it. That first press goes straight on, and later presses need the full unlock.
     */
    private static boolean confirmPending = true;
    /**
     * Tick at which the current splash image ends. advanceSplash adds 15 for each image shown.
     */
    int splashEndTick = 0;
    private int leftMenuIndex;
    private byte[] levelBytes;
    private MenuItem[] menuSprites;

    /**
     * Animation names of the six floating menu sprites, index-aligned with the image lists used in
     * loadMenuResources.
     */
    private String[] menuLabels2 = new String[]{"/M3.crd", "/M2.crd", "/M3.crd", "/M4.crd", "/M5.crd", "/M7.crd"};
    private String[] labels6 = new String[]{"/M5.png"};


    private String[] buttonLabels = new String[]{"/M7.png"};
    private int[] spawnTimes;
    private int[] spawnCounts;
   private Image titleImage;
    private Image menuBgImage;
    private int nameInputIndex;
    private Image inputBgImage;


    /**
     * Animation names of the four intro sprites; menuIconsA to D are their image lists in the same
     * order.
     */
    private String[] menuTitles = new String[]{"/M3.crd", "/M5.crd", "/M6.crd", "/DZY.crd"};

    private String[] menuIconsA = new String[]{"/BY3.png"};
    private String[] menuIconsB = new String[]{"/M5.png"};
    private String[] menuIconsC = new String[]{"/M6.png"};
    private String[] menuIconsD = new String[]{"/DZY.png"};

	private int introPhase;
    private int introPos;
	private int introPos2;
    private MenuItem[] modeButtons;


    /**
     * One animation per mode button, all sharing the image in modeButtonKeys.
     */
    private String[] modeButtonLabels = new String[]{"/UI_Image/mode_1.crd", "/UI_Image/mode_2.crd", "/UI_Image/mode_3.crd"};
    private String[] modeButtonKeys = new String[]{"/UI_Image/mode.png"};
    boolean[] modeButtonStates2;
    private Image panelImage;
    private Image cursorImage;
    private Image frameImage;
    private Image iconImage;
    private Image overlayImage;


    /**
     * Centres of the 30 points on the map path in travel order. drawMap indexes it by progress
     * number, so that number has to stay below 30.
     */
    private int[][] mapPoints = new int[][]{{206, 10}, {176, 15}, {144, 21}, {126, 41}, {140, 65}, {144, 94}, {121, 108}, {86, 109}, {53, 113}, {28, 127}, {14, 151}, {17, 177}, {29, 201}, {58, 204}, {89, 184}, {118, 168}, {143, 156}, {175, 147}, {206, 150}, {227, 170}, {231, 205}, {210, 231}, {188, 255}, {157, 260}, {122, 248}, {90, 247}, {67, 261}, {72, 286}, {104, 301}, {135, 301}};
    /**
     * Positions of the 20 drifting bubbles drawn behind the menus and the play field.
     */
    private int[] starX;
    private int[] starY;
    /**
     * This is static, so every GameCanvas shares the same pending list.
     */
    public static Vector bubbles = new Vector<>();
    /**
     * Bar image shown under the player while transforming, clipped to the time left.
     */
    private static Image transformBar;
    private static Image arrowLeftImage;
    /**
     * Shared animation for stage clear (action 0), for a hit with energy left (action 1) and for
     * game over or time up (action 2).
     */
    private static MenuItem titleAnimation;

    private String[] titleImageNames = new String[]{"/pass.png"};
    private String titleAnimName = "/pass.crd";

    private Image itemImages[];
	private static int itemImageWidth;
	private static int itemImageHeight;
    private boolean loadingDone;
    private static int loadingProgress;
    private boolean showHelp;
    private int helpPage;
    public static int totalScore;
    /**
     * Set by the fire key with dashPower 20. It blocks normal steering until update has decayed
     * dashPower to 0.
     */
    static boolean dashing;
    /**
     * Protection window of about 81 ticks after a round start, a hit, a refill or a grow. Bigger
     * fish and harmful items do not hurt during it.
     */
    private boolean recovering;
    /**
     * Current step in pixels. A direction press resets it to 1, held steering ramps it by 3 to 10,
     * and the boost pins it at 14.
     */
    public int speed;

    private int tileIndex;
    private MenuItem tile;
    private int tileCount;
    private String[] stunMarkImages = new String[]{"/zhongdu.png"};
    private String stunMarkAnimName = "/zhongdu.crd";
    /**
     * Sizes of the six consecutive sprite groups. assignSprite and updateSprites split sprite
     * indexes at their running sums.
     */
    private int countLow;
    private int countRare;
    private int countMid;
    private int countSpecial;
    private int countExtra;

    private int level;

    /**
     * Image lists for player forms 0, 1 and 2 and for the transform; playerAnimNames holds their
     * animations in the same order.
     */
    private String[] smallImages = new String[]{"/M0.png"};
    private String[] mediumImages = new String[]{"/M6.png"};
    private String[] largeImages = new String[]{"/M1.png"};
    private String[] transformImages = new String[]{"/DZY.png"};
    private String[] playerAnimNames = new String[]{"/M0.crd", "/M6.crd", "/M1.crd", "/DZY.crd"};
    /**
     * Held-direction flags. keyPressed sets one and clears the others, and decayBoost clears them
     * all once the slow-down ends.
     */
    static boolean upPressed;
    static boolean button3Held;
    static boolean button5Held;
    static boolean button6Held;
    static boolean button1Held;
    static boolean button4Held;
    static boolean button9Held;
    boolean gameStarted;
    boolean gamePaused;
    boolean isPlayerDead;
    private boolean isInvincible;
    private int enemyCount;
   private int[] enemyX;
   private int[] enemyY;
    private int enemyTimer;
    private int[] enemyTypes;
    private int spawnTimer;
    private int spawnDelay;
    private int spawnLimit = 4;
    private int[] spawnSlots;
    private Effect[] creatures;
    private int creatureCount = 0;
    private int creatureTimer = 0;
    /**
     * Ink overlay raised by kind 17 and 18 items. It is static, so it stays set across screen
     * changes until resetAndLoadBalls or the timer clears it.
     */
    private static boolean inkActive = false;
    private static int inkTimer = 0;
    private Sprite[] particles;

    /**
     * One-element image list reused for every sprite and item setup; each setup call reads slot 0
     * at the moment of the call.
     */
    private String[] spriteNameBuffer = new String[]{"/M2.png"};
    /**
     * Five persisted counters. Slot 0 holds time-stop items, slot 1 transform items, slots 2 and 3
     * the unlocks of modes 1 and 2, and slot 4 the full unlock. saveSettings writes one byte each,
     * so only values from -128 to 127 survive a save and a load.
     */
    private static int[] unlockFlags = new int[5];
    private boolean itemMenuOpen;
    private int itemCursor;
    private int itemScroll;
    /**
     * Strip of 10x10 digit glyphs for the item counts.
     */
    private Image digitsImage;
    private int itemTimer;
    public static int purchaseState = 0;
    /**
     * Score popups. Sprite and item hits index them by the sprite or slot number, so the pool
     * needs at least as many entries as the larger of the two.
     */
    private Effect []effects;
    private static int[] effectTypes;
    private int[] effectX;
    private int[] effectY;
    private boolean[] effectActive;
    private boolean shaking;

    private int activeCount = 0;
    /**
     * Raw stage.dat and npc.dat bytes: a 2-byte record count followed by fixed-size records.
     */
    private static byte []stageTable;
    private static byte []npcTable;
    /**
     * Byte width of each column in a stage record and in an NPC record. The readers sum them into
     * record sizes of 11 and 8 bytes.
     */
    private static byte[] stageFieldSizes = new byte[]{1, 2, 2, 2, 1, 1, 1, 1};
    private static byte[] npcFieldSizes = new byte[]{1, 1, 1, 2, 1, 1, 1};
    /**
     * Packed resource file opened by loadNpcData and again by loadStageData; splitFields reads its
     * text entries.
     */
    static PakFile resourcePak;
    private static int[] fishTypes;
    private static int[] fishSpeeds;
    private static int[] fishSizes;
    private static int[] fishScores;
    private static int[] fishFrames;
    private static int[] fishWidths;
    private static int[] fishHeights;
    private static int[] fishLayers;
    private static String[] fishImageNames;
    private static String[] fishAnimNames;
    private static String[] bossImageNames;
    private static String[] bossAnimNames;
    private static String[] itemImageNames;
    private static String[] itemAnimNames;
    private static int[] levelTargets;
    private static int[] levelTimes;
    private static int[] levelSpeeds;
    private static int[] levelCounts;
    private static int[] levelBonuses;
    private static int[] levelSpawns;
    private static int[] levelLimits;
    private static String[] levelTitles;
    private static String[] levelHints;
    private String[] textLines;
    private String messageText;

    private StringBuffer textBuffer;
    private int textScroll;
    private int textLineCount;
    private int textWidth;
    int dialogX;
    int dialogY;
    /**
     * Offer texts by index: 0 refill, 1 time-stop shop, 2 transform shop, 3 item pack, 4 energy
     * shop.
     */
    static String[] shopTexts = new String[]{"\n\u95ef\u5173\u5931\u8d25\uff0c\u662f\u5426\u590d\u6d3b\uff0c\u9700\u8981\u8017\u8d393000\u79ef\u5206\uff0c\u53ef\u83b7\u5f973\u6761\u751f\u547d\u5f53\u524d\u79ef\u5206\u548c\u6210\u957f\u5ea6\u5168\u90e8\u4fdd\u7559\uff0c\u8ba9\u60a8\u7ee7\u7eed\u6311\u6218\u672c\u5173\u5361\uff0c\u8d76\u5feb\u590d\u6d3b\u5427\uff01",
            "\nC\u1ea7n 5000 \u0111i\u1ec3m t\u00edch l\u0169y \u0111\u1ec3 mua 10 gi\u1edd d\u1eebng th\u1eddi gian ",
            "\nC\u1ea7n 5000 \u0111i\u1ec3m t\u00edch l\u0169y \u0111\u1ec3 mua 10 l\u1ea7n h\u00f3a th\u00e0nh ng\u01b0\u1eddi c\u00e1",
            "\n\u9886\u53d6\u8d85\u7ea7\u5927\u793c\u5305\u7684\u6d3b\u52a8\u5f00\u59cb\u5566\uff0c\u5185\u542b8\u4e2a\u53d8\u5f02\u836f\u5242\uff0c8\u4e2a\u65f6\u95f4\u505c\u6b62\uff0c3\u6761\u751f\u547d\uff0c\u4e00\u6b21\u8d2d\u4e70\uff0c\u8d85\u503c\u4eab\u53d7\uff0c\u673a\u4e0d\u53ef\u5931\u54e6\uff01\uff01\uff01",
            "\nC\u1ea7n 3000 \u0111i\u1ec3m t\u00edch l\u0169y \u0111\u1ec3 \u0111\u1ed5i 5 m\u1ea1ng s\u1ed1ng"};
    /**
     * Highlighted row of the shop selector, kept between 1 and 3 by keys and touches.
     */
    static int highlightIndex = 1;
    /**
     * Highlighted in-game menu button, from 0 to 3.
     */
    static int cursorButton;
    static Image rIndexImage;

    /**
     * Pressed state of each in-game menu button. drawGameMenu plays the press until frame 5, then
     * acts and clears it.
     */
    boolean buttonAnimating[];

    /**
     * Index in menuOrder of the top visible menu row. Menu actions use cursorRow + menuOffset.
     */
    private int menuOffset = 0;

    byte codeA = 21;
    byte codeB = 88;
    static String versionText;
    static String[] aboutLines;
    static String aboutText;
    private static boolean purchasePending = false;
    private static boolean purchaseDone = false;
    private static boolean purchaseFailed = false;
    /**
     * Encrypted bytes of /_bb, read by the static initialiser. loadResources replaces them with
     * the decrypted payload and then sets the field to null.
     */
    private static byte[] data = new byte[4895];
  /**
   * MIDlet given to the start-up constructor. loadResources destroys it on failure, and launchGame
   * casts it to XMIDlet.
   */
  private static MIDlet midlet;
  /**
   * RC4 state; sboxI and lastFrame hold the two indexes between calls.
   */
  private final byte[] sbox = new byte[256];
  private int sboxI;
  /**
   * Five 32-bit digest state words, set by resetDigest and updated by processBlock.
   */
  private int hash0;
  private int hash1;
  private int hash2;
  private int hash3;
  private int hash4;
    private int hashIndex;
    private long messageLength;
  /**
   * Bytes waiting in buffer for a full 64-byte block; wordBuffer holds the 80 expanded words of
   * one block.
   */
  private int bufferLength;
  private byte[] buffer;
  private int[] wordBuffer;
    /**
     * Expected values for the checkHash methods.
     */
    private static int checkHash0 = 251978846;
    private static long checkHash1 = -36140827;
    private static int checkHash2 = -72193853;
    private static long checkHash3 = 730647354;
  private static int checkHash4 = -2060640601;
    private static long checkHash5 = 19526;
    private static int checkHash6 = 2049040171;

  private static long checkHash7 = 1430561264L;
    private static int checkHash8 = -2049230047;
  private static long checkHash9 = 1438022863L;
    private static int checkHash10 = 1779230842;
    private static long checkHash11 = -694327262;
    private static int checkHash12 = -582408845;
    private static long checkHash13 = 466651345;
    private static int checkHash14 = -295401264;
    private static long checkHash15 = -1513168458;
    private static int checkHash16 = -1957789784;
    private static long checkHash17 = 19526;
    private static int checkHash18 = 640354244;
    private static long checkHash19 = 19526;

    static {
        Object unusedObject = null;
        byte[] unusedBuffer = new byte[4895];
        // Read the bundled /_bb resource into the shared data buffer
        try {
            // A String class literal resolves the absolute resource path. Any failure is
            // swallowed, and data keeps its allocated contents.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ignored) {
        }
    }


    /**
     * Game-side constructor. It loads the persisted state, builds every shared table and image,
     * and starts the game-loop thread last, after all fields run reads have been set.
     */
    public GameCanvas() {
        splashEndTick = 0;
        // Settings load first, so energy, the unlock counters and the saved progress are ready
        // before anything reads them.
        this.loadSettings();
        loadSettingsEntry2();
        // Both arrays are created with nine slots each before loadRanking is called. Scores and
        // names share the same index.
        rankScores = new int[9];
        rankNames = new String[9];
        loadRanking();
        // The first round would start protected anyway, because reset sets this again.
        recovering = true;
        random = new Random();
        textBuffer = new StringBuffer();
        lap = 0;
        SaveData.init();
        frame = 0;
        frames = 0;
        timeLeft = 0;
        timeLimit = 0;
        scrollX = 0;
        scrollY = 0;
        // A start above 30 lets fish turn at random from their first updateSprites tick.
        frameCounter = 31;
        blinkTimer = 0;
        // Play begins on the splash screen, which advanceSplash moves to the sound prompt.
        screenId = 20;
        // The menu images are needed early because drawMainMenu and the star drawing reuse them.
        loadMenuResources();
        // initStars also allocates backgroundImages, which the image block below fills.
        initStars();
        initMenuOrder();
        // Allocates hudImages and the button arrays, which the image block fills.
        initHudArrays();
        // Allocates itemImages before the image block writes slots 0 and 1.
        initItemImages();
        initAnimations();
        // Enemy columns must exist before any sprite or item is set up. The stage tables follow,
        // and they also allocate groupRecords.
        loadNpcData();
        loadStageData();
        // Every assignment in this block needs its array to be allocated first by the init and
        // load calls above. hudImages needs at least 14 slots, backgroundImages at least 4 and
        // itemImages at least 2.
        try {
            // Bubble images; slot 2 also serves as the star image on the menus.
            backgroundImages[2] = Image.createImage("/BJ_Image/qipao_1.png");
            backgroundImages[3] = Image.createImage("/BJ_Image/qipao_2.png");
            hudImages[0] = Image.createImage("/UI_Image/kuang.png");
            hudImages[1] = Image.createImage("/UI_Image/shuzi.png");
            hudImages[2] = Image.createImage("/UI_Image/life.png");
            hudImages[3] = Image.createImage("/MJ1.png");
            hudImages[4] = Image.createImage("/UI_Image/wudi_2.png");
            hudImages[5] = Image.createImage("/UI_Image/tiao.png");
            hudImages[6] = Image.createImage("/UI_Image/wudi_1.png");
            hudImages[7] = Image.createImage("/UI_Image/yu_2.png");
            hudImages[8] = Image.createImage("/UI_Image/yu_3.png");
            hudImages[9] = Image.createImage("/UI_Image/pause.png");
            hudImages[10] = Image.createImage("/UI_Image/xitong.png");
            hudImages[11] = Image.createImage("/UI_Image/point.png");
            hudImages[12] = Image.createImage("/UI_Image/queding.png");
            hudImages[13] = Image.createImage("/UI_Image/wudi_3.png");
            arrowLeftImage = Image.createImage("/UI_Image/dianbo.png");
            arrowImage = Image.createImage("/UI_Image/fanhui.png");
            itemImages[0] = Image.createImage("/UI_Image/pro_1.png");
            itemImages[1] = Image.createImage("/UI_Image/pro_2.png");
            digitsImage = Image.createImage("/propnum.png");
            transformBar = Image.createImage("/DZY_time.png");
        } catch (IOException io) {
            io.printStackTrace();
        }
        // The clock is loaded separately, so its failure does not abort the other images.
        if (clockImage == null) {
            try {
                clockImage = Image.createImage("/time.png");
            } catch (Exception ignored) {
            }
        }
        // These reads need arrowImage, itemImages[0] and hudImages[5] to have loaded above. If
        // any of them is null, the constructor throws a NullPointerException here.
        arrowOffsetX = arrowImage.getWidth();
        arrowOffsetY = arrowImage.getHeight();
        itemImageWidth = itemImages[0].getWidth();
        itemImageHeight = itemImages[0].getHeight();
        offsetX = hudImages[5].getWidth();
        hudClipHeight = hudImages[5].getHeight();
        // The music player is created here but only starts from the sound prompt or the menu
        // toggle.
        audio = new MidiPlayer("/bg.mid", "audio/midi", true);
        setFullScreenMode(true);
        System.gc();
        // The loop thread starts last, after every field it reads is set.
        new Thread(this).start();
    }
    private int selectedItem;
    private int cycleCounter;
    private int frameLength;
    private int menuIconX;
    private int menuTextX;
    boolean[] buttonActive;
    private static int energy;
    public static int cur_cup_k;
    private MenuItem stunMark;

    /**
     * Allocates the two item icon slots and also clears paused.
     */
    public void initItemImages() {
        itemImages = new Image[2];
        paused = false;
    }

    /**
     * Plays the title animation while paused is set, then settles the pause at its last frame.
     * Game over or time up restarts from the menu, reaching 0 energy goes to the refill shop or to
     * ranking, and any other case simply resumes play.
     */
    public void drawTransition(Graphics graphics, boolean timeUp) {
        // Action 1 plays while energy is not -1 and time is not up; otherwise action 2
        // plays.
        if (energy != -1 && !timeUp) {
            titleAnimation.setAction(1);
            titleAnimation.nextFrame();
            titleAnimation.paint((graphics), 105, 106);
        } else {
            titleAnimation.setAction(2);
            titleAnimation.nextFrame();
            titleAnimation.paint((graphics), 105, 106);
        }
        // frames.length - 1 is the last frame index, so this branch runs once per animation, as
        // soon as the last frame is drawn.
        if (titleAnimation.frame >= titleAnimation.animation.frames.length - 1) {
            paused = false;
            // The restart values 1 and 16 match the start of each cycle used in drawStageClear.
            if (energy == -1 || timeUp) {
                // If timeUp sends the game to the menu while energy is also 0, the branch below
                // saves prevScreen as 1, and the refill shop then returns to the menu.
                changeScreen(21, 1, false);
                if (backgroundType == 0 || backgroundType == 2) {
                    depthIndex = 1;
                } else {
                    depthIndex = 16;
                }
                collectedScore = 0;
            }
            // The not-enough flag is cleared, so the refill page opens with the offer text.
            actionPending = false;
            // Reaching energy 0 saves screenId into prevScreen and drops energy to -1. The next
            // call then takes the restart branch above instead of repeating this one.
            if (energy == 0 && backgroundType != 2) {
                prevScreen = screenId;
                energy--;
                paused = false;
                changeScreen(21, 8, false);
            } else if (energy == 0 && backgroundType == 2) {
                prevScreen = screenId;
                energy--;
                paused = false;
                // The score must be strictly above rankScores[8]; an equal score takes the else
                // branch.
                if (this.score > rankScores[8]) {
                    if (prevScreen == 1) {
                        screenId = 1;
                    } else {
                        if (audio != null) {
                            audio.stop();
                            audio = null;
                        }
                        // A direct assignment skips changeScreen, so the play images stay loaded
                        // while paint shows the name form.
                        screenId = 3;
                    }
                } else {
                    if (prevScreen == 1) {
                        screenId = 1;
                    } else {
                        // Returning to play paused with energy at -1 makes the next finished
                        // animation take the restart branch above.
                        changeScreen(8, 21, false);
                        paused = true;
                    }
                }
            }
        }
    }

    /**
     * titleImageNames, titleAnimName, stunMarkImages and stunMarkAnimName must be set before this is
     * called.
     */
    public void initAnimations() {
        titleAnimation = new MenuItem(titleImageNames, titleAnimName, null);
        stunMark = new MenuItem(stunMarkImages, stunMarkAnimName, null);
    }

    /**
     * Screens 23 and 24. Plays action 0 of the title animation, then moves the mode to its next
     * stage through the loading screen, with a random tip.
     */
    public void drawStageClear(Graphics graphics) {
        titleAnimation.setAction(0);
        titleAnimation.nextFrame();
        titleAnimation.paint((graphics), 105, 106);
        if (titleAnimation.frame >= titleAnimation.animation.frames.length - 1) {
            // Types 0 and 2 cycle depthIndex through 1 to 15 and type 1 through 16 to 25.
            // lap counts wrap-arounds. On the second wrap, the start value is stored in
            // savedDepth and saved, and the screen switches to 25, returning before resetCounters.
            depthIndex++;
            switch (backgroundType) {
                case 0:
                case 2:
                    if (depthIndex > 15) {
                        lap++;
                        if (lap == 2) {
                            savedDepth = 1;
                            saveSettings();
                            screenId = 25;
                            return;
                        }
                        depthIndex = 1;
                    }
                    break;

                case 1:
                    if (depthIndex > 25) {
                        lap++;
                        if (lap == 2) {
                            savedDepth = 16;
                            saveSettings();
                            screenId = 25;
                            return;
                        }
                        depthIndex = 16;
                    }
                    break;

                default:
                    break;
            }
            // resetCounters zeroes frame and frames, so spawn timing starts over each stage.
            resetCounters();
            // randomStage picks a new tip and makes sure the map image is loaded.
            changeScreen(24, 4, true);
        }
    }

    /**
     * Rebuilds the title, the six floating sprites and the menu images on every menu entry. It
     * also clears timeUp and sets lap to 0, so the next mode starts on its first pass.
     */
    public void loadMenuResources() {
        timeUp = false;
        try {
            bgImage = Image.createImage("/title.png");
        } catch (Exception ex) {
        }
        floatingSprites = new MenuItem[6];
        floatingSprites[0] = new MenuItem(labels2, menuLabels2[0], null);
        floatingSprites[1] = new MenuItem(hintLabels, menuLabels2[1], null);
        floatingSprites[2] = new MenuItem(helpLabels, menuLabels2[2], null);
        floatingSprites[3] = new MenuItem(labels5, menuLabels2[3], null);
        floatingSprites[4] = new MenuItem(labels6, menuLabels2[4], null);
        floatingSprites[5] = new MenuItem(buttonLabels, menuLabels2[5], null);
        // Sprites 0, 1 and 5 move right and 2, 3 and 4 move left. Sprite 5 starts past the right
        // edge and wraps to -30 on its first draw.
        spriteX = new int[6];
        lanes = new int[6];
        spriteX[0] = -20;
        spriteX[1] = -40;
        spriteX[2] = 260;
        spriteX[3] = 280;
        spriteX[4] = 0;
        spriteX[5] = 300;
        // Starting y lanes; each one is replaced by a random y whenever its sprite wraps.
        lanes[0] = 30;
        lanes[1] = 120;
        lanes[2] = 200;
        lanes[3] = 160;
        lanes[4] = 280;
        lanes[5] = 80;
        menuImages = new Image[4];
        lap = 0;
        try {
            // Slot 1 is a strip of 21 px menu labels, slot 2 the menu frame and slot 3 the index
            // bar; slot 0, the background, is loaded below only if missing.
            menuImages[1] = Image.createImage("/CaiDan_Image/menu.png");
            menuImages[2] = Image.createImage("/CaiDan_Image/1.png");
            menuImages[3] = Image.createImage("/CaiDan_Image/menuIndex.png");
        } catch (IOException ex) {
        }
        if (cursorSprite == null) {
            cursorSprite = new MenuItem(cursorImages, cursorAnimName, null);
        }
        if (menuImages[0] == null) {
            try {
                menuImages[0] = Image.createImage("/CaiDan_Image/bj_1.png");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws the menu from the bottom up. menuY is 320 minus the frame and index-bar heights, so a
     * 120 px frame and a 20 px bar give 180.
     */
    public void drawMainMenu(Graphics graphics) {
        graphics.drawImage(menuImages[0], 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 20; i++) {
            graphics.drawImage(backgroundImages[2], starX[i] - scrollX, starY[i] - scrollY, 0);
        }
        drawFloatingSprites(graphics);

        graphics.drawImage(bgImage, 120, 80, Graphics.VCENTER | Graphics.HCENTER);

        // The labels are centred by the label strip's width and the frame by its own width.
        final int menuX = (240 - menuImages[1].getWidth()) / 2;
        final int menuY = 320 - menuImages[2].getHeight() - menuImages[3].getHeight();

        graphics.drawImage(menuImages[2], (240 - menuImages[2].getWidth()) / 2, menuY, 0);
        cursorSprite.nextFrame();
        // The pointer sits 21 px left of the labels, at menuY + 29 + 22 * cursorRow.
        cursorSprite.paint(graphics, menuX - 21, menuY + cursorRow * 22 + 29);

        graphics.drawImage(menuImages[3], (240 - menuImages[3].getWidth()) / 2, menuY - menuImages[3].getHeight() - 3, 0);
        // Transform 3 is a 180 degree rotation: the bar's first 24x20 region is drawn rotated at
        // the bottom edge.
        graphics.drawRegion(menuImages[3], 0, 0, 24, 20, 3, (240 - menuImages[3].getWidth()) / 2, 320 - menuImages[3].getHeight(), 0);

        // Labels start 18 px below the frame's top.
        drawMenuItems(graphics, menuX, menuY + 18);
    }

    //Tọa độ x y là tọa độ x y của menu
    private void drawMenuItems(Graphics g, int menuX, int menuY) {
        // Shows four consecutive entries of menuOrder from menuOffset. Each label is the 21 px
        // band of the strip chosen by its id, so id 3 draws the strip shifted up 63 px inside an
        // 88x21 clip.
        for (int i = menuOffset; i < (menuOffset + 4); i++) {
            drawMenuItem(g, menuX, menuY + (i - menuOffset) * 21, menuOrder[i]);
        }
        g.setClip(0, 0, 240, 320); //Vẽ lại toàn màm
    }

    /**
     * The clip cuts one 88x21 band out of the label strip at the band's row.
     */
    private void drawMenuItem(Graphics g, int x, int y, int itemIndex) {
        g.setClip(x, y, 88, 21);
        g.drawImage(menuImages[1], x, y - itemIndex * 21, 0);
    }

    /**
     * Label ids in menu order. Actions go by row position, cursorRow + menuOffset, not by label
     * id. The music toggle rewrites slot 3 with id 4 or 5 so that row shows the current state.
     */
    private byte menuOrder[];

    /**
     * Built once. The extra-menu variant has eight entries instead of seven, which also changes
     * how far the list scrolls.
     */
    private void initMenuOrder() {

        if (menuOrder != null) {
            return;
        }

        if (SaveData.extraMenuUnlocked) {
            menuOrder = new byte[]{0, 1, 3, 2, 5, 6, 7, 8};
        } else {
            menuOrder = new byte[]{0, 1, 2, 5, 6, 7, 8};
        }

        //Đưa menu về trạng thái chuẩn bị sẵn sàng
        cursorRow = 0;
    }

    /**
     * The pointer moves within four visible rows. On the last row the list scrolls instead, until
     * menuOffset reaches length - 4: 3 for seven entries, 4 for eight.
     */
    private void moveCursorDown() {
        if (cursorRow < 3) {
            cursorRow++;
        } else if ((menuOffset < (menuOrder.length - 4))) {
            menuOffset++;
        }
    }

    /**
     * On the top row the list scrolls back instead, until menuOffset is 0.
     */
    private void moveCursorUp() {
        if (cursorRow > 0) {
            cursorRow--;
        } else if (menuOffset > 0) {
            menuOffset--;
        }
    }
    private int spriteX[];
    private int lanes[];

    /**
     * Moves and wraps the six sprites by fixed steps each paint, so their speed follows the paint
     * rate. A sprite leaving one side re-enters the other at a random y from 0 to 319, and sprite
     * 4 wraps later, at -80.
     */
    private void drawFloatingSprites(Graphics graphics) {
        final int vpWidth = 270;
        final int vpTopSize = 0;
        final int vpHeight = 320;

        floatingSprites[0].setAction(1);
        spriteX[0] += 8;
        if (spriteX[0] >= vpWidth) {
            spriteX[0] = -30;
            lanes[0] = vpTopSize + Math.abs(random.nextInt() % vpHeight);
        }
        floatingSprites[1].setAction(1);
        spriteX[1] += 6;
        if (spriteX[1] >= vpWidth) {
            spriteX[1] = -30;
            lanes[1] = vpTopSize + Math.abs(random.nextInt() % vpHeight);
        }
        floatingSprites[2].setAction(0);
        spriteX[2] -= 8;
        if (spriteX[2] <= -30) {
            spriteX[2] = vpWidth;
            lanes[2] = vpTopSize + Math.abs(random.nextInt() % vpHeight);
        }
        floatingSprites[3].setAction(0);
        spriteX[3] -= 4;
        if (spriteX[3] <= -30) {
            spriteX[3] = vpWidth;
            lanes[3] = vpTopSize + Math.abs(random.nextInt() % vpHeight);
        }

        floatingSprites[4].setAction(0);
        spriteX[4] -= 3;
        if (spriteX[4] <= -80) {
            spriteX[4] = vpWidth;
            lanes[4] = vpTopSize + Math.abs(random.nextInt() % vpHeight);
        }

        floatingSprites[5].setAction(1);
        spriteX[5] += 10;
        if (spriteX[5] >= vpWidth) {
            spriteX[5] = -30;
            lanes[5] = vpTopSize + Math.abs(random.nextInt() % vpHeight);
        }

        for (int i = 0; i < floatingSprites.length; i++) {
            floatingSprites[i].nextFrame();
            floatingSprites[i].paint(graphics, spriteX[i], lanes[i]);
        }

    }

    /**
     * leftMenuImage holds four stacked rows. Row i is drawn with its top at 80 + i * cellHeight,
     * but clipped to a window at 80 + 2 * i * cellHeight, so rows 1 to 3 appear one row apart.
     * pointerPressed uses the same windows.
     */
    private void drawShopSelector(Graphics graphics) {
        final int cellWidth = leftMenuImage.getWidth();
        final int cellHeight = leftMenuImage.getHeight() >> 2;
        for (int i = 1; i < 4; i++) {
            graphics.setClip((240 - cellWidth) >> 1, 80 + i * cellHeight * 2, cellWidth, cellHeight);
            graphics.drawImage(leftMenuImage, 120, 80 + i * cellHeight, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, 240, 320);
        cursorSprite.nextFrame();
        // The pointer y follows the highlighted window: 80 + 2 * highlightIndex * cellHeight + 10.
        cursorSprite.paint(graphics, (240 - cellWidth) / 2 - 21, 80 + highlightIndex * cellHeight * 2 + 10);
        graphics.drawImage(hudImages[12], 3, 320 - arrowOffsetY, 0);
        graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
    }


    /**
     * Four buttons, each idle (action 1), highlighted (action 0) or pressed (action 2) according
     * to cursorButton and buttonAnimating. A press plays until frame 5 and then acts: button 0
     * resumes play, 1 opens the about page and 3 returns to the menu. The music button shows
     * animation 4 or 3 by musicOn and only animates.
     */
    public void drawGameMenu(Graphics graphics) {
        final int offsetY = 0;
        final int offsetX = 0;

        if (cursorButton == 0) {
            if (buttonAnimating[0]) {
                buttonAnimations[1].nextFrame();
                buttonAnimations[1].setAction(2);
                buttonAnimations[1].paint(graphics, 90, 80 - offsetY);
                if (buttonAnimations[1].frame >= 5) {
                    // A direct assignment keeps screen 11's buttons loaded and resumes play
                    // without reloading its backgrounds.
                    screenId = 21;
                    mapImage = null;
                    buttonAnimating[0] = false;
                }

            } else {
                buttonAnimations[1].nextFrame();
                buttonAnimations[1].setAction(0);
                buttonAnimations[1].paint(graphics, 90, 80 - offsetY);
            }
        } else {
            buttonAnimations[1].nextFrame();
            buttonAnimations[1].setAction(1);
            buttonAnimations[1].paint(graphics, 90, 80 - offsetY);
        }

        if (cursorButton == 1) {
            if (buttonAnimating[1]) {
                buttonAnimations[0].nextFrame();
                buttonAnimations[0].setAction(2);
                buttonAnimations[0].paint(graphics, 150, 130 - offsetY);
                if (buttonAnimations[0].frame >= 5) {

                    // keyPressed set prevScreen to 11 before this, so the about page's Return
                    // comes back here.
                    changeScreen(11, 14, false);
                    buttonAnimating[1] = false;
                }
            } else {
                buttonAnimations[0].nextFrame();
                buttonAnimations[0].setAction(0);
                buttonAnimations[0].paint(graphics, 150, 130 - offsetY);
            }
        } else {
            buttonAnimations[0].nextFrame();
            buttonAnimations[0].setAction(1);
            buttonAnimations[0].paint(graphics, 150, 130 - offsetY);
        }


        if (musicOn) {
            if (cursorButton == 2) {
                if (buttonAnimating[2]) {

                    buttonAnimations[4].nextFrame();
                    buttonAnimations[4].setAction(0);
                    buttonAnimations[4].paint(graphics, 90, 180 - offsetY);
                    if (buttonAnimations[4].frame >= 5) {
                        buttonAnimating[2] = false;
                    }
                } else {
                    buttonAnimations[4].nextFrame();
                    buttonAnimations[4].setAction(0);
                    buttonAnimations[4].paint(graphics, 90, 180 - offsetY);
                }
            } else {
                buttonAnimations[4].nextFrame();
                buttonAnimations[4].setAction(1);
                buttonAnimations[4].paint(graphics, 90, 180 - offsetY);
            }

        } else {
            if (cursorButton == 2) {
                if (buttonAnimating[2]) {

                    buttonAnimations[3].nextFrame();
                    buttonAnimations[3].setAction(0);
                    buttonAnimations[3].paint(graphics, 90, 180 - offsetY);
                    if (buttonAnimations[3].frame >= 5) {
                        buttonAnimating[2] = false;
                    }
                } else {
                    buttonAnimations[3].nextFrame();
                    buttonAnimations[3].setAction(0);
                    buttonAnimations[3].paint(graphics, 90, 180 - offsetY);
                }
            } else {
                buttonAnimations[3].nextFrame();
                buttonAnimations[3].setAction(1);
                buttonAnimations[3].paint(graphics, 90, 180 - offsetY);
            }
        }

        if (cursorButton == 3) {
            if (buttonAnimating[3]) {
                buttonAnimations[2].nextFrame();
                buttonAnimations[2].setAction(2);
                buttonAnimations[2].paint(graphics, 150, 230 - offsetY);
                if (buttonAnimations[2].frame >= 5) {

                    changeScreen(11, 1, false);
                    buttonAnimating[3] = false;
                }
            } else {
                buttonAnimations[2].nextFrame();
                buttonAnimations[2].setAction(0);
                buttonAnimations[2].paint(graphics, 150, 230 - offsetY);
            }
        } else {
            buttonAnimations[2].nextFrame();
            buttonAnimations[2].setAction(1);
            buttonAnimations[2].paint(graphics, 150, 230 - offsetY);
        }
        // The highlight marker loads on first use and is then shared with the mode-select screen.
        if (rIndexImage == null) {
            try {
                rIndexImage = Image.createImage("/r_index.png");
            } catch (Exception ex) {
            }
        }
        switch (cursorButton) {
            case 0:
                graphics.drawImage(rIndexImage, 130 + offsetX, 70 - offsetY, 0);
                break;
            case 1:
                graphics.drawImage(rIndexImage, 190 + offsetX, 120 - offsetY, 0);
                break;
            case 2:
                graphics.drawImage(rIndexImage, 130 + offsetX, 170 - offsetY, 0);
                break;
            case 3:
                graphics.drawImage(rIndexImage, 190 + offsetX, 220 - offsetY, 0);
                break;
            default:
                break;
        }
        graphics.drawImage(hudImages[12], 3, 320 - arrowOffsetY, 0);
        graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
    }


    /**
     * Screen 17, shown after the app was hidden. Any key resumes it.
     */
    private void drawPressAnyKey(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("Bấm phím bất kỳ để quay lại", 120, 160, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * buttonActive and modeButtons are rebuilt on every entry, so no press state carries over from
     * an earlier visit. cur_cup_k is reset to 0 here.
     */
    public void loadModeSelectResources() {
        if (menuImages[0] == null) {
            try {
                menuImages[0] = Image.createImage("/CaiDan_Image/bj_1.png");
            } catch (Exception ex) {
            }
        }
        if (modeSelectImage == null) {
            try {
                modeSelectImage = Image.createImage("/modeselect.png");
            } catch (Exception ex) {
            }
        }

        if (animSprites[2] == null) {
            animSprites[2] = new MenuItem(menuIconsC, menuTitles[2], null);
        }

        cur_cup_k = 0;
        buttonActive = new boolean[3];
        modeButtons = new MenuItem[3];
        for (int i = 0; i < modeButtons.length; i++) {
            if (modeButtons[i] == null) {
                modeButtons[i] = new MenuItem(modeButtonKeys, modeButtonLabels[i], null);
            }
        }
        if (rIndexImage == null) {
            try {
                rIndexImage = Image.createImage("/r_index.png");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The selected mode's button shows action 0 and the others action 1. After a press, the sprite
     * swims right 14 px per paint from introPos 60, and the loading screen opens once it reaches
     * 210, 11 paints later.
     */
    public void drawModeSelect(Graphics graphics) {

        graphics.setColor(0x000000);
        graphics.drawImage(menuImages[0], 0, 0, 0);
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which centres
        // the title.
        graphics.drawImage(modeSelectImage, 240 - modeSelectImage.getWidth() >> 1, 5, 0);
        for (int i = 0; i < 20; i++) {
            graphics.drawImage(backgroundImages[2], starX[i] - scrollX, starY[i] - scrollY, 0);
        }
        // run has no case for screen 2, so the stars move from paint here.
        moveStars();
        if (backgroundType == 0) {
            if (buttonActive[0]) {
                animSprites[2].transform = 1;
                animSprites[2].nextFrame();
                animSprites[2].setAction(5);
                animSprites[2].paint(graphics, introPos, introY);

                modeButtons[0].nextFrame();
                modeButtons[0].setAction(2);
                modeButtons[0].transform = 2;
                modeButtons[0].paint(graphics, 120, 80);
                introPos += 14;
                if (introPos >= 210) {
                    changeScreen(2, 4, true);
                    buttonActive[0] = false;
                }
            } else {
                modeButtons[0].nextFrame();
                modeButtons[0].setAction(0);
                modeButtons[0].paint(graphics, 120, 80);
            }
        } else {
            modeButtons[0].nextFrame();
            modeButtons[0].setAction(1);
            modeButtons[0].paint(graphics, 120, 80);
        }

        if (backgroundType == 1) {
            if (buttonActive[1]) {
                animSprites[2].transform = 1;
                animSprites[2].nextFrame();
                animSprites[2].setAction(5);
                animSprites[2].paint(graphics, introPos, introY);

                modeButtons[1].nextFrame();
                modeButtons[1].setAction(2);
                modeButtons[1].transform = 2;
                modeButtons[1].paint(graphics, 120, 160);
                introPos += 14;
                if (introPos >= 210) {
                    changeScreen(2, 4, true);
                    buttonActive[1] = false;
                }
            } else {
                modeButtons[1].nextFrame();
                modeButtons[1].setAction(0);
                modeButtons[1].paint(graphics, 120, 160);
            }

        } else {
            modeButtons[1].nextFrame();
            modeButtons[1].setAction(1);
            modeButtons[1].paint(graphics, 120, 160);
        }

        if (backgroundType == 2) {
            if (buttonActive[2]) {
                animSprites[2].transform = 1;
                animSprites[2].nextFrame();
                animSprites[2].setAction(5);
                animSprites[2].paint(graphics, introPos, introY);

                modeButtons[2].nextFrame();
                modeButtons[2].setAction(2);
                modeButtons[2].transform = 2;
                modeButtons[2].paint(graphics, 120, 240);
                introPos += 14;
                if (introPos >= 210) {
                    ascending = true;
                    // Mode 2 sets its wave direction upward and loads without a random tip.
                    changeScreen(2, 4, false);
                    buttonActive[2] = false;
                }
            } else {
                modeButtons[2].nextFrame();
                modeButtons[2].setAction(0);
                modeButtons[2].paint(graphics, 120, 240);
            }
        } else {
            modeButtons[2].nextFrame();
            modeButtons[2].setAction(1);
            modeButtons[2].paint(graphics, 120, 240);
        }
        // With no press running, the idle sprite waits beside the selected button.
        if (buttonActive[0] || buttonActive[1] || buttonActive[2]) {
        } else {
            animSprites[2].nextFrame();
            animSprites[2].setAction(1);
            switch (backgroundType) {
                case 0:
                    animSprites[2].paint(graphics, 60, 80);
                    break;
                case 1:
                    animSprites[2].paint(graphics, 60, 160);
                    break;
                case 2:
                    animSprites[2].paint(graphics, 60, 240);
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(hudImages[12], 3, 320 - arrowOffsetY, 0);
        graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
    }

    private String challengeText;
    private String[] challengeLines;
    private int challengeLinesPerPage;
    private int pageCount;
    int firstLine;
    int lastLine;

    /**
     * Screen 5, the page for unlocking mode 1. The text is rebuilt from SaveData on each paint,
     * with the placeholder replaced, and the current page is drawn centred, 15 px from the top.
     */
    private void drawChallengeText(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        // textBuffer is filled and then cleared within the same paint, so nothing carries over
        // into the next frame.
        textBuffer.append("Chế độ thử thách ").append(SaveData.challengeValue).append(SaveData.challengeSuffix);
        challengeText = TextUtil.replace(textBuffer.toString(), "####", "Mở chế độ thử thách");
        challengeLines = TextUtil.wrapText(challengeText, 180);
        textBuffer.delete(0, textBuffer.length());
        // Lines per page is 280 over the font height; a 14-pixel font gives 20. pageCount holds
        // the index of the last page. 45 lines give 45 / 20 = 2, so pages 0 to 2. 40 lines also
        // give 2, and the decrement brings it to 1, so pages 0 to 1.
        challengeLinesPerPage = 280 / smallFont.getHeight();
        pageCount = (challengeLines.length / challengeLinesPerPage);
        if (challengeLines.length % challengeLinesPerPage == 0) {
            pageCount--;
        }
        graphics.setFont(smallFont);
        graphics.setColor(0xffffff);


        firstLine = pageIndex * challengeLinesPerPage;
        lastLine = (pageIndex * challengeLinesPerPage) + challengeLinesPerPage;
        // lastLine is clamped inside the loop before the first line is read, so the last page
        // stops at the final line.
        for (int i = firstLine; i < lastLine; i++) {
            if (lastLine > challengeLines.length) {
                lastLine = challengeLines.length;
            }

            // Subtraction binds before the shift, so x is (240 - width) / 2.
            final int x = 240 - smallFont.stringWidth(challengeLines[i]) >> 1;
            final int y = 15 + (i % challengeLinesPerPage) * smallFont.getHeight();
            graphics.drawString(challengeLines[i], x, y, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // Pages are shown 1-based, so both pageIndex and pageCount get one added.
        String text = new StringBuffer().append("←").append(pageIndex + 1).append("/").append("").append(pageCount + 1).append("→").toString();
        graphics.setColor(0xff0000);
        graphics.drawString(text, (240 - smallFont.stringWidth(text)) / 2, 320 - arrowOffsetY, 0);
        // The left arrow is hidden while actionPending is set.
        if (!actionPending) {
            graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
        }
        // The Return image is drawn 3 px in from the right edge.
        graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
    }
	private Image doneMarkLarge;
	private Image todoMarkLarge;
	private Image doneMark;
	private Image todoMark;
	private Image timeLabel;
	public static int roundCount;
	private int boostTimer;
	private int stunTimer;
	private static int[] goalScores;
	private static int[] bonusScores;
	private static int[] extraScores;
	private int linesPerPage;

	/**
	 * Screen 6, the page for unlocking mode 2. Paging works as on the other text screens.
	 */
	private void drawModePage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append("Chế độ mở").append(SaveData.infoText).append(SaveData.modeInfo);
		helpText = TextUtil
				.replace(textBuffer.toString(), "####", "Mở chế độ tồn tại");
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		// split the wrapped text into pages that fit the screen
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Screen 7, the full-unlock page. After the first round the buffer is cleared and the
	 * registration text is left out; other rounds also append SaveData.registerInfo.
	 */
	private void drawRegisterPage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (roundCount == 1) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("Vui lòng bấm gửi để xác nhận")
					.append(SaveData.infoText);
		} else {
			textBuffer.append("Vui lòng bấm gửi để xác nhận")
					.append(SaveData.infoText).append(SaveData.registerInfo);
		}
		helpText = TextUtil.replace(textBuffer.toString(), "####", "Đăng ký ");
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws one page of the refill offer, or the not-enough-points message while actionPending
	 * is set.
	 */
	private void drawRefillShop(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(shopTexts[0]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Screen 9 sells transform items, which keyPressed adds to unlockFlags[1]. It shows the
	 * not-enough text after a failed purchase.
	 */
	private void drawTransformShop(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(shopTexts[2]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Screen 10 sells time-stop items, which keyPressed adds to unlockFlags[0].
	 */
	private void drawTimeStopShop(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(shopTexts[1]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Screen 26, the item pack page, paged like the other text screens.
	 */
	private void drawItemPackPage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append("Mua giá trị Spree")
				.append(SaveData.infoText)
				.append(shopTexts[3]);
		helpText = TextUtil.replace(textBuffer.toString(), "####", "Giá trị Spree");
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Screen 27 sells energy for points; a failed purchase switches the text to the not-enough
	 * message.
	 */
	private void drawEnergyShop(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(shopTexts[4]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrapText(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		linesPerPage = 280 / smallFont.getHeight();
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Clears stun, boost, ink and pause state before loading the ball and panel images.
	 */
	public void resetAndLoadBalls() {
		stunned = false;
		stunTimer = 0;
		boostActive = false;
		boostTimer = 0;
		inkActive = false;
		inkTimer = 0;
		paused = false;
		transforming = false;
		try {
			// Large marks are used for every fourth map point, and the done and to-do pairs show
			// progress on the map.
			doneMarkLarge = Image.createImage("/ball_1.png");
			todoMarkLarge = Image.createImage("/ball_2.png");
			doneMark = Image.createImage("/ball_3.png");
			todoMark = Image.createImage("/ball_4.png");
			timeLabel = Image.createImage("/fenhao.png");
		} catch (Exception exception) {
		}
	}

	/**
	 * Keeps only the background the mode draws: mode 0 uses slot 0 and every other mode slot 4.
	 * The other slot is dropped first to free memory before the load.
	 */
	private void loadBackgroundImages() {
		System.gc();
		try {
			if (backgroundType == 0) {
				backgroundImages[4] = null;
				if (backgroundImages[0] == null) {
					backgroundImages[0] = Image
							.createImage("/BJ_Image/bj_1.png");
				}
			} else {
				backgroundImages[0] = null;
				if (backgroundImages[4] == null) {
					backgroundImages[4] = Image
							.createImage("/BJ_Image/bj_2.png");
				}
			}
		} catch (Exception exception) {
		}
		// The tutorial image is needed only on the first stage, where moveToTarget opens the
		// dialog.
		if (depthIndex == 1 && dialogImage == null) {
			try {
				dialogImage = Image.createImage("/UI_Image/jiaoxue.png");
			} catch (Exception exception) {
			}
		}
		// Type 2 passes three times fishCount to initSprites.
		if (backgroundType ==2) {
			initSprites(fishCount * 3);
		} else {
			initSprites(fishCount);
		}
	}

	/**
	 * The two sprites start off opposite edges, at x -20 and 260 and y 170. updateIntroAnimation
	 * then moves them through phases 1 to 3.
	 */
	private void initIntro() {
		try {
			menuImages[0] = Image.createImage("/CaiDan_Image/bj_1.png");
		} catch (Exception exception) {
		}
		animSprites = new MenuItem[4];
		animSprites[0] = new MenuItem(menuIconsA, menuTitles[0], null);
		animSprites[1] = new MenuItem(menuIconsB, menuTitles[1], null);
		animSprites[2] = new MenuItem(menuIconsC, menuTitles[2], null);
		animSprites[3] = new MenuItem(menuIconsD, menuTitles[3], null);
		introPos = -20;
		introPos2 = 260;
		introY = 170;
		introY2 = 170;
		introPhase = 1;
	}

	/**
	 * Also allocates backgroundImages, so it must run before any slot is filled. Starting x is -50
	 * to 429 and starting y 100 to 499, so the bubbles rise into view.
	 */
	public void initStars() {
		backgroundImages = new Image[5];
		starX = new int[20];
		starY = new int[20];
		for (int i = 0; i < 20; i++) {
			starX[i] = Math.abs(random.nextInt() % 480) - 50;
			starY[i] = Math.abs(random.nextInt() % 400) + 100;
		}
	}

	/**
	 * Draws the mode's background shifted by the camera, then the 20 drifting bubbles, then the
	 * shared dash bubbles. The dash bubbles also update here, so their motion follows the paint
	 * rate.
	 */
	public void drawScene(Graphics graphics) {
		if (backgroundType == 0) {
			graphics.drawImage(backgroundImages[0], -scrollX, -scrollY, 0);
		} else {
			graphics.drawImage(backgroundImages[4], -scrollX, -scrollY, 0);
		}
		for (int i = 0; i < 20; i++) {
			graphics.drawImage(backgroundImages[2], starX[i] - scrollX, starY[i] - scrollY, 0);
		}
		// Removing at i shifts the next bubble into slot i, so i steps back to visit it. update()
		// still runs on the bubble just removed.
		for (int i = 0; i < bubbles.size(); i++) {
			Bubble bubble = (Bubble) bubbles.elementAt(i);
			if (bubble.life <= 0) {
				bubbles.removeElementAt(i--);
			} else {
				bubble.draw(graphics, scrollX, scrollY);
			}
			// A removed bubble still gets this update call; it is no longer in the list, so
			// nothing draws it again.
			bubble.update();
		}
	}

	/**
	 * Each bubble rises 2 px per call and drifts sideways by random.nextInt() % 2, which is -1, 0
	 * or 1; frameCounter decides every 8 counts whether that drift is subtracted or added. A
	 * bubble above -10 respawns at x 0 to 479 and y 50 to 449.
	 */
	public void moveStars() {
		for (int i = 0; i < 20; i++) {
			int step = random.nextInt() % 2;
			starY[i] -= 2;
			if (frameCounter / 8 % 2 == 0) {
				starX[i] -= step;
			} else {
				starX[i] += step;
			}
			if (starY[i] < -10) {
				starX[i] = Math.abs(random.nextInt() % 480);
				starY[i] = Math.abs(random.nextInt() % 400) + 50;
			}
		}
	}

	/**
	 * The array sizes must match the constructor and drawGameMenu: 5 button animations, 4 press
	 * flags and 14 HUD images.
	 */
	public void initHudArrays() {
		buttonAnimations = new MenuItem[5];
		buttonAnimating = new boolean[4];
		hudImages = new Image[14];
	}

	/**
	 * Draws everything 30 px left of the base layout: lives with energy digits, the running total
	 * on six digit places, the stage bar (not in mode 2), the two item icons with their counts,
	 * and the softkey images.
	 */
	public void drawHud(Graphics graphics) {
		int xShift = -30;
		if (backgroundType != 2) {
			graphics.drawImage(hudImages[0], 0, 0, 0);
		}
		graphics.drawImage(hudImages[2], 160 + xShift, 0, 0);
		// digits are cut from a strip of 15x14 glyphs
		if (energy > 99) {
			// Energy is drawn with 15x14 glyphs from hudImages[1]. Negative energy, such as -1
			// after the last life, matches no branch and draws no digits.
			graphics.drawRegion(hudImages[1], energy / 100 * 15, 0, 15, 14, 0,
					210 + xShift, 3, 0);
			graphics.drawRegion(hudImages[1], energy % 100 / 10 * 15, 0, 15,
					14, 0, 225 + xShift, 3, 0);
			graphics.drawRegion(hudImages[1], energy % 100 % 10 * 15, 0, 15, 14,
					0, 240 + xShift, 3, 0);
		} else if (energy >= 10 && energy <= 99) {
			graphics.drawRegion(hudImages[1], energy / 10 * 15, 0, 15, 14, 0,
					210 + xShift, 3, 0);
			graphics.drawRegion(hudImages[1], energy % 10 * 15, 0, 15, 14, 0,
					225 + xShift, 3, 0);
		} else if (energy >= 0 && energy <= 9) {
			graphics.drawRegion(hudImages[1], 15 * energy, 0, 15, 14, 0,
					210 + xShift, 3, 0);
		}
		// Each higher digit appears only once the number reaches it, which hides leading zeros;
		// the ones digit at x 190 is always drawn. 12345 shows its digits at x 130, 145, 160, 175
		// and 190.
		if (chosenSpeed > 99999) {
			graphics.drawRegion(hudImages[1], chosenSpeed / 100000 * 15, 0, 15, 14, 0,
					145 + xShift, 23, 0);
		}
		if (chosenSpeed > 9999) {
			graphics.drawRegion(hudImages[1], chosenSpeed % 100000 / 10000 * 15, 0, 15, 14, 0,
					160 + xShift, 23, 0);
		}
		if (chosenSpeed > 999) {
			graphics.drawRegion(hudImages[1], chosenSpeed % 100000 % 10000 / 1000 * 15, 0, 15, 14, 0,
					175 + xShift, 23, 0);
		}
		if (chosenSpeed > 99) {
			graphics.drawRegion(hudImages[1], chosenSpeed % 100000 % 10000 % 1000 / 100 * 15, 0, 15, 14, 0,
					190 + xShift, 23, 0);
		}
		if (chosenSpeed > 9) {
			graphics.drawRegion(hudImages[1], chosenSpeed % 100000 % 10000 % 1000 % 100 / 10 * 15, 0, 15, 14, 0,
					205 + xShift, 23, 0);
		}
		graphics.drawRegion(hudImages[1], (chosenSpeed % 100000) % 10000 % 1000 % 100 % 10 * 15, 0, 15, 14, 0,
				220 + xShift, 23, 0);
		if (backgroundType != 2) {
			// progress bar in three 37-pixel segments
			if (collectedScore < goalScores[depthIndex]) {
				// Each of the three score segments fills 37 px. With goal 100, bonus 50 and extra
				// 50, a score of 125 clips the bar to 37 + 37 * 25 / 50 = 55 px.
				graphics.setClip(7, 25, 37 * collectedScore / goalScores[depthIndex], hudClipHeight);
			} else if (collectedScore >= goalScores[depthIndex] && collectedScore < bonusScores[depthIndex] + goalScores[depthIndex]) {
				if (backgroundType != 2) {
					graphics.setClip(7, 25, 37 + 37 * (collectedScore - goalScores[depthIndex]) / bonusScores[depthIndex], hudClipHeight);
				}
			} else if (collectedScore >= goalScores[depthIndex] + bonusScores[depthIndex] && backgroundType != 2) {
				graphics.setClip(7, 25, 74 + 37 * (collectedScore - goalScores[depthIndex] - bonusScores[depthIndex]) / extraScores[depthIndex], hudClipHeight);
			}
			graphics.drawImage(hudImages[5], 7, 25, 0);
			graphics.setClip(0, 0, 240, 320);
			// The two markers appear once the first and second segments are full.
			if (collectedScore >= goalScores[depthIndex]) {
				graphics.drawImage(hudImages[7], 43, 1, 0);
			}
			if (collectedScore >= goalScores[depthIndex] + bonusScores[depthIndex]) {
				graphics.drawImage(hudImages[8], 81, 3, 0);
			}
		}
		// Item icons sit either side of the centre line, 2 px above the bottom edge.
		graphics.drawImage(itemImages[0], 120 - itemImageWidth - 5, 320 - itemImageHeight - 2, 0);
		graphics.drawImage(itemImages[1], 125, 320 - itemImageHeight - 2, 0);
		drawItemCounts(graphics);
		graphics.drawImage(hudImages[9], 1, 320 - arrowOffsetY, 0);
		graphics.drawImage(hudImages[10], 240 - arrowOffsetX - 1, 320 - arrowOffsetY, 0);
	}
    private static final int screenHeight=320;
    private static final int screenWidth=240;
    private int recoverTimer;
    private int selectedIndex;
    private String[] menuTexts;
    private String[] settingTexts;
    private String[] pauseTexts;
    private String[] confirmTexts;
    private String[] resultTexts;
    private int menuCursor;
    private static int savedLevel;
    private static int savedLap;
    private static int imageWidth;
    private static int imageHeight;
    private static int loadStep;
    private int playerForm;
    private boolean attacking;
    private int dashPower;
    /**
     * Current player animation. Form changes replace it with a new MenuItem, and collision tests
     * read its bounds and current frame.
     */
    private MenuItem player;
    /**
     * Player action, mirrored into the animation. Left and right presses set 0 and 1, with 3 and 2
     * as their attacking variants; 4 and 5 are bites, and 10 and 11 are the grow animation.
     */
    private int playerAction;
    private int stunMarkX;
    private int stunMarkY;
    /**
     * Player position in level coordinates; the screen position is this minus scrollX and scrollY.
     */
    private int playerX;
    private int playerY;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean specialPressed;
    /**
     * Set when a direction key or the touch is released. decayBoost then slows the player and
     * eventually clears the held flags.
     */
    private boolean slowing;
    /**
     * Ticks left in the transform, from 150 down.
     */
    private int transformTimer;
    /**
     * Form to restore when the transform ends.
     */
    private int nextForm;
    /**
     * Ticks left of stopped time, from 100 down.
     */
    private int timeStopTimer;
    private String[] lines;
    private String text;
    int endLine;

    /**
     * Draws the marker above the player only during the recovery window and while paused is
     * false. The offsets (+15, -55) are in screen space, after the camera is subtracted.
     */
    public void drawInvincibleMark(Graphics g)
    {
        // The marker image depends on the form; form 0 in mode 2 gets no marker.
        if(recovering&&!paused)
        {
            switch(playerForm)
            {
                case 0:
                    if(backgroundType!=2)
                    {
                        g.drawImage(hudImages[6], (playerX-scrollX+15), (playerY-scrollY - 55), 0);
                    }
                    break;
                case 1:
                    g.drawImage(hudImages[4], (playerX -scrollX+15), (playerY - scrollY - 55), 0);
                    break;
                case 2:
                    g.drawImage(hudImages[13], (playerX-scrollX+15), (playerY-scrollY - 55), 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loading screen 4. Mode 2 shows its rules on a plain fill. The other modes draw the path with
     * finished points, the blinking current point and the points still to come, plus the stage
     * number and a tick counter.
     */
    public void drawMap(Graphics g) {
        int j=0;
        int k=0;
        
        if (backgroundType != 2)
            g.drawImage(mapImage, 0, 0, 0);
        
        if (backgroundType == 2) {
            g.setColor(0x0B94C5);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            // Mode 2 uses lines rather than wrappedLines, so the random tip from changeScreen is
            // not shown here.
            text = "    这里是亡者的国度，遍布着恐怖的骷髅鱼。他们会从四面八方向你攻击，看看你能在骨鱼海中坚持多久，为了生存，为了胜利，是男人就坚持30分钟吧!\n\n注意：大嘴鱼对骷髅鱼无效!";
            lines = TextUtil.wrapText(text, 180);
            textBuffer.delete(0, textBuffer.length());
            g.setColor(0xffffff);
            g.setFont(smallFont);
            
            for (int i = 0; i < lines.length; i++) {
                int textX = (screenWidth - smallFont.stringWidth(lines[i])) / 2;
                int textY = (i ) * smallFont.getHeight() + 25;
                g.drawString(lines[i], textX, textY, 0);
            }
        } else if (backgroundType == 1) {
            // Mode 1 progress is depthIndex - 16 + 10 * lap, so depth 18 on lap 1 is point 12.
            // Earlier points are drawn as done, larger every fourth.
            for (int a = 0; a < depthIndex-16+10*lap; a++) {
                if (a % 4 == 0)
                    g.drawImage(doneMarkLarge, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
            }
            
            // the current point blinks
            if (animTick % 3 == 0) {
                if ((depthIndex-16+10*lap) % 4 == 0)
                    g.drawImage(doneMarkLarge, mapPoints[depthIndex-16+10*lap][0], mapPoints[depthIndex-16+10*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, mapPoints[depthIndex-16+10*lap][0], mapPoints[depthIndex-16+10*lap][1], 0x1 | 0x2);
            } else {
                if ((depthIndex-16+10*lap) % 4 == 0)
                    g.drawImage(todoMarkLarge, mapPoints[depthIndex-16+10*lap][0], mapPoints[depthIndex-16+10*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, mapPoints[depthIndex-16+10*lap][0], mapPoints[depthIndex-16+10*lap][1], 0x1 | 0x2);
            }
            
            // Points after the current one are drawn as still to come.
            for (int a = depthIndex-15+10*lap; a < mapPoints.length; a++) {
                if (a % 4 == 0)
                    g.drawImage(todoMarkLarge, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
            }
            
            // The number shown is progress + 1. One digit is centred at x 128; two digits are
            // split into tens and ones at x 122 and 134.
            if(depthIndex-15+10*lap<10){
                g.drawRegion(hudImages[11], (depthIndex-15+10*lap)*12, 0, 12, 17, 0, 128+j, 182-k, 0);
            }
            else{
                g.drawRegion(hudImages[11], (depthIndex-15+10*lap)/10*12, 0, 12, 17, 0, 122+j, 184-k, 0);
                g.drawRegion(hudImages[11], (depthIndex-15+10*lap)%10*12, 0, 12, 17, 0, 134+j, 184-k, 0);
            }
        } else {
            // Mode 0 progress is depthIndex - 1 + 15 * lap, so depth 3 on lap 1 is point 17.
            for (int a = 0; a < depthIndex-1+15*lap; a++) {
                if (a % 4 == 0)
                    g.drawImage(doneMarkLarge, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
            }
            
            // the current point blinks
            if (animTick % 3 == 0) {
                if ((depthIndex-1+15*lap) % 4 == 0)
                    g.drawImage(doneMarkLarge, mapPoints[depthIndex-1+15*lap][0], mapPoints[depthIndex-1+15*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, mapPoints[depthIndex-1+15*lap][0], mapPoints[depthIndex-1+15*lap][1], 0x1 | 0x2);
            } else {
                if ((depthIndex-1+15*lap) % 4 == 0)
                    g.drawImage(todoMarkLarge, mapPoints[depthIndex-1+15*lap][0], mapPoints[depthIndex-1+15*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, mapPoints[depthIndex-1+15*lap][0], mapPoints[depthIndex-1+15*lap][1], 0x1 | 0x2);
            }
            
            for (int a = depthIndex+15*lap; a < mapPoints.length; a++) {
                if (a % 4 == 0)
                    g.drawImage(todoMarkLarge, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, mapPoints[a][0], mapPoints[a][1], 0x1 | 0x2);
            }
            
            if(depthIndex+15*lap<10){
                g.drawRegion(hudImages[11], (depthIndex+15*lap)*12, 0, 12, 17, 0, 128+j, 182-k, 0);
            }
            else{
                g.drawRegion(hudImages[11], (depthIndex+15*lap)/10*12, 0, 12, 17, 0, 122+j, 184-k, 0);
                g.drawRegion(hudImages[11], (depthIndex+15*lap)%10*12, 0, 12, 17, 0, 134+j, 184-k, 0);
            }
        }
        int panelOffset = 130;
        // animTick * 2 runs from 0 to 102 over the loading ticks and is drawn with up to three
        // digits at x 94, 106 and 118, left of timeLabel.
        g.drawImage(timeLabel, (panelOffset), 280, 0);
        if(animTick*2>=100){
            g.drawRegion(hudImages[11], animTick*2/100*12, 0, 12, 17, 0, (panelOffset-36), 280, 0);
        }
        if(animTick*2>=10){
            g.drawRegion(hudImages[11], animTick*2%100/10*12, 0, 12, 17, 0, (panelOffset-24), 280, 0);
        }
        g.drawRegion(hudImages[11], animTick*2%10*12, 0, 12, 17, 0, (panelOffset-12), 280, 0);
        
    }

    /**
     * Starts a round. The player starts at x -10, left of the screen, and entering makes update()
     * slide it in to x 120. recovering opens the window that updateRecovery() closes.
     */
    public void reset() {
        transformTimer = 0;
        scrollX = 0;
        scrollY = 0;
        playerX = -10;
        playerY = 160;
        entering = true;
        flashing = false;
        recovering = true;
        collectedScore = 0;
        playerForm = 0;
        speed = 1;
        dashPower = 0;
        // Each round starts in form 0 with a fresh animation, and every held flag is cleared so no
        // input carries over from the last round.
        player = new MenuItem(smallImages, playerAnimNames[0], null);
        playerAction = 1;
        attacking = false;
        specialPressed = false;
        firePressed = false;
        dashing = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
    }

    /**
     * Draws at the level position minus the camera. While transforming, the bar under the player
     * is 35 * transformTimer / 150 px wide, so 75 ticks left give 17 px.
     */
    public void drawPlayer(Graphics g) {
        player.setAction(playerAction);
        player.nextFrame();
        if(transforming)
        {
            // bar shrinks as the transformation time runs out
            g.setClip(playerX -scrollX-20, playerY - scrollY + 23, (35*transformTimer)/150, 11);
            g.drawImage(transformBar, playerX - scrollX-20, playerY - scrollY + 23 , 0);
        }
        // The stun mark is drawn at the screen position updateStun computed on the last tick.
        player.paint(g, playerX - scrollX, playerY - scrollY);
        if (stunned) {
            stunMark.nextFrame();
            stunMark.paint(g, stunMarkX, stunMarkY);
        }

        if(inkActive)
        {
            // The ink marks are drawn in screen space over the whole view, with the clip opened to
            // the full screen.
            g.setClip(0,0,screenWidth,screenHeight);

            // inkTimer at or above 0, 6 and 12 shows 1, 3 and 4 marks.
            if(inkTimer>=0)
                g.drawImage(hudImages[3],10,55,0);
            if(inkTimer>=6)
            {
                g.drawImage(hudImages[3],100,140,0);
                g.drawImage(hudImages[3],170,158,0);
            }
            if(inkTimer>=12)
                g.drawImage(hudImages[3],30,200,0);
        }
    }

    /**
     * One player tick. It slides the player in while entering, steers by the held flags with speed
     * ramping by 3 up to 10, and dashes in the facing direction. It then moves the camera, settles
     * finished animations and decays the dash, sometimes adding bubbles.
     */
    public void update() {

        if(entering)
        	moveToTarget(120);
        
        // half height of the player for each form
        int top = 7;
        if (playerForm == 0) {
            top = 7;
        } else if (playerForm == 1) {
            top = 10;
        } else if (playerForm == 2) {
            top = 15;
        }

        if (upPressed && !growing && !dashing) {
            // From 1 the ramp goes 4, 7, 10 and stops, because the add only happens while speed is
            // 7 or less and slowing is not set.
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            // Upward moves stop once playerY - top is 42 or less. The test comes before the move,
            // so one step can end a little above that line.
            if (playerY - top > 42)
                playerY -= speed + dashPower;
        }
        if (downPressed && !growing && !dashing) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            // The bottom and right bounds come from backgroundImages[0] on bg 0 and from backgroundImages[4]
            // on every other bg.
            if (backgroundType==0) {
                if (playerY + top < backgroundImages[0].getHeight())
                    playerY += speed + dashPower;
            } else {
                if (playerY + top < backgroundImages[4].getHeight())
                    playerY += speed + dashPower;
            }

        }

        if (leftPressed && !dashing && !growing) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            // x stays between 0 and the background width minus 20.
            if (playerX > 0) {
                playerX -= speed;
                if (playerX < 0)
                    playerX = 0;
            }

            // Attack and bite actions, 2 to 5, are not replaced by steering; settlePlayerAction
            // ends them when their animation finishes.
            if (playerAction != 2 && playerAction != 3 && playerAction != 4 && playerAction != 5) {
                if (attacking) {
                    // An attack always restarts its animation from frame 0.
                    player.frame = 0;
                    player.setAction(3);
                    playerAction = 3;
                } else {
                    player.setAction(0);
                    playerAction = 0;
                }
            }
        }

        if (rightPressed && !dashing && !growing) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            if (backgroundType== 0) {
                if (playerX < backgroundImages[0].getWidth() - 20) {
                    playerX += speed;
                    if (playerX > backgroundImages[0].getWidth() - 20)
                        playerX = backgroundImages[0].getWidth() - 20;
                }
            } else {
                if (playerX < backgroundImages[4].getWidth() - 20) {
                    playerX += speed;
                    if (playerX > backgroundImages[4].getWidth() - 20)
                        playerX = backgroundImages[4].getWidth() - 20;
                }
            }

            if (playerAction != 2 && playerAction != 3 && playerAction != 4 && playerAction != 5) {
                if (attacking) {
                    player.frame = 0;
                    player.setAction(2);
                    playerAction = 2;
                } else {
                    player.setAction(1);
                    playerAction = 1;
                }
            }
        }

        // The dash direction follows the current action: 0, 3 and 4 go left and 1, 2 and 5 go
        // right, at speed + dashPower per tick.
        if (dashing && !growing) {
            switch (playerAction) {
                case 0:
                case 3:
                case 4:
                    if (playerX > (player.bounds.width / 2)) {
                        playerX -= speed + dashPower;
                        if (playerX < 0) {
                            playerX = 0;
                        }
                    }
                    break;
                case 1:
                case 2:
                case 5:
                    if (backgroundType== 0) {
                        if (playerX < (backgroundImages[0].getWidth() - player.bounds.width / 2)) {
                            playerX += speed + dashPower;
                            if (playerX > (backgroundImages[0].getWidth()))
                                playerX = backgroundImages[0].getWidth();
                        }
                    } else {
                        if (playerX < (backgroundImages[4].getWidth() - player.bounds.width / 2)) {
                            playerX += speed + dashPower;
                            if (playerX > (backgroundImages[4].getWidth()))
                                playerX = backgroundImages[4].getWidth();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (firePressed && !growing) {

        }

        if (specialPressed && !growing) {

        }

        // The camera moves after the player, so it follows this tick's position.
        scrollCamera();
        settlePlayerAction();
        if (dashPower > 0) {
            // dashPower falls by 2 per tick from 20, so a dash lasts 10 ticks. While it is above
            // 5, a random test may add a bubble at the player, and a second random test picks its
            // image.
            dashPower -= 2;
            if (dashPower > 5 && random.nextInt() % 100 <= 20) {
                Bubble bubble = new Bubble();
                if (random.nextInt() % 100 > 30) {
                    bubble.init(playerX, playerY, backgroundImages[2]);
                } else {
                    bubble.init(playerX, playerY, backgroundImages[3]);
                }
                bubbles.addElement(bubble);
            }
            if (dashPower <= 0) {
                dashing = false;
            }
        }
    }

    /**
     * Counts the transform down. At 0 it restores the form kept in nextForm with its animation,
     * and rechecks the score goals, which may start a grow.
     */
    private void updateTransform() {
        transformTimer--;
        if (transformTimer <= 0) {
            transforming = false;
            playerForm = nextForm;
            switch (nextForm) {
                case 0:
                    player = new MenuItem(smallImages, playerAnimNames[0], null);
                    break;
                case 1:
                    player = new MenuItem(mediumImages, playerAnimNames[1], null);
                    break;
                default:
                    player = new MenuItem(largeImages, playerAnimNames[2], null);
                    break;
            }
            checkScoreGoal();
        }
    }

    /**
     * Ends stopped time when its 100 ticks run out.
     */
    private void updateTimeStop() {
        timeStopTimer--;
        if (timeStopTimer <= 0) {
            timeStopped = false;
        }
    }

    /**
     * Runs only while the boost is on, forcing speed to 14 every tick for 100 ticks.
     */
    private void updateBoost() {
        speed = 14;
        boostTimer--;
        if (boostTimer <= 0) {
            boostActive = false;
        }
    }

    /**
     * Keeps the stun mark next to the player's current bounds on the side chosen by action, 10 px above
     * the top of those bounds. It hides when stunTimer runs out.
     */
    private void updateStun() {
        switch (playerAction) {
            case 0:
            case 2:
            case 4:
                stunMarkX = playerX - scrollX + player.bounds.x + 7;
                break;
            case 1:
            case 3:
            case 5:
                stunMarkX = playerX - scrollX + player.bounds.x + player.bounds.width - 5;
                break;
            default:
                break;
        }
        stunMarkY = playerY - scrollY + player.bounds.y - 10;
        stunTimer--;
        if (stunTimer <= 0) {
            stunned = false;
        }
    }

    /**
     * Slides the player right 8 px per tick; from x -10 it reaches 120 in 17 ticks. The first
     * stage of a mode then opens its instructions: the dialog for mode 0, the rules page for mode
     * 1.
     */
    private void moveToTarget(int targetX) {
        speed = 8;
        playerX += speed;
        if (playerX >= targetX) {
            entering = false;
            if (depthIndex == 1 && lap == 0 || depthIndex == 16 && lap == 0) {
                if (backgroundType == 0) {
                    dialogOpen = true;
                } else if (backgroundType == 1) {
                    timedIntroOpen = true;
                }
            }
            // speed goes back to 1, so steering ramps up from the start.
            speed = 1;
        }
    }
   
    /**
     * Screen 12. Key 6 turns music on and key 7 off, and both continue to the intro.
     */
    private void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
	
        g.setFont(smallFont);
        
        g.setColor(0xffffff);
        g.drawString("Bạn có muốn bật âm thanh?", (screenWidth - smallFont.stringWidth("Bạn có muốn bật âm thanh?")) / 2, 106, 0);
        
        g.drawString("Có", 10, 310 - smallFont.getHeight(), 0);
        g.drawString("Không", (screenWidth - smallFont.stringWidth("Không") - 10), 310 - smallFont.getHeight(), 0);
    }

    /**
     * Clips to the middle half, y 80 to 239, so the intro plays inside a band. All four sprites
     * advance a frame, but each phase paints only two of them.
     */
    private void drawIntroScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0,screenHeight/4,screenWidth,screenHeight/2);
		
        g.setColor(0xffffff);
        g.drawImage(menuImages[0], 0, 0, 0);
	
        // Assumes starX and starY hold at least 20 entries.
        for(int i=0;i<20;i++)
        {
            g.drawImage(backgroundImages[2],starX[i]-scrollX,starY[i]-scrollY,0);
        }
	
        for(int i=0;i<animSprites.length;i++)
        {
            animSprites[i].nextFrame();
        }

        switch(introPhase)
        {
            case 1:
                animSprites[2].paint(g, introPos, introY);
                animSprites[0].paint(g, introPos2, introY2);
                break;
            case 2:
                animSprites[1].paint(g, introPos, introY);
                animSprites[2].paint(g, introPos2, introY2);
                break;
            case 3:
                animSprites[3].paint(g, introPos, introY);
                animSprites[1].paint(g, introPos2, introY2);
                break;
            default:
                break;
        }
        g.drawString("Bỏ qua",240-smallFont.stringWidth("Bỏ qua")-20,320-smallFont.getHeight()-5,0);
    }

    /**
     * The about text is wrapped 180 px wide and paged like the other text screens. Unlike them,
     * its Return image sits flush with the right edge.
     */
    private void drawAboutPage(Graphics g) {
        lines = TextUtil.wrapText(aboutText, 180);
        // Pages hold 280/fontHeight lines. pageCount is 0-based. For example, 30 lines at 14 per
        // page gives 30/14 = 2. 28 lines also gives 2, which the exact-fit check lowers to 1.
        linesPerPage = 280 / smallFont.getHeight();
        pageCount = lines.length / linesPerPage;
        
        if (lines.length % linesPerPage == 0)
            pageCount--;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setFont(smallFont);
        
        g.setColor(0xffffff);
        firstLine = pageIndex * linesPerPage;
        endLine = pageIndex * linesPerPage + linesPerPage;
        
        for (int a = firstLine; a < endLine; a++) {
            if (endLine > lines.length)
                endLine = lines.length;
            
            int textX = (screenWidth - smallFont.stringWidth(lines[a])) / 2;
            int textY = 15 + (a % linesPerPage) * smallFont.getHeight();
            g.drawString(lines[a], textX, textY, 0);
        }
        
        g.setClip(0,0,screenWidth,screenHeight);
        String pageLabel = "←" + (pageIndex+1) + "/" + "" + (pageCount+1) + "→";
        g.setColor(0xff0000);
        g.drawString(pageLabel,(screenWidth-smallFont.stringWidth(pageLabel)) / 2,screenHeight-arrowOffsetY,0);
        g.drawImage(arrowImage,screenWidth-arrowOffsetX,screenHeight-arrowOffsetY,0);
    }

    /**
     * Help pages come from GameText.helpText with the same paging as the about page.
     */
    private void drawHelpPage(Graphics g) {
        lines = TextUtil.wrapText(GameText.helpText, 180);
        linesPerPage = 280 / smallFont.getHeight();
        pageCount = lines.length / linesPerPage;
        
        if (lines.length % linesPerPage == 0)
            pageCount--;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setFont(smallFont);
        
        g.setColor(0xffffff);
        firstLine = pageIndex * linesPerPage;
        endLine = pageIndex * linesPerPage + linesPerPage;
        
        for (int a = firstLine; a < endLine; a++) {
            if (endLine > lines.length)
                endLine = lines.length;
            
            int textX = (screenWidth - smallFont.stringWidth(lines[a])) / 2;
            int textY = 15 + (a % linesPerPage) * smallFont.getHeight();
            g.drawString(lines[a], textX, textY, 0);
        }
        
        g.setClip(0,0,screenWidth,screenHeight);
        String pageLabel = "←" + (pageIndex+1) + "/" + "" + (pageCount+1) + "→";
        g.setColor(0xff0000);
        g.drawString(pageLabel,(screenWidth-smallFont.stringWidth(pageLabel)) / 2,screenHeight-arrowOffsetY,0);
        g.drawImage(arrowImage,screenWidth-arrowOffsetX,screenHeight-arrowOffsetY,0);
    }

    /**
     * While slowing, speed drops by 3 per tick until it lands on 1, and the held flags are then
     * cleared: from 10 it goes 7, 4, 1. During a boost the flags are cleared at once instead.
     */
    public void decayBoost() {
        if (slowing) {
            if (boostActive) {
                leftPressed=false;
                rightPressed=false;
                upPressed = false;
                downPressed=false;
            } else if (speed > 1) {
                speed -= 3;
                if (speed == 1)
                {
                    leftPressed=false;
                    rightPressed=false;
                    upPressed = false;
                    downPressed=false;
                }
            }
        }
    }

    /**
     * The window lasts 81 ticks: the counter has to pass 80 before the window closes.
     */
    public void updateRecovery() {
        if (recovering) {
            recoverTimer++;
            if (recoverTimer > 80) {
                recoverTimer = 0;
                recovering = false;
            }
        }
    }
    /**
     * Half size of the box around the player from which small fish flee, set per form in
     * updateSprites.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * Fish positions in level coordinates and their animation states, index-aligned with sprites.
     */
    private int []fishX;
    private int []fishY;
    private int []fishState;
    private int countHigh;
    /**
     * Six NPC record ids, one per sprite group, read from the stage record.
     */
    private int []groupRecords;
    /**
     * NPC record ids for the four item pairs of the current stage.
     */
    private static int []itemPairTypes;
    private static int []stageKinds;
    private static int []fishLimits;
    private static int []stageHeights;
    private static int []spawnIntervals;
    private static int []stageTimes;
    private static String []fishGroups;
    private static String []groupShares;
    private static String []itemPairs;
    private static int []enemyKind;
    private static int []enemySpeed;
    private static int []enemySize;
    private static int []enemyFlee;
    private static int []enemyMoveType;
    private static int []enemyPoints;
    private static int []enemyPopup;
    private static String []npcImages;
    private static String []npcAnimations;
    static String pakPath;

    /**
     * Acts only once the player's current animation has reached its last frame. States 2 and 5
     * settle to 1 and states 3 and 4 settle to 0. States 10 and 11 grow the player one size: state
     * 10 lands in 0 and state 11 lands in 1. At playerForm 2 they stay as they are, but attacking is
     * still cleared.
     */
    public void settlePlayerAction() {
        if (this.player.animation != null && this.player.frame >= this.player.animation.frames.length - 1) {
            if (playerAction == 2 || playerAction == 5) {
                this.player.setAction(1);
                playerAction = 1;
            }
            if (playerAction == 3 || playerAction == 4) {
                this.player.setAction(0);
                playerAction = 0;
            }
            if (playerAction == 10 || playerAction == 11) {
                // computeGroupCounts reads the percent row numbered by the new form, 1 or 2, so
                // each size has its own mix of fish. The total is rounded down again, so fishCount
                // can only stay the same or shrink.
                switch (playerForm) {
                    case 0:
                        this.player = new MenuItem(this.mediumImages, this.playerAnimNames[1], null);
                        this.growing = false;
                        playerForm = 1;
                        computeGroupCounts(playerForm);
                        // The grow starts a fresh protection window.
                        this.recovering = true;
                        if (playerAction == 10) {
                            playerAction = 0;
                            break;
                        }
                        playerAction = 1;
                        break;
                    case 1:
                        this.player = new MenuItem(this.largeImages, this.playerAnimNames[2], null);
                        this.growing = false;
                        playerForm = 2;
                        computeGroupCounts(playerForm);
                        this.recovering = true;
                        if (playerAction == 10) {
                            playerAction = 0;
                        } else {
                            playerAction = 1;
                        }
                        // Reaching the largest size also jumps to screen 7, with prevScreen
                        // saved first, if unlock flag 4 is unset on background type 0.
                        if (unlockFlags[4] == 0 && backgroundType == 0) {
                            prevScreen = screenId;
                            changeScreen(21, 7, false);
                        }
                        break;
                }
            }
            this.attacking = false;
        }
    }
    /**
     * The camera moves speed + dashPower pixels per call and only when the player leaves a dead
     * zone of screen x 100 to 140 and screen y 120 to 200. Scroll is clamped to 0 through image
     * width - 240 and height - 320. For example, a 720-pixel-wide image allows scrollX up to 480.
     * Background type 0 measures image 0 and every other type measures image 4.
     */
    public void scrollCamera() {
        // Moving left needs the player within 100 px of the view's left edge; moving right needs
        // it past 140.
        if (playerX - this.scrollX < 100 && this.scrollX > 0) {
            this.scrollX -= speed + dashPower;
            if (this.scrollX < 0) {
                this.scrollX = 0;
            }
        }
        if (backgroundType == 0) {
            if (playerX - this.scrollX > 140 && this.scrollX < this.backgroundImages[0].getWidth() - 240) {
                this.scrollX += speed + dashPower;
                if (this.scrollX > this.backgroundImages[0].getWidth() - 240) {
                    this.scrollX = this.backgroundImages[0].getWidth() - 240;
                }	
            }
        } else {
            if (playerX - this.scrollX > 140 && this.scrollX < this.backgroundImages[4].getWidth() - 240) {
                this.scrollX += speed + dashPower;
                if (this.scrollX > this.backgroundImages[4].getWidth() - 240) {
                    this.scrollX = this.backgroundImages[4].getWidth() - 240;
                }
            }
        }
        if (playerY - this.scrollY < 120 && this.scrollY > 0) {
            this.scrollY -= speed + dashPower;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        }
        if (backgroundType == 0) {
            if (playerY - this.scrollY > 200 && this.scrollY < this.backgroundImages[0].getHeight() - 320) {
                this.scrollY += speed + dashPower;
                if (this.scrollY > this.backgroundImages[0].getHeight() - 320) {
                    this.scrollY = this.backgroundImages[0].getHeight() - 320;
                }
            }
        } else {
            if (playerY - this.scrollY > 200 && this.scrollY < this.backgroundImages[4].getHeight() - 320) {
                this.scrollY += speed + dashPower;
                if (this.scrollY > this.backgroundImages[4].getHeight() - 320) {
                    this.scrollY = this.backgroundImages[4].getHeight() - 320;
                }
            }
        }	
    }
    /**
     * Reads npc.dat from the pak into parallel enemy columns, and the image and animation names
     * from npc.das. The first text column is read only to keep the columns aligned and is then
     * dropped.
     */
    public void loadNpcData() {
        int count;

        pakPath = "/oe_360.pak";
        resourcePak = new PakFile(pakPath, true);
        GameCanvas.npcTable = this.resourcePak.readFile("/npc.dat");

        // the first two bytes hold the record count
        count = ((npcTable[0] << 8) | (npcTable[1] & 255));
        // A count of 300 is stored as bytes 1 and 44: (1 << 8) | 44.
        GameCanvas.enemyKind = new int[count];
        GameCanvas.enemySpeed = new int[count];
        GameCanvas.enemySize = new int[count];
        GameCanvas.enemyFlee = new int[count];
        GameCanvas.enemyMoveType = new int[count];
        GameCanvas.enemyPoints = new int[count];
        GameCanvas.enemyPopup = new int[count];
        GameCanvas.npcImages = new String[count];
        GameCanvas.npcAnimations = new String[count];

        String []nameColumn = new String[count];
        // Three columns per record: a name that is discarded, then the image and the animation of
        // each NPC.
        splitFields("/npc.das", nameColumn, GameCanvas.npcImages, GameCanvas.npcAnimations, null, null);

        for (int index = 0; index < count; index++) {
            // Columns are read in file order, which differs from the field order here: points is
            // column 3 and flee is column 5.
            GameCanvas.enemyKind[index] = readNpcField(index, 0);
            GameCanvas.enemySpeed[index] = readNpcField(index, 1);
            GameCanvas.enemySize[index] = readNpcField(index, 2);
            GameCanvas.enemyPoints[index] = readNpcField(index, 3);
            GameCanvas.enemyPopup[index] = readNpcField(index, 4);
            GameCanvas.enemyFlee[index] = readNpcField(index, 5);
            GameCanvas.enemyMoveType[index] = readNpcField(index, 6);

            nameColumn[index] = null;
        }
    }
    /**
     * groupRecords and the group counts must already be set, because assignSprite reads them for
     * every new sprite.
     */
    public void initSprites(int count) {
        this.sprites = new Sprite[count];

        for (int index = 0; index < count; index++) {
            this.sprites[index] = new Sprite();
        }	
        this.fishState = new int[count];
        this.fishX = new int[count];
        this.fishY = new int[count];
        for (int index = 0; index < count; index++) {
            if (Math.abs(this.random.nextInt() % 100) >= 50) {
                // Fish start off screen, half at x -120 and half at 340, at y 0 to 399.
                this.fishX[index] = -120;
            } else {
                this.fishX[index] = 340;	
            }
            this.fishY[index] = Math.abs(this.random.nextInt() % 400);
            this.fishState[index] = 0;
        }
        for (int index = 0; index < count; index++) {
            // direction indexes StageTiles.dirX. A positive x step gives state 1 and otherwise
            // state 0.
            this.sprites[index].direction = Math.abs(this.random.nextInt() % StageTiles.dirX.length);
            if (StageTiles.dirX[this.sprites[index].direction] > 0) {
                this.fishState[index] = 1;
            } else {
                this.fishState[index] = 0;
            }
            // Setup happens after the direction and positions are set, because assignSprite passes
            // fishX and fishY in.
            assignSprite(index);
        }
    }
    /**
     * Sprites are split into consecutive groups sized countLow, countMid, countHigh, countRare,
     * countSpecial and countExtra, and group g takes NPC record groupRecords[g]. Indexes past the
     * last group fall back to group 0's record. spriteNameBuffer is one shared array whose slot 0
     * is overwritten on every call.
     */
    public void assignSprite(int index) {
        if (index < this.countLow) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[0]];
            this.sprites[index].setup(enemyKind[this.groupRecords[0]], enemySpeed[this.groupRecords[0]], enemySize[this.groupRecords[0]], enemyFlee[this.groupRecords[0]], enemyMoveType[this.groupRecords[0]], enemyPoints[this.groupRecords[0]], enemyPopup[this.groupRecords[0]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[0]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow && index < this.countLow + this.countMid) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[1]];
            this.sprites[index].setup(enemyKind[this.groupRecords[1]], enemySpeed[this.groupRecords[1]], enemySize[this.groupRecords[1]], enemyFlee[this.groupRecords[1]], enemyMoveType[this.groupRecords[1]], enemyPoints[this.groupRecords[1]], enemyPopup[this.groupRecords[1]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[1]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid && index < this.countLow + this.countMid + this.countHigh) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[2]];
            this.sprites[index].setup(enemyKind[this.groupRecords[2]], enemySpeed[this.groupRecords[2]], enemySize[this.groupRecords[2]], enemyFlee[this.groupRecords[2]], enemyMoveType[this.groupRecords[2]], enemyPoints[this.groupRecords[2]], enemyPopup[this.groupRecords[2]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[2]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid + this.countHigh && index < this.countLow + this.countMid + this.countHigh + this.countRare) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[3]];
            this.sprites[index].setup(enemyKind[this.groupRecords[3]], enemySpeed[this.groupRecords[3]], enemySize[this.groupRecords[3]], enemyFlee[this.groupRecords[3]], enemyMoveType[this.groupRecords[3]], enemyPoints[this.groupRecords[3]], enemyPopup[this.groupRecords[3]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[3]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[4]];
            this.sprites[index].setup(enemyKind[this.groupRecords[4]], enemySpeed[this.groupRecords[4]], enemySize[this.groupRecords[4]], enemyFlee[this.groupRecords[4]], enemyMoveType[this.groupRecords[4]], enemyPoints[this.groupRecords[4]], enemyPopup[this.groupRecords[4]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[4]], this.fishX[index], this.fishY[index]);			
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[5]];
            this.sprites[index].setup(enemyKind[this.groupRecords[5]], enemySpeed[this.groupRecords[5]], enemySize[this.groupRecords[5]], enemyFlee[this.groupRecords[5]], enemyMoveType[this.groupRecords[5]], enemyPoints[this.groupRecords[5]], enemyPopup[this.groupRecords[5]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[5]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
            this.spriteNameBuffer[0] = npcImages[this.groupRecords[0]];
            this.sprites[index].setup(enemyKind[this.groupRecords[0]], enemySpeed[this.groupRecords[0]], enemySize[this.groupRecords[0]], enemyFlee[this.groupRecords[0]], enemyMoveType[this.groupRecords[0]], enemyPoints[this.groupRecords[0]], enemyPopup[this.groupRecords[0]], this.spriteNameBuffer, this.npcAnimations[this.groupRecords[0]], this.fishX[index], this.fishY[index]);
        }	
    }
    /**
     * True when the sprite at index no longer has the kind its group's record gives. Indexes past
     * the last group report false.
     */
    private boolean spriteTypeChanged(int index) {
        boolean changed;

        changed = false;		
        if (index < this.countLow) {
            if (this.sprites[index].kind != enemyKind[this.groupRecords[0]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow && index < this.countLow + this.countMid) {
            if (this.sprites[index].kind != enemyKind[this.groupRecords[1]]) {
                changed = true; 
            } else {
                changed = false;
            }	
        } else if (index >= this.countLow + this.countMid && index < this.countLow + this.countMid + this.countHigh) {
            if (this.sprites[index].kind != enemyKind[this.groupRecords[2]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow + this.countMid + this.countHigh && index < this.countLow + this.countMid + this.countHigh + this.countRare) {
            if (this.sprites[index].kind != enemyKind[this.groupRecords[3]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial) {
            if (this.sprites[index].kind != enemyKind[this.groupRecords[4]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
            if (this.sprites[index].kind != enemyKind[this.groupRecords[5]]) {
                changed = true; 
            } else {
                changed = false;
            }		
        }
        return changed;
    }
    /**
     * Draws the first fishCount fish with the animation action taken from their state.
     */
    public void paintSprites(Graphics graphics) {
        // Only the first fishCount sprites are positioned and drawn, so fishCount must
        // not exceed the sprite array length. Screen position is world position minus scroll.
        for (int index = 0; index < this.fishCount; index++) {
            this.sprites[index].screenX = this.fishX[index] - this.scrollX;
            this.sprites[index].screenY = this.fishY[index] - this.scrollY;
            this.sprites[index].animator.setAction(this.fishState[index]);
            this.sprites[index].paint(graphics);
        }
    }
    /**
     * Per tick, for each of the first fishCount fish: random turns, fleeing from the player,
     * movement, wrapping at the level edges, eating by or of the player, fish eating fish by
     * group, and ending one-shot animations.
     */
    public void updateSprites() {
        int xbound;
        int ybound;
        this.frameCounter++;

        // Random turning starts only after 30 frames and is suspended while time is
        // stopped. Sprites of size class 4 never turn this way.
        if (this.frameCounter > 30 && !timeStopped) {
            for (int index = 0; index < this.fishCount; index++) {
                // A turn holds for 30 to 119 ticks. Turning right sets state 1, or 2 from a left
                // state 0 or 4; turning left sets 0, or 3 from a right state 1 or 5. States 2 and
                // 3 play once and then settle.
                if (this.sprites[index].turnTimer == 0 && this.sprites[index].sizeClass != 4) {
                    this.sprites[index].direction = 0;
                    this.sprites[index].direction = Math.abs(this.random.nextInt() % StageTiles.dirX.length);
                    this.sprites[index].turnTimer = 30 + Math.abs(this.random.nextInt() % 90);
                    if (StageTiles.dirX[this.sprites[index].direction] > 0) {
                        if (this.fishState[index] == 0 || this.fishState[index] == 4) {
                            this.fishState[index] = 2;
                        } else {
                            this.fishState[index] = 1;
                        }
                    } else {
                        if (this.fishState[index] == 1 || this.fishState[index] == 5) {
                            this.fishState[index] = 3;
                        } else {
                            this.fishState[index] = 0;
                        }
                    }
                }
            }
        }
        for (int index = 0; index < this.fishCount; index++) {
            // Only fish no bigger than the player's form flee, only those whose fleeFlag is 1, and
            // only while their flee timer is idle.
            if (this.sprites[index].sizeClass <= this.playerForm) {				
                if (this.sprites[index].fleeTimer == 0 && this.sprites[index].fleeFlag == 1 && !timeStopped) {
                    if (collidesWithFish(index)) {
                        // A flee lasts 9 to 28 ticks.
                        this.sprites[index].fleeTimer = 9 + Math.abs(this.random.nextInt() % 20);

                        // turn around when facing the other way than the player
                        if (this.fishState[index] % 2 != playerAction % 2) {
                            // Indexes below 9 move up by 9 and others down by 9, which picks the
                            // entry on the other half of the direction table.
                            if (this.sprites[index].direction < 9) {
                                this.sprites[index].direction += 9;
                            } else {
                                this.sprites[index].direction -= 9;	
                            }
                        }
                        if (StageTiles.dirX[this.sprites[index].direction] > 0) {
                            if (this.fishState[index] != 0 && this.fishState[index] != 4) {
                                this.fishState[index] = 1;
                            } else if (this.sprites[index].sizeClass == 0) {
                                this.fishState[index] = 1;
                            } else {
                                this.fishState[index] = 2;
                            }
                        } else {
                            if (this.fishState[index] != 1 && this.fishState[index] != 5) {
                                this.fishState[index] = 0;
                            } else if (this.sprites[index].sizeClass == 0) {
                                this.fishState[index] = 0;
                            } else {
                                this.fishState[index] = 3;
                            }
                        }
                    }	
                }
            }
            // Stopped time freezes movement, but edge wrapping below still runs.
            if (!timeStopped) {
                if (this.sprites[index].fleeTimer != 0) {
                    // While fleeing, speed is the average of base speed and flee timer, scaled by
                    // the direction entry over 1000. Speed 6, timer 20 and an x entry of 1000 move
                    // 13 px.
                    this.fishX[index] += ((this.sprites[index].speed + this.sprites[index].fleeTimer) / 2) * StageTiles.dirX[this.sprites[index].direction] / 1000;
                    this.fishY[index] += ((this.sprites[index].speed + this.sprites[index].fleeTimer) / 2) * StageTiles.dirY[this.sprites[index].direction] / 1000;

                    if (this.sprites[index].fleeTimer > 0) {
                        this.sprites[index].fleeTimer--;
                    }
                } else {
                    // Size class 4 swims straight sideways by state, ignoring the direction
                    // tables.
                    if (this.sprites[index].sizeClass == 4) {
                        if (this.fishState[index] == 1 || this.fishState[index] == 5) {
                            this.fishX[index] += this.sprites[index].speed;
                        }
                        if (this.fishState[index] == 0 || this.fishState[index] == 4) {
                            this.fishX[index] -= this.sprites[index].speed;
                        }
                    } else {
                        // turnTimer / 20 adds up to 5 px early in a turn, so a fish slows as its
                        // turn runs down.
                        this.fishX[index] += (this.sprites[index].speed + this.sprites[index].turnTimer / 20) * StageTiles.dirX[this.sprites[index].direction] / 1000;
                        this.fishY[index] += (this.sprites[index].speed + this.sprites[index].turnTimer / 20) * StageTiles.dirY[this.sprites[index].direction] / 1000;
                    }
                    if (this.sprites[index].turnTimer > 0) {
                        this.sprites[index].turnTimer--;
                    }
                }
            }
            xbound = 0;
            ybound = 0;

            if (backgroundType == 0) {
                xbound = this.backgroundImages[0].getWidth();
                ybound = this.backgroundImages[0].getHeight();
            } else {
                xbound = this.backgroundImages[4].getWidth();
                ybound = this.backgroundImages[4].getHeight();
            }	
            // wrap around the level edges
            if (this.fishX[index] < -30) {
                // A fish leaving one edge reappears at the opposite one. Once the player has
                // grown, the sprite is set up again if its group now uses a different record, so
                // the fish mix follows the player's size.
                this.fishX[index] = xbound;
                if (this.sprites[index].sizeClass == 4) {
                    // Size class 4 also gets a new random height on each wrap.
                    this.fishY[index] = Math.abs(this.random.nextInt() % ybound);
                }
                if (playerForm != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            if (this.fishX[index] > xbound) {
                this.fishX[index] = -30;
                if (this.sprites[index].sizeClass == 4) {
                    this.fishY[index] = Math.abs(this.random.nextInt() % ybound);
                }
                if (playerForm != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            if (this.fishY[index] < -10) {
                this.fishY[index] = ybound;
                if (playerForm != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            if (this.fishY[index] > ybound) {
                this.fishY[index] = -10;
                if (playerForm != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            // The box is 60x40, 80x60 or 100x80 for playerForm 0, 1 or 2. Any other playerForm keeps
            // the previous values.
            if (playerForm == 0) {
                halfWidth = 60;
                halfHeight = 40;
            } else if (playerForm == 1) {
                halfWidth = 80;
                halfHeight = 60;
            } else if (playerForm == 2) {
                halfWidth = 100;
                halfHeight = 80;
            }
            // Only size classes below 7 interact with the player.
            if (this.sprites[index].sizeClass < 7) {
                if (playerCollidesFish(index)) {
                    // Eating needs playerForm at least equal to the fish's size class, and the
                    // player's current-frame hit box overlapping the fish bounds.
                    if (playerForm >= this.sprites[index].sizeClass && !flashing) {
                        if (playerHitBoxCollidesFish(index)) {
                            startBite();

                            // effects is indexed by sprite, so it needs at least fishCount
                            // entries.
                            this.effects[index].x = this.effects[index].startX = this.sprites[index].screenX;
                            this.effects[index].y = this.effects[index].startY = this.sprites[index].screenY;
                            this.effects[index].active = true;
                            this.effects[index].popupValue = this.sprites[index].popupValue;

                            // Points count toward both the stage and the running total.
                            collectedScore += this.sprites[index].points;
                            chosenSpeed += this.sprites[index].points;

                            // Reaching stageGoal clears collectedScore and moves to the
                            // stage-clear screen 24; mode 1 also clears its countdown.
                            if (collectedScore >= stageGoal) {
                                if (unlockFlags[4] == 0 && backgroundType == 0) {
                                    prevScreen = screenId;
                                    changeScreen(21, 7, false);	
                                }
                                if (backgroundType == 1) {
                                    collectedScore= 0;
                                    timeLeft = 0;
                                    timeLimit = 0;
                                    changeScreen(21, 24, false);
                                } else {				
                                    collectedScore = 0;
                                    changeScreen(21, 24, false);
                                }
                            }	
                            // The grow check runs after every score, so crossing a segment
                            // boundary starts the grow at once.
                            checkScoreGoal();

                            // The eaten fish comes back off screen at x -20 or 490 and a random y.
                            if (Math.abs(this.random.nextInt() % 100) < 50) {
                                this.fishX[index] = -20;
                            } else {
                                this.fishX[index] = 490;	
                            }
                            this.fishY[index] = Math.abs(this.random.nextInt() % 400);
                        }

                    } else if (playerForm < this.sprites[index].sizeClass && !recovering && !flashing) {
                        if (fishHitBoxCollidesPlayer(index)) {
                            if (this.fishState[index] != 4 && this.fishState[index] != 5) { 
                                if (this.fishState[index] == 0 || this.fishState[index] == 3) {
                                    this.fishState[index] = 4;
                                    this.sprites[index].animator.frame = 1;
                                } else {
                                    if (this.fishState[index] == 1 || this.fishState[index] == 2) {
                                        this.fishState[index] = 5;
                                        this.sprites[index].animator.frame = 1;
                                    }
                                }
                                // A hit costs one energy, pauses for drawTransition and starts
                                // recovery. The player is put back at x 120 of the view and y 160,
                                // and the loss is saved at once.
                                energy--;

                                stunned = false;
                                paused = true;

                                slowing = false;
                                leftPressed = false;
                                rightPressed = false;

                                downPressed = false;
                                upPressed = false;

                                recovering = true;
                                playerX = 120 + scrollX;
                                playerY = 160;

                                saveSettings(); 
                            }

                        }	
                    }
                }
            }
            // bigger fish eat smaller ones from the lower groups
            if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
                // Each group can eat any fish in the groups below it, but only when strictly
                // larger by size class.
                for (int index2 = 0; index2 < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial; index2++) {
                    if (fishCollidesWithFish(index, index2)) {
                        if (this.sprites[index].sizeClass > this.sprites[index2].sizeClass) {
                            respawnFish(index, index2);
                        }
                    }
                }
            } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial) {
                for (int index2 = 0; index2 < this.countLow + this.countMid + this.countHigh + this.countRare; index2++) {
                    if (fishCollidesWithFish(index, index2)) {
                        if (this.sprites[index].sizeClass > this.sprites[index2].sizeClass) { 
                            respawnFish(index, index2);
                        }
                    }
                }
            } else if (index >= this.countLow + this.countMid + this.countHigh && index < this.countLow + this.countMid + this.countHigh + this.countRare) {
                for (int index2 = 0; index2 < this.countLow + this.countMid + this.countHigh; index2++) {
                    if (fishCollidesWithFish(index, index2)) {
                        if (this.sprites[index].sizeClass > this.sprites[index2].sizeClass) { 
                            respawnFish(index, index2);
                        }
                    }
                }				
            } else if (index >= this.countLow + this.countMid && index < this.countLow + this.countMid + this.countHigh) {
                for (int index2 = 0; index2 < this.countLow + this.countMid; index2++) {
                    if (fishCollidesWithFish(index, index2)) {
                        if (this.sprites[index].sizeClass > this.sprites[index2].sizeClass) { 
                            respawnFish(index, index2);
                        }
                    }
                }				
            } else if (index >= this.countLow && index < this.countLow + this.countMid) {
                for (int index2 = 0; index2 < this.countLow; index2++) {
                    if (fishCollidesWithFish(index, index2)) {
                        if (this.sprites[index].sizeClass > this.sprites[index2].sizeClass) { 
                            respawnFish(index, index2);
                        }
                    }
                }
            }
            if (index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
                try {
                    // A finished bite or turn goes back to plain swimming: 2 and 5 to 1, 3 and 4
                    // to 0. Exceptions from missing animation data are ignored.
                    if (this.sprites[index].animator.frame >= this.sprites[index].animator.animation.frames.length - 1) {
                        this.sprites[index].animator.frame = 0;
                        if (this.fishState[index] == 2 || this.fishState[index] == 5) {
                            this.fishState[index] = 1;
                        }
                        if (this.fishState[index] == 3 || this.fishState[index] == 4) {
                            this.fishState[index] = 0;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }	
    }
    /**
     * Opens the pak again and reads stage.dat into columns. stage.das supplies three '/'-separated
     * strings per stage: group record ids, group shares and item pair ids.
     */
    public void loadStageData() {
        int count;

        pakPath = "/oe_360.pak";
        resourcePak = new PakFile(GameCanvas.pakPath, true);			
        GameCanvas.stageTable = this.resourcePak.readFile("/stage.dat");

        // the first two bytes hold the record count
        count = ((stageTable[0] << 8) | (stageTable[1] & 255));
        // A count of 30 is stored as bytes 0 and 30.
        GameCanvas.stageKinds = new int[count];
        GameCanvas.goalScores = new int[count];
        GameCanvas.bonusScores = new int[count];
        GameCanvas.extraScores = new int[count];
        GameCanvas.fishLimits = new int[count];
        GameCanvas.stageHeights = new int[count];
        GameCanvas.spawnIntervals = new int[count];
        GameCanvas.stageTimes = new int[count];
        GameCanvas.fishGroups = new String[count];
        GameCanvas.groupShares = new String[count];
        GameCanvas.itemPairs = new String[count];

        splitFields("/stage.das", GameCanvas.fishGroups, GameCanvas.groupShares, GameCanvas.itemPairs, null, null);

        for (int index = 0; index < count; index++) {
            // Column order in stage.dat is fixed: 0 kind, 1 goal score, 2 bonus score, 3 extra
            // score, 4 fish limit, 5 height, 6 spawn interval, 7 time.
            GameCanvas.stageKinds[index] = readStageField(index, 0);
            GameCanvas.goalScores[index] = readStageField(index, 1);
            GameCanvas.bonusScores[index] = readStageField(index, 2);
            GameCanvas.extraScores[index] = readStageField(index, 3);
            GameCanvas.fishLimits[index] = readStageField(index, 4);
            GameCanvas.stageHeights[index] = readStageField(index, 5);
            GameCanvas.spawnIntervals[index] = readStageField(index, 6);
            GameCanvas.stageTimes[index] = readStageField(index, 7);				
        }

        // Six groups per stage and room for the item pair ids, of which initEnemies fills four.
        this.groupRecords = new int[6];
        GameCanvas.itemPairTypes = new int[5];
    }
   private int tickCount;
   private int levelCounter;
   private String[] textPages;
   private String[] infoLines;
   private String[] messageLines;
   private Image backgroundImage;
   private static int optionCount;
   private int nextMode;
   /**
    * Ten item slots. Update, draw and spawn only use slots 0 to 8.
    */
   private Sprite[] enemies;
   private boolean[] enemyActive;
   /**
    * While set, spawnEnemy skips spawning; each tick outside a spawn block clears it.
    */
   private boolean spawnBlocked;
   private static String[] groupData;
   private static String[] percentData;
   private static String[] itemPairData;

   /**
    * Prepares stage record stage: the countdown, the goal, the group sizes and a popup pool sized
    * to the fish total.
    */
   public void loadStage(int stage) {
      // The time column counts in units of 3600 ticks: 2 gives 7200 ticks, about 9.6 minutes at 80
      // ms.
      this.timeLimit = this.timeLeft = stageTimes[stage] * 3600;
      // The goal is the sum of the three segments, so 100, 50 and 50 give 200.
      stageGoal = goalScores[stage] + bonusScores[stage] + extraScores[stage];
      this.fishCount = fishLimits[stage];

      // The group and share strings of this stage are split at '/' with a width limit of 200.
      groupData = wrapText(fishGroups[stage], 200, '/');
      percentData = wrapText(groupShares[stage], 200, '/');

      // The length of groupRecords decides how many leading group fields are read.
      for (int i = 0; i < this.groupRecords.length; ++i) {
         // Each of the six group fields must parse as an integer, and Integer.parseInt throws
         // otherwise.
         this.groupRecords[i] = Integer.parseInt(groupData[i]);
      }

      // Only the first six percent fields are used here, and fishCount is replaced by the
      // rounded-down total, so the effect pool below is sized from that total, not the raw limit.
      this.computeGroupCounts(0);
      // A total of zero falls back to twelve effects; drawPopups makes the same choice, so the
      // two must stay in step.
      if (this.fishCount == 0) {
         this.effects = new Effect[12];
      } else {
         this.effects = new Effect[this.fishCount];
      }

      for (int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = new Effect();
      }

   }

   /**
    * Each count is fishCount * percent / 100, rounded down, reading percentData[stage*6] to
    * [stage*6+5]. With 10 and 25/25/25/25/0/0, each share is 2 and fishCount becomes 8.
    */
   private void computeGroupCounts(int stage) {
      this.countLow = this.fishCount * Integer.parseInt(percentData[stage * 6 + 0]) / 100;
      this.countMid = this.fishCount * Integer.parseInt(percentData[stage * 6 + 1]) / 100;
      this.countHigh = this.fishCount * Integer.parseInt(percentData[stage * 6 + 2]) / 100;
      this.countRare = this.fishCount * Integer.parseInt(percentData[stage * 6 + 3]) / 100;
      this.countSpecial = this.fishCount * Integer.parseInt(percentData[stage * 6 + 4]) / 100;
      this.countExtra = this.fishCount * Integer.parseInt(percentData[stage * 6 + 5]) / 100;
      this.fishCount = this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra;
   }

   /**
    * Builds ten enemy slots; the first four item pair fields pick one type for each pair of slots
    * 0-1, 2-3, 4-5 and 6-7.
    */
   public void initEnemies(int stage) {
      // Each of the ten slots is a fresh Sprite set up below from the stage's item pairs.
      this.enemies = new Sprite[10];

      int i;
      for (i = 0; i < 10; ++i) {
         this.enemies[i] = new Sprite();
      }

      this.enemyX = new int[10];
      this.enemyY = new int[10];
      this.enemyActive = new boolean[10];
      itemPairData = wrapText(itemPairs[stage], 200, '/');

      // The first four item pair fields must parse as NPC record ids.
      for (i = 0; i < 4; ++i) {
         itemPairTypes[i] = Integer.parseInt(itemPairData[i]);
      }

      for (i = 0; i < 9; ++i) {
         // Slots start at (-40, -39), outside the view, until respawnItem places them.
         this.enemyX[i] = -40;
         this.enemyY[i] = -39;
      }

      // each enemy type fills two adjacent slots
      for (i = 0; i < 8; i += 2) {
         // Both slots of a pair share one record and start at the even slot's position.
         this.spriteNameBuffer[0] = npcImages[itemPairTypes[i / 2]];
         this.enemies[i].setup(enemyKind[itemPairTypes[i / 2]], enemySpeed[itemPairTypes[i / 2]], enemySize[itemPairTypes[i / 2]],
               enemyFlee[itemPairTypes[i / 2]], enemyMoveType[itemPairTypes[i / 2]], enemyPoints[itemPairTypes[i / 2]],
               enemyPopup[itemPairTypes[i / 2]], this.spriteNameBuffer, npcAnimations[itemPairTypes[i / 2]], this.enemyX[i], this.enemyY[i]);
         this.enemies[i + 1].setup(enemyKind[itemPairTypes[i / 2]], enemySpeed[itemPairTypes[i / 2]], enemySize[itemPairTypes[i / 2]],
               enemyFlee[itemPairTypes[i / 2]], enemyMoveType[itemPairTypes[i / 2]], enemyPoints[itemPairTypes[i / 2]],
               enemyPopup[itemPairTypes[i / 2]], this.spriteNameBuffer, npcAnimations[itemPairTypes[i / 2]], this.enemyX[i], this.enemyY[i]);
      }

   }

   /**
    * Draws active slots 0 to 8. Once a hit item of kind 19 to 23 finishes its animation, it is
    * respawned here rather than in updateEnemies.
    */
   public void drawEnemies(Graphics g) {
      for (int i = 0; i < 9; ++i) {
         if (this.enemyActive[i]) {
            try {
               // Drawing errors from missing animation data are ignored, so one broken item does
               // not stop the frame.
               this.enemies[i].paint(g);
            } catch (Exception e) {
            }

            if ((this.enemies[i].kind == 19 || this.enemies[i].kind == 20 || this.enemies[i].kind == 22 ||
                 this.enemies[i].kind == 23 || this.enemies[i].kind == 21) &&
                 this.enemies[i].hit && this.enemies[i].animator.frame >= this.enemies[i].animator.animation.frames.length - 1) {
               this.respawnItem(i);
            }
         }
      }

   }

   /**
    * On ticks whose frame is a multiple of the stage's spawn interval, each call tries one random
    * slot from 0 to 7. frame changes only every 60 ticks, so this repeats on every tick of a
    * matching block, and frame 0 always matches.
    */
   public void spawnEnemy() {
      if (this.frame % spawnIntervals[this.depthIndex] == 0) {
         if (!this.spawnBlocked) {
            // Math.abs of nextInt() % 9 gives 0 to 8; slot 8 is then refused, as is any slot whose
            // kind is 0.
            int slot = Math.abs(this.random.nextInt() % 9);
            if (!this.enemyActive[slot] && slot != 8 && this.enemies[slot].kind != 0) {
               // With playerForm 0 at depth 1, types 17 and 18 never spawn.
               if (this.playerForm == 0 && this.depthIndex == 1) {
                  if (this.enemies[slot].kind != 17 && this.enemies[slot].kind != 18) {
                     this.enemyActive[slot] = true;
                     ++this.activeCount;
                  }
               } else {
                  this.enemyActive[slot] = true;
                  ++this.activeCount;
               }
            }
         }
      } else {
         this.activeCount = 0;
         this.spawnBlocked = false;
      }
   }

   /**
    * Screen positions are refreshed for every slot, active or not, so collision tests use current
    * values. Movement stops while time is stopped or the slot is hit.
    */
   public void updateEnemies() {
      int i;
      for (i = 0; i < 9; ++i) {
         this.enemies[i].screenX = this.enemyX[i] - this.scrollX;
         this.enemies[i].screenY = this.enemyY[i] - this.scrollY;
         if (this.enemyActive[i] && !this.enemies[i].hit) {
            if (!timeStopped) {
               // Move type 0 stays put. Types 1 and 2 move right in even slots and left in odd
               // slots, type 3 rises and type 4 sinks. Leaving the band from -40 to 400 respawns
               // the slot.
               switch (enemyMoveType[this.enemies[i].kind]) {
                  case 0:
                     this.enemyX[i] += 0;
                     this.enemyY[i] += 0;
                     break;
                  case 1:
                  case 2:
                     if (i % 2 == 0) {
                        this.enemies[i].animator.setAction(1);
                        this.enemyX[i] += this.enemies[i].speed;
                        if (this.enemyX[i] > 400) {
                           this.enemyActive[i] = false;
                           this.respawnItem(i);
                        }
                     } else {
                        this.enemies[i].animator.setAction(0);
                        this.enemyX[i] -= this.enemies[i].speed;
                        if (this.enemyX[i] < -40) {
                           this.enemyActive[i] = false;
                           this.respawnItem(i);
                        }
                     }
                     break;
                  case 3:
                     this.enemyY[i] -= this.enemies[i].speed;
                     if (this.enemyY[i] < -40) {
                        this.enemyActive[i] = false;
                        this.respawnItem(i);
                     }
                     break;
                  case 4:
                     this.enemyY[i] += this.enemies[i].speed;
                     if (this.enemyY[i] > 400) {
                        this.enemyActive[i] = false;
                        this.respawnItem(i);
                     }
               }
            }
         }
      }

      for (i = 0; i < 9; ++i) {
         // Touching an active, unhit item acts by its kind, and every such touch also starts a
         // bite.
         if (this.playerCollidesItem(i) && !this.enemies[i].hit && this.enemyActive[i]) {
            switch (this.enemies[i].kind) {
               case 14:
               case 25:
                  // While recovering, these are ignored; otherwise the stun lasts 50 ticks.
                  if (!this.recovering) {
                     this.stunned = true;
                     this.stunTimer = 50;
                     this.enemyActive[i] = false;
                     this.respawnItem(i);
                  }
                  break;
               // Kind 15 scores like a fish, with a popup, and respawns at once.
               case 15:
                  this.effects[i].startX = this.effects[i].x = this.enemies[i].screenX;
                  this.effects[i].startY = this.effects[i].y = this.enemies[i].screenY;
                  this.effects[i].active = true;
                  this.effects[i].popupValue = this.enemies[i].popupValue;
                  this.collectedScore += this.enemies[i].points;
                  chosenSpeed += this.enemies[i].points;
                  this.respawnItem(i);
                  break;
               // Kinds 17 and 18 raise the ink overlay.
               case 17:
               case 18:
                  inkActive = true;
                  this.respawnItem(i);
                  break;
               // Kinds 19, 20 and 24 react only while their animation is in action 0. They switch
               // to action 1 and show a popup, but add no points here.
               case 19:
               case 20:
               case 24:
                  if (this.enemies[i].animator.action == 0) {
                     this.enemies[i].animator.setAction(1);
                     this.enemies[i].hit = true;
                     this.effects[i].startX = this.effects[i].x = this.enemies[i].screenX;
                     this.effects[i].startY = this.effects[i].y = this.enemies[i].screenY;
                     this.effects[i].active = true;
                     this.effects[i].popupValue = this.enemies[i].popupValue;
                  }
                  break;
               // Kind 21 starts a 100-tick boost.
               case 21:
                  this.boostActive = true;
                  this.boostTimer = 100;
                  this.enemies[i].animator.setAction(1);
                  this.enemies[i].hit = true;
                  break;
               // Harmful kinds cost one energy outside recovery and pause for drawTransition. At 0
               // energy, flashing hides the player; otherwise the player respawns at the view's
               // centre with recovery on and the held flags cleared.
               case 22:
               case 23:
                  if (!this.recovering) {
                     this.enemies[i].animator.setAction(1);
                     this.enemies[i].hit = true;
                     --energy;
                     this.paused = true;
                     saveSettings();
                     if (energy <= 0) {
                        this.stunned = false;
                        this.flashing = true;
                     } else {
                        this.recovering = true;
                        this.playerX = 120 + this.scrollX;
                        this.playerY = 160;
                        this.stunned = false;
                        this.slowing = false;
                        rightPressed = false;
                        leftPressed = false;
                        downPressed = false;
                        upPressed = false;
                     }
                  }
            }

            this.startBite();
         }
      }

      // The ink is cleared on the 61st update after it started.
      if (inkActive) {
         ++inkTimer;
         if (inkTimer > 60) {
            inkActive = false;
            inkTimer = 0;
         }
      }

   }

   /**
    * Phase 1 brings the two sprites toward each other by 6 px per tick until introPos reaches 70,
    * then swims both right until introPos reaches 320. Phase 2 swims both left 14 px per tick
    * until introPos2 is -80 or less. Phase 3 swims right until introPos reaches 300 and then opens
    * the menu.
    */
   private void updateIntroAnimation() {
      switch (this.introPhase) {
         case 1:
            if (this.introPos >= 70) {
               try {
                  animSprites[0].setAction(1);
                  animSprites[2].setAction(5);
                  this.introPos2 += 10;
                  this.introPos += 12;
                  if (this.introPos >= 320) {
                     this.introPos2 = 295;
                     this.introPos = 400;
                     this.introPhase = 2;
                  }
               } catch (Exception e) {
               }
            } else {
               try {
                  animSprites[0].setAction(0);
                  animSprites[2].setAction(1);
                  this.introPos2 -= 6;
                  this.introPos += 6;
               } catch (Exception e) {
               }
            }
            break;
         case 2:
            // From 295, introPos2 needs 27 steps of 14 to pass -80.
            if (this.introPos2 > -80) {
               try {
                  animSprites[1].setAction(4);
                  animSprites[2].setAction(0);
                  this.introPos2 -= 14;
                  this.introPos -= 14;
               } catch (Exception e) {
               }
            } else {
               this.introPos2 = -20;
               this.introPos = -140;
               this.introPhase = 3;
            }
            break;
         case 3:
            try {
               animSprites[3].setAction(1);
               animSprites[1].setAction(1);
               this.introPos2 += 14;
               this.introPos += 14;
               // From -140, introPos needs 32 steps of 14 to reach 300.
               if (this.introPos >= 300) {
                  this.changeScreen(16, 1, false);
               }
            } catch (Exception e) {
            }
      }

   }

   /**
    * Draws active popups with the 12x17 digit strip; each Effect keeps its own position and
    * motion.
    */
   public void drawPopups(Graphics g) {
      int i;
      if (this.fishCount == 0) {
         for (i = 0; i < 12; ++i) {
            if (this.effects[i].active) {
               this.effects[i].draw(g, hudImages[11]);
            }
         }
      } else {
         for (i = 0; i < this.fishCount; ++i) {
            if (this.effects[i].active) {
               this.effects[i].draw(g, hudImages[11]);
            }
         }
      }

   }

   /**
    * With goal 100 and bonus 50, nextMode is set once at 150 or more. With playerForm 0 the finish
    * pose starts for scores 100..149; with playerForm 1 it starts only at 150 or more.
    */
   private void checkScoreGoal() {
      if (this.collectedScore >= goalScores[this.depthIndex] + bonusScores[this.depthIndex] && this.nextMode == 0) {
         this.nextMode = 1;
      }

      if (this.collectedScore >= goalScores[this.depthIndex] && this.collectedScore < goalScores[this.depthIndex] + bonusScores[this.depthIndex] && this.playerForm == 0) {
         if (this.playerAction % 2 == 0) {
            this.playerAction = 10;
            this.player.setAction(10);
         } else {
            this.playerAction = 11;
            this.player.setAction(11);
         }

         this.growing = true;
      }

      if (this.collectedScore >= goalScores[this.depthIndex] + bonusScores[this.depthIndex] && this.playerForm == 1) {
         if (this.playerAction % 2 == 0) {
            this.playerAction = 10;
            this.player.setAction(10);
         } else {
            this.playerAction = 11;
            this.player.setAction(11);
         }

         this.growing = true;
      }

   }

   // Reads a 1- or 2-byte field of a fixed-size record; records start after a 2-byte header.
   public static int readStageField(int index, int field) {
      int fieldOffset = 0;
      int recordSize = 0;

      for (int k = 0; k < stageFieldSizes.length; ++k) {
         recordSize += stageFieldSizes[k];
      }

      for (int k = 0; k < field; ++k) {
         fieldOffset += stageFieldSizes[k];
      }

      // Stage record 3, field 2 is at 3 * 11 + 3 + 2 = 38.
      int pos = index * recordSize + fieldOffset + 2;
      // Reads outside the table return 0 rather than throwing.
      if (pos >= 0 && pos + stageFieldSizes[field] <= stageTable.length) {
         // Two-byte fields are big-endian with a signed high byte; one-byte fields are signed, so
         // a stored 200 reads back as -56.
         return stageFieldSizes[field] == 2 ? (stageTable[pos] << 8 | stageTable[pos + 1] & 255) : stageTable[pos];
      } else {
         return 0;
      }
   }

   // Reads a 1- or 2-byte field of a fixed-size record; records start after a 2-byte header.
   public static int readNpcField(int index, int field) {
      int fieldOffset = 0;
      int recordSize = 0;

      for (int k = 0; k < npcFieldSizes.length; ++k) {
         recordSize += npcFieldSizes[k];
      }

      for (int k = 0; k < field; ++k) {
         fieldOffset += npcFieldSizes[k];
      }

      // NPC record 2, field 4 is at 2 * 8 + 5 + 2 = 23.
      int pos = index * recordSize + fieldOffset + 2;
      if (pos >= 0 && pos + npcFieldSizes[field] <= npcTable.length) {
         return npcFieldSizes[field] == 2 ? (npcTable[pos] << 8 | npcTable[pos + 1] & 255) : npcTable[pos];
      } else {
         return 0;
      }
   }

   /**
    * Lifting a touch during play sets slowing, just as releasing a direction key does.
    */
   public void pointerReleased(int x, int y) {
      switch (this.screenId) {
         case 21:
            this.slowing = true;
            return;
         default:
            return;
      }
   }

   /**
    * Turns touches into the key codes keyPressed handles, so touch and keys share one path. The
    * bottom corners act as the softkeys on every screen.
    */
   public void pointerPressed(int touchX, int touchY) {
      if (touchY > 320 - arrowImage.getHeight()) {
         if (touchX < arrowImage.getWidth()) {
            this.keyPressed(6);
            return;
         }
         if (touchX > 240 - arrowImage.getWidth()) {
            // A right-softkey touch also resets the page index after keyPressed has handled it.
            this.keyPressed(7);
            this.pageIndex = 0;
            return;
         }
      }

      switch (this.screenId) {
         case 1: {
            // The strip from x 106 to 134 sends up and down codes from two small areas; they
            // overlap the row test below.
            if (touchX > 106 && touchX < 134) {
               if (touchY > 152 && touchY < 176) {
                  this.keyPressed(1);
               } else if (touchY > 295) {
                  this.keyPressed(2);
               }
            }

            // Main-menu touches act at once on the touched row, menuOffset + row with 22 px rows
            // from y 193, without moving the pointer.
            int selected = -1;
            if (touchX > 78 && touchX < 163) {
               for (int row = 0; row < 4; ++row) {
                  if (touchY > 193 + row * 22 && touchY < 193 + (row + 1) * 22) {
                     selected = this.menuOffset + row;
                  }
               }
            }

            switch (selected) {
               case 0:
                  if (confirmPending) {
                     confirmPending = false;
                     saveSettingsEntry2();
                     this.changeScreen(1, 2, false);
                  } else if (unlockFlags[4] == 1) {
                     this.changeScreen(1, 2, false);
                  } else {
                     prevScreen = this.screenId;
                     this.changeScreen(1, 7, false);
                  }
                  break;
               case 1:
                  actionPending = false;
                  chosenSpeed = lastTotal;
                  // Continue needs a saved depth and a saved mode other than 2; otherwise
                  // screen 18 is shown.
                  if (savedDepth != 0 && savedMode != 2) {
                     if (confirmPending) {
                        confirmPending = false;
                        saveSettingsEntry2();
                        chosenSpeed = lastTotal;
                        backgroundType = savedMode;
                        this.depthIndex = savedDepth;
                        this.changeScreen(1, 4, true);
                     } else if (unlockFlags[4] == 1) {
                        if (energy <= 0) {
                           prevScreen = this.screenId;
                           this.changeScreen(1, 8, false);
                        } else {
                           chosenSpeed = lastTotal;
                           backgroundType = savedMode;
                           this.depthIndex = savedDepth;
                           switch (backgroundType) {
                              // Type 0 stores a combined number: 32 gives lap 2 and depth 2.
                              case 0:
                                 this.lap = this.depthIndex / 15;
                                 this.depthIndex %= 15;
                                 break;
                              case 1:
                                 // Type 1 above 25 drops 10 and sets lap 1: 30 gives 20.
                                 if (this.depthIndex > 25) {
                                    this.lap = 1;
                                    this.depthIndex -= 10;
                                 } else {
                                    this.depthIndex = this.depthIndex;
                                 }
                                 break;
                              case 2:
                                 this.depthIndex = this.depthIndex;
                           }

                           this.changeScreen(1, 4, true);
                        }
                     } else {
                        prevScreen = this.screenId;
                        this.changeScreen(1, 7, false);
                     }
                  } else {
                     this.changeScreen(1, 18, false);
                  }
                  break;
               case 2:
                  this.changeScreen(1, 13, false);
                  break;
               case 3:
                  this.musicOn = !this.musicOn;
                  if (this.musicOn) {
                     this.menuOrder[3] = 4;
                     this.audio.play(false);
                  } else {
                     this.menuOrder[3] = 5;
                     this.audio.stop();
                  }
                  break;
               case 4:
                  prevScreen = 1;
                  this.changeScreen(1, 14, false);
                  break;
               case 5:
                  this.changeScreen(1, 15, false);
                  break;
               case 6:
                  if (this.audio != null) {
                     this.audio.stop();
                     this.audio.close();
                  }

                  saveSettings();
                  if (SaveData.exitPrompt) {
                     this.changeScreen(1, 28, false);
                  } else {
                     XMIDlet.quit();
                  }
            }
            break;
         }
         // The three rows are 100 px bands centred on y 80, 160 and 240. Where bands overlap, the
         // lower row wins because later rows overwrite. A touch only selects; the left softkey
         // confirms.
         case 2:
            for (int row = 1; row < 4; ++row) {
               if (touchX > 70 && touchX < 170 && touchY > 80 * row - 50 && touchY < 80 * row + 50) {
                  backgroundType = row - 1;
               }
            }
            break;
         // A touch only moves the highlight; the left softkey presses the button.
         case 11:
            if (touchX > 72 && touchX < 123 && touchY > 60 && touchY < 110) {
               cursorButton = 0;
            } else if (touchX > 130 && touchX < 180 && touchY > 110 && touchY < 160) {
               cursorButton = 1;
            } else if (touchX > 72 && touchX < 123 && touchY > 162 && touchY < 212) {
               cursorButton = 2;
            } else if (touchX > 130 && touchX < 180 && touchY > 210 && touchY < 260) {
               cursorButton = 3;
            }
            break;
         case 13:
            // The tab arrows send keys 3 and 4, which step rankTable.
            if (touchY > 231 && touchY < 258) {
               if (touchX > 46 && touchX < 76) {
                  this.keyPressed(3);
               } else if (touchX > 166 && touchX < 194) {
                  this.keyPressed(4);
               }
            }
            break;
         // Any touch resumes from the hidden-app screen.
         case 17:
            this.keyPressed(3);
            break;
         case 19: {
            // Hit areas match the windows drawShopSelector draws for rows 1 to 3.
            int width = leftMenuImage.getWidth();
            int rowHeight = leftMenuImage.getHeight() >> 2;

            for (int row = 1; row < 4; ++row) {
               if (touchX > 240 - width >> 1 && touchX < (240 - width >> 1) + width && touchY > 80 + row * rowHeight * 2 && touchY < 80 + row * rowHeight * 2 + rowHeight) {
                  highlightIndex = row;
               }
            }
            break;
         }
         // Touching the player's bounds dashes. Elsewhere above y 286, the touch steers toward
         // itself along the larger of dx and dy. Below y 286, the two item buttons are used.
         case 21: {
            // The player's box is its bounds offset from the screen position of its anchor.
            int playerScreenX = this.playerX - this.scrollX + this.player.bounds.x;
            int playerScreenY = this.playerY - this.scrollY + this.player.bounds.y;
            short boxWidth = this.player.bounds.width;
            short boxHeight = this.player.bounds.height;
            int dx = Math.abs(this.playerX - this.scrollX - touchX);
            int dy = Math.abs(this.playerY - this.scrollY - touchY);
            if (this.dialogOpen) {
               // While the dialog is open, only its button area acts, and it sends the * key.
               if (touchX > 78 && touchY > 256 && touchX < 160 && touchY < 276) {
                  this.keyPressed(KEY_STAR);
               }
            } else if (touchX > playerScreenX && touchX < playerScreenX + boxWidth && touchY > playerScreenY && touchY < playerScreenY + boxHeight) {
               this.keyPressed(KEY_NUM5);
            } else if (touchY < 286) {
               if (dx > dy) {
                  if (touchX < this.playerX - this.scrollX) {
                     this.keyPressed(3);
                  } else if (touchX > this.playerX - this.scrollX) {
                     this.keyPressed(4);
                  }
               } else if (touchY < this.playerY - this.scrollY) {
                  this.keyPressed(1);
               } else if (touchY > this.playerY - this.scrollY) {
                  this.keyPressed(2);
               }
            } else if (touchY > 286) {
               if (touchX > 82 && touchX < 118) {
                  this.keyPressed(KEY_NUM1);
               } else if (touchX > 120 && touchX < 158) {
                  this.keyPressed(KEY_NUM3);
               }
            }
            break;
         }
         default:
            break;
      }

   }
    private int loadProgress;
    private int introOffset;
    private static boolean musicDefault;

    /**
     * Codes 1 to 7 mean up, down, left, right, fire, left softkey and right softkey; these are the
     * codes pointerPressed sends. The digit keys 2, 8, 4, 6 and 5 share the direction and fire
     * cases.
     */
    public void keyPressed(int keyCode) {
        // Negative key codes fold onto their positive value, so -6 and 6 take the same branch
        // everywhere below.
        int key = Math.abs(keyCode);
        switch (screenId) {
            case 1: // Main menu
                switch (key) {
                    case 1: case KEY_NUM2:
                        moveCursorUp();
                        break;
                    case 2: case KEY_NUM8:
                        moveCursorDown();
                        break;
                    case 5: case 6: case KEY_NUM5:
                        switch (cursorRow + menuOffset) {
                            case 0:
                                // The very first New Game clears confirmPending, saves it and goes
                                // straight to mode select. Later presses need the full unlock, or
                                // else go to unlock page 7 first.
                                if (confirmPending) {
                                    confirmPending = false;
                                    saveSettingsEntry2();
                                    changeScreen(1, 2, false);
                                } else if (unlockFlags[4] == 1) {
                                    changeScreen(1, 2, false);
                                } else {
                                    prevScreen = screenId;
                                    changeScreen(1, 7, false);
                                }
                                break;
                            case 1:
                                actionPending = false;
                                chosenSpeed = lastTotal;
                                // A saved game exists only when savedDepth is nonzero and
                                // savedMode is not 2; otherwise screen 18 is shown.
                                if (savedDepth != 0 && savedMode != 2) {
                                    // Without the full unlock, Continue goes to page 7; with no
                                    // energy left, it goes to the refill shop.
                                    if (unlockFlags[4] == 1) {
                                        if (energy > 0) {
                                            backgroundType = savedMode;
                                            depthIndex = savedDepth;
                                            switch (backgroundType) {
                                                // Type 0 splits the saved depth into steps of 15,
                                                // for example 37 gives lap 2 and depthIndex 7;
                                                // type 1 above 25 takes off 10, so 30 gives
                                                // lap 1 and depthIndex 20.
                                                case 0: lap = depthIndex / 15; depthIndex %= 15; break;
                                                case 1: if (depthIndex > 25) { lap = 1; depthIndex -= 10; } break;
                                                default: break;
                                            }
                                            changeScreen(1, 4, true);
                                            break;
                                        }
                                        prevScreen = screenId;
                                        changeScreen(1, 8, false);
                                    } else {
                                        prevScreen = screenId;
                                        changeScreen(1, 7, false);
                                    }
                                } else {
                                    changeScreen(1, 18, false);
                                }
                                break;
                            case 2:
                                changeScreen(1, 13, false);
                                break;
                            case 3: // Music toggle
                                // menuOrder[3] is rewritten so the label on row 3 shows the new
                                // music state.
                                musicOn = !musicOn;
                                if (musicOn) { menuOrder[3] = 4; audio.play(false); }
                                else { menuOrder[3] = 5; audio.stop(); }
                                break;
                            case 4:
                                // The about page returns to the menu because prevScreen is set to
                                // 1 here.
                                prevScreen = 1;
                                changeScreen(1, 14, false);
                                break;
                            case 5:
                                changeScreen(1, 15, false);
                                break;
                            case 6: { // Exit game
                                if (audio != null) { audio.stop(); audio.close(); }
                                saveSettings();
                                if (SaveData.exitPrompt) changeScreen(1, 28, false);
                                else XMIDlet.quit();
                                break;
                            }
                            default: break;
                        }
                        break;
                    default: break;
                }
                break;

            case 2: // Mode select
                if (buttonActive[0] || buttonActive[1] || buttonActive[2]) break; // Ignore during animation
                switch (key) {
                    case 1: case KEY_NUM2:
                        // Up and Down cycle through the three modes: 0, 2, 1, 0 going up.
                        backgroundType--;
                        if (backgroundType < 0) backgroundType = 2;
                        break;
                    case 2: case KEY_NUM8:
                        backgroundType++;
                        if (backgroundType > 2) backgroundType = 0;
                        break;
                    case 5: case 6: case KEY_NUM5:
                        // Energy is topped up to at least 3 whenever a mode starts.
                        if (energy < 3) energy = 3;
                        if (!buttonActive[0] && !buttonActive[1] && !buttonActive[2]) {
                            switch (backgroundType) {
                                case 0:
                                    depthIndex = 1;
                                    buttonActive[0] = true;
                                    // All three modes start introPos at 60; introY is 80, 160 or
                                    // 240 for modes 0, 1 and 2.
                                    introPos = 60;
                                    introY = 80;
                                    modeButtons[0].frame = 0;
                                    break;
                                case 1:
                                    // Mode 1 starts at depth 16; when it is not yet unlocked, the
                                    // player goes to unlock page 5 first.
                                    if (unlockFlags[2] == 1) {
                                        resetProgress();
                                        depthIndex = 16;
                                        buttonActive[1] = true;
                                        introPos = 60;
                                        introY = 160;
                                        modeButtons[1].frame = 0;
                                    } else {
                                        resetProgress();
                                        depthIndex = 16;
                                        changeScreen(2, 5, false);
                                    }
                                    break;
                                case 2:
                                    resetTimer();
                                    // Mode 2 starts at depth 26, so stage.dat must hold at least
                                    // 27 records.
                                    depthIndex = 26;
                                    if (unlockFlags[3] == 1) {
                                        buttonActive[2] = true;
                                        introPos = 60;
                                        introY = 240;
                                        modeButtons[2].frame = 0;
                                    } else {
                                        changeScreen(2, 6, false);
                                    }
                                    break;
                                default: break;
                            }
                        }
                        break;
                    case 7: // Return
                        changeScreen(2, 1, false);
                        break;
                    default: break;
                }
                break;

            case 5: // Unlock second mode
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        // SaveData.requestUnlock decides the outcome. On success the unlock is
                        // kept, play goes through the loading screen and the change is saved.
                        if (SaveData.requestUnlock(0)) {
                            unlockFlags[2] = 1;
                            changeScreen(5, 4, false);
                            saveSettings();
                        } else {
                            changeScreen(5, 2, false);
                        }
                        break;
                    case 7: // Return
                        changeScreen(5, 2, false);
                        break;
                    default: break;
                }
                break;

            case 6: // Unlock third mode
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        if (SaveData.requestUnlock(0)) {
                            unlockFlags[3] = 1;
                            // Mode 2 starts its wave going up, as mode select does.
                            ascending = true;
                            changeScreen(6, 4, true);
                            saveSettings();
                        } else {
                            changeScreen(6, 2, false);
                        }
                        break;
                    case 7: // Return
                        changeScreen(6, 2, false);
                        break;
                    default: break;
                }
                break;

            case 7: // Full game unlock
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        if (SaveData.requestUnlock(0)) {
                            pageIndex = 0;
                            // Each successful request counts one round. The full unlock, with 5
                            // energy and 5 of each item, comes only on the second; after the
                            // first, the page stays open on its first page.
                            roundCount++;
                            saveSettingsEntry2();
                            if (roundCount >= 2) {
                                unlockFlags[4] = 1;
                                energy += 5;
                                unlockFlags[0] += 5;
                                unlockFlags[1] += 5;
                                saveSettings();
                                if (prevScreen == 1) {
                                    changeScreen(7, 1, false);
                                } else if (prevScreen == 21) {
                                    // From play, a direct assignment returns to screen 21 with its
                                    // images intact.
                                    screenId = 21;
                                }
                            }
                        } else {
                            changeScreen(7, 1, false);
                        }
                        break;
                    case 7: // Return
                        changeScreen(7, 1, false);
                        break;
                    default: break;
                }
                break;

            case 8: // Buy energy refill
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        // 3000 points buy a refill to 3 energy. Both the running total and
                        // lastTotal pay, so a later Continue keeps the deduction.
                        if (chosenSpeed >= 3000) {
                            chosenSpeed -= 3000;
                            lastTotal -= 3000;
                            energy = 3;
                            recovering = true;
                            stunned = false;
                            if (prevScreen == 1) {
                                changeScreen(8, 1, false);
                            } else {
                                screenId = 21;
                            }
                            saveSettings();
                        } else {
                            // Without enough points the page switches to the not-enough text, and
                            // flashing is set, which hides the player and halts update on return.
                            actionPending = true;
                            stunned = false;
                            flashing = true;
                        }
                        break;
                    case 7: // Return
                        // Leaving without buying returns to the menu if the shop was opened from
                        // there. From play, a total above the mode's lowest rank, in slot 2, 5 or
                        // 8, goes to name entry with the music dropped; otherwise play resumes
                        // paused so drawTransition can restart.
                        if (prevScreen == 1) {
                            changeScreen(8, 1, false);
                        } else {
                            switch (backgroundType) {
                                case 0:
                                    if (chosenSpeed > rankScores[2]) {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            if (audio != null) { audio.stop(); audio = null; }
                                            screenId = 3;
                                        }
                                    } else {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            changeScreen(8, 21, false);
                                            paused = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (chosenSpeed > rankScores[5]) {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            if (audio != null) { audio.stop(); audio = null; }
                                            screenId = 3;
                                        }
                                    } else {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            changeScreen(8, 21, false);
                                            paused = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (score > rankScores[8]) {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            if (audio != null) { audio.stop(); audio = null; }
                                            screenId = 3;
                                        }
                                    } else {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            changeScreen(8, 21, false);
                                            paused = true;
                                        }
                                    }
                                    break;
                                default: break;
                            }
                        }
                        break;
                    default: break;
                }
                break;

            case 9: // Buy item of slot 1
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        // 5000 points buy 10 transform items and return straight to play.
                        if (chosenSpeed >= 5000) {
                            chosenSpeed -= 5000;
                            unlockFlags[1] += 10;
                            saveSettings();
                            screenId = 21;
                            pageIndex = 0;
                        } else {
                            actionPending = true;
                            pageIndex = 0;
                        }
                        break;
                    case 7: // Return
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 10: // Buy item of slot 0
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        // 5000 points buy 10 time-stop items.
                        if (chosenSpeed >= 5000) {
                            chosenSpeed -= 5000;
                            unlockFlags[0] += 10;
                            saveSettings();
                            screenId = 21;
                            pageIndex = 0;
                        } else {
                            actionPending = true;
                            pageIndex = 0;
                        }
                        break;
                    case 7: // Return
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 11: // In-game menu
                switch (key) {
                    case 1: case KEY_NUM2:
                        // The cursor wraps within the four buttons.
                        cursorButton--;
                        if (cursorButton < 0) cursorButton = 3;
                        break;
                    case 2: case KEY_NUM8:
                        cursorButton++;
                        if (cursorButton > 3) cursorButton = 0;
                        break;
                    case 5: case 6: case KEY_NUM5:
                        switch (cursorButton) {
                            case 0: buttonAnimating[0] = true; break;
                            case 1: prevScreen = 11;
                                    buttonAnimating[1] = true;
                                    break;
                            case 2: // Music toggle
                                buttonAnimating[2] = true;
                                // The toggle takes effect at once; the press animation only plays
                                // afterwards.
                                musicOn = !musicOn;
                                if (musicOn) { audio.play(false); }
                                else { audio.stop(); }
                                break;
                            case 3: buttonAnimating[3] = true; break;
                            default: break;
                        }
                        break;
                    case 7: // Return
                        // The in-game menu returns to play by direct assignment, without
                        // changeScreen.
                        mapImage = null;
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 12: // Sound prompt
                switch (key) {
                    case 6: // Music on
                        // Either answer continues to the intro, screen 16.
                        musicOn = true;
                        menuOrder[3] = 4;
                        audio.play(false);
                        changeScreen(12, 16, false);
                        break;
                    case 7: // Music off
                        musicOn = false;
                        menuOrder[3] = 5;
                        audio.stop();
                        changeScreen(12, 16, false);
                        break;
                    default: break;
                }
                break;

            case 13: // Ranking table
                switch (key) {
                    case 3:
                        rankTable--;
                        // The table index wraps within 0..2.
                        if (rankTable < 0) rankTable = 2;
                        break;
                    case 4:
                        rankTable++;
                        if (rankTable > 2) rankTable = 0;
                        break;
                    case 7: // Return
                        changeScreen(13, 1, false);
                        break;
                    default: break;
                }
                break;

            case 14:
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 7: // Return
                        // Goes back to wherever the about page was opened from: the menu, or the
                        // in-game menu via prevScreen 11.
                        changeScreen(14, prevScreen, false);
                        break;
                    default: break;
                }
                break;

            case 15:
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 7: // Return
                        // releaseScreenImages has no case for 14 or 15, so the old-screen id
                        // passed here frees nothing.
                        changeScreen(14, 1, false);
                        break;
                    default: break;
                }
                break;

            case 16:
                switch (key) {
                    case 7:
                        // Key 7 skips the rest of the intro.
                        changeScreen(16, 1, false);
                        break;
                    default: break;
                }
                break;

            case 17: // Resume after interruption
                // Any key except 11 resumes, putting back the music setting held in musicDefault
                // and the screen held in startScreen.
                if (key != 11) {
                    if (audio == null) audio = new MidiPlayer("/bg.mid", "audio/midi", true);
                    musicOn = musicDefault;
                    if (musicOn) audio.play(false);
                    screenId = startScreen;
                }
                break;

            case 18:
                if (key == 7) {
                    changeScreen(18, 1, false);
                }
                break;

            case 19: // Shop selector
                switch (key) {
                    case 1: case KEY_NUM2:
                        highlightIndex--;
                        if (highlightIndex < 1) highlightIndex = 3;
                        break;
                    case 2: case KEY_NUM8:
                        highlightIndex++;
                        if (highlightIndex > 3) highlightIndex = 1;
                        break;
                    case 5: case 6: case KEY_NUM5:
                        // Row 1 opens the transform shop (9), row 2 the time-stop shop (10) and
                        // row 3 the energy shop (27).
                        switch (highlightIndex) {
                            case 0: changeScreen(21, 26, false); break;
                            case 1: changeScreen(21, 9, false); break;
                            case 2: changeScreen(21, 10, false); break;
                            case 3: changeScreen(21, 27, false); break;
                            default: break;
                        }
                        break;
                    case 7: // Return
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 21: // Gameplay
                // Keys are ignored while the player is entering.
                if (!entering) {
                    // timedIntroOpen swallows exactly one key press, then clears itself.
                    if (timedIntroOpen) {
                        // The key that closes the rules page has no other effect.
                        timedIntroOpen = false;
                        break;
                    }
                    // Dialog is open, only '*' closes it
                    if (dialogOpen) {
                        // Closing the dialog also frees its image; loadBackgroundImages loads it
                        // again only on the first stage.
                        if (key == KEY_STAR) {
                            dialogOpen = false;
                            dialogImage = null;
                        }
                        break;
                    }

                    // Directions are mirrored while stunned is set
                    switch (key) {
                        // Every direction press resets speed to 1 and clears slowing, so update's
                        // ramp restarts: 4, 7, 10.
                        case 1: case KEY_NUM2:
                            if (stunned) { speed = 1; slowing = false; downPressed = true; leftPressed = false; rightPressed = false; upPressed = false; }
                            else { speed = 1; upPressed = true; leftPressed = false; rightPressed = false; downPressed = false; slowing = false; }
                            break;
                        case 2: case KEY_NUM8:
                            if (stunned) { speed = 1; upPressed = true; leftPressed = false; rightPressed = false; downPressed = false; slowing = false; }
                            else { speed = 1; slowing = false; downPressed = true; leftPressed = false; rightPressed = false; upPressed = false; }
                            break;
                        case 3: case KEY_NUM4:
                            // attacking goes with the held flag, not the key: rightPressed pairs
                            // with playerAction 0 and leftPressed with playerAction 1, whichever key
                            // set them.
                            if (stunned) { slowing = false; rightPressed = true; leftPressed = false; downPressed = false; upPressed = false; speed = 1;
                                if (playerAction == 0) attacking = true; }
                            else { slowing = false; leftPressed = true; rightPressed = false; downPressed = false; upPressed = false; speed = 1;
                                if (playerAction == 1) attacking = true; }
                            break;
                        case 4: case KEY_NUM6:
                            if (stunned) { slowing = false; leftPressed = true; rightPressed = false; downPressed = false; upPressed = false; speed = 1;
                                if (playerAction == 1) attacking = true; }
                            else { slowing = false; rightPressed = true; leftPressed = false; downPressed = false; upPressed = false; speed = 1;
                                if (playerAction == 0) attacking = true; }
                            break;
                        case 5: case KEY_NUM5:
                            // Fire sets dashing and resets dashPower to 20.
                            dashPower = 20;
                            // The dash runs on its own; update decays dashPower and then clears
                            // dashing.
                            dashing = true;
                            break;
                        case 6:
                            // The left softkey opens the shop selector with the offer texts reset.
                            actionPending = false;
                            changeScreen(21, 19, false);
                            break;
                        case 7:
                            changeScreen(21, 11, false);
                            break;
                        case KEY_NUM1:
                            actionPending = false;
                            // Item 0 is used only when neither timeStopped nor growing is set; with
                            // none left, its shop opens instead.
                            if (!timeStopped && !growing) {
                                // A time-stop item lasts 100 ticks; with none left, the time-stop
                                // shop opens instead.
                                if (unlockFlags[0] > 0) {
                                    timeStopped = true;
                                    timeStopTimer = 100;
                                    unlockFlags[0]--;
                                    break;
                                }
                                changeScreen(21, 10, false);
                            }
                            break;
                        case KEY_NUM3:
                            actionPending = false;
                            if (!transforming && !growing) {
                                if (unlockFlags[1] > 0) {
                                    // playerForm is kept in nextForm before being forced to 5 while
                                    // the boost runs.
                                    nextForm = playerForm;
                                    // The transform runs for 150 ticks with its own animation;
                                    // with no items left, the transform shop opens.
                                    unlockFlags[1]--;
                                    transformTimer = 150;
                                    transforming = true;
                                    player = new MenuItem(transformImages, playerAnimNames[3], null);
                                    playerForm = 5;
                                    break;
                                }
                                changeScreen(21, 9, false);
                            }
                            break;
                        default: break;
                    }
                }
                break;

            case 25:
                if (key == 6) {
                    // Finishing a mode resets savedDepth so Continue starts over: 0 for mode 0,
                    // which makes Continue show screen 18, and 16 for mode 1. A total above the
                    // lowest rank then goes to name entry.
                    switch (backgroundType) {
                        case 0:
                            savedDepth = 0;
                            if (chosenSpeed > rankScores[2]) {
                                if (audio != null) { audio.stop(); audio = null; }
                                screenId = 3;
                                break;
                            }
                            changeScreen(25, 1, false);
                            break;
                        case 1:
                            savedDepth = 16;
                            if (chosenSpeed > rankScores[5]) {
                                if (audio != null) { audio.stop(); audio = null; }
                                screenId = 3;
                                break;
                            }
                            changeScreen(25, 1, false);
                            break;
                        case 2:
                            if (score > rankScores[8]) {
                                if (audio != null) { audio.stop(); audio = null; }
                                screenId = 3;
                                break;
                            }
                            changeScreen(25, 1, false);
                            break;
                        default: break;
                    }
                }
                break;

            case 26: // Item pack
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        // The item pack adds 8 of each item and 3 energy when the request
                        // succeeds; either way the key returns to play.
                        if (SaveData.requestUnlock(0)) {
                            unlockFlags[0] += 8;
                            unlockFlags[1] += 8;
                            energy += 3;
                            screenId = 21;
                            saveSettings();
                            break;
                        }
                        screenId = 21;
                        break;
                    case 7: // Return
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 27: // Buy energy
                switch (key) {
                    case 3:
                        if (pageIndex > 0) pageIndex--;
                        break;
                    case 4:
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
                        // 3000 points buy 5 energy.
                        if (chosenSpeed >= 3000) {
                            chosenSpeed -= 3000;
                            energy += 5;
                            screenId = 21;
                            saveSettings();
                        } else {
                            actionPending = true;
                        }
                        break;
                    case 7: // Return
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 28: // Exit prompt
                if (key == 6) {
                    XMIDlet.instance.openLink(SaveData.exitLink);
                    XMIDlet.quit();
                    break;
                }
                if (key == 7) {
                    XMIDlet.quit();
                }
                break;

            default: break;
        }
    }

    /**
     * Release handling does not depend on screenId. A released direction sets slowing only when its
     * own held flag is still set, with the same stunned swap as keyPressed; the held flags stay
     * set until the next press.
     */
    public void keyReleased(int keyCode) {
        // Codes 6 and 7 clear the fire and special flags.
        switch (Math.abs(keyCode)) {
            case 1: case KEY_NUM2:
                if (stunned) { if (downPressed) slowing = true; }
                else { if (upPressed) slowing = true; }
                break;

            case 2: case KEY_NUM8:
                if (stunned) { if (upPressed) slowing = true; }
                else { if (downPressed) slowing = true; }
                break;

            case 3: case KEY_NUM4:
                if (stunned) { if (rightPressed) slowing = true; }
                else { if (leftPressed) slowing = true; }
                break;

            case 4: case KEY_NUM6:
                if (stunned) { if (leftPressed) slowing = true; }
                else { if (rightPressed) slowing = true; }
                break;

            case 6:
                firePressed = false;
                break;

            case 7:
                specialPressed = false;
                break;

            default:
                break;
        }
    }
    static String[] wrappedLines2;
    static String wrappedText;
    
    
    // Splits a '|'-separated resource text into up to five parallel columns.
    private void splitFields(String dataKey, String[] val0, String[] val1, String[] val2, String[] val3, String[] val4) {
        String data;
        if (GameCanvas.resourcePak.indexOf(dataKey) == -1) {
            data = GameCanvas.resourcePak.getText(dataKey);
        }
        else {
            data = GameCanvas.resourcePak.getText(dataKey);
        }
        // fieldCount is the number of leading non-null columns, so passing val0 to val2 gives 3.
        int fieldCount;
        if (val1 == null && val2 == null && val3 == null && val4 == null) {
            fieldCount = 1;
        }
        else if (val2 == null && val3 == null && val4 == null) {
            fieldCount = 2;
        }
        else if (val3 == null && val4 == null) {
            fieldCount = 3;
        }
        else if (val4 == null) {
            fieldCount = 4;
        }
        else {
            fieldCount = 5;
        }
        int line = 0;
        int start = 0;
        int extra = 0;
        // Fields are dealt out in rotation. With three columns, 'a|b|c|d|e|f|' puts a and d in
        // val0, b and e in val1, and c and f in val2. Text after the last '|' is ignored.
        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) == '|') {
                switch (line) {
                    case 0: {
                        val0[extra] = new String(data.substring(start, i));
                        break;
                    }
                    case 1: {
                        val1[extra] = new String(data.substring(start, i));
                        break;
                    }
                    case 2: {
                        val2[extra] = new String(data.substring(start, i));
                        break;
                    }
                    case 3: {
                        val3[extra] = new String(data.substring(start, i));
                        break;
                    }
                    case 4: {
                        val4[extra] = new String(data.substring(start, i));
                        break;
                    }
                }
                if (++line >= fieldCount) {
                    line = 0;
                    // extra is the record index; every column array must hold at least as many
                    // records as the text supplies.
                    ++extra;
                }
                start = i + 1;
            }
        }
    }
    
    /**
     * Record layout: int energy, five single bytes of unlockFlags, then ints savedMode, savedDepth
     * and lastTotal, 21 bytes in all. loadSettings reads the same order, so both must change
     * together.
     */
    public static void saveSettings() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameCanvas.energy);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[0]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[1]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[2]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[3]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[4]);
            dataOutputStream.writeInt(GameCanvas.savedMode);
            dataOutputStream.writeInt(GameCanvas.savedDepth);
            dataOutputStream.writeInt(GameCanvas.lastTotal);
            final RecordStore openRecordStore = RecordStore.openRecordStore("FishSMS", true);
            // Settings always occupy record id 1, which is replaced in place once it exists.
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            else {
                openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the layout written by saveSettings. Any read error is swallowed and keeps whatever was
     * read up to that point. lastTotal is not touched when no record exists, so it stays 0 on a
     * fresh start.
     */
    public static void loadSettings() {
        byte[] record = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("FishSMS", true);
            // With no record stored these defaults are kept and the store is closed; nothing is
            // written to the store here.
            if (openRecordStore.getNumRecords() <= 0) {
                // The defaults give 3 energy, 3 of each item, both extra modes unlocked and the
                // full unlock set.
                GameCanvas.energy = 3;
                GameCanvas.unlockFlags[1] = (GameCanvas.unlockFlags[0] = 3);
                GameCanvas.unlockFlags[2] = 1;
                GameCanvas.unlockFlags[3] = 1;
                GameCanvas.unlockFlags[4] = 1;
                GameCanvas.savedMode = 0;
                GameCanvas.savedDepth = 0;
                openRecordStore.closeRecordStore();
                return;
            }
            record = openRecordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            GameCanvas.energy = dataInputStream.readInt();
            GameCanvas.unlockFlags[0] = dataInputStream.readByte();
            GameCanvas.unlockFlags[1] = dataInputStream.readByte();
            GameCanvas.unlockFlags[2] = dataInputStream.readByte();
            GameCanvas.unlockFlags[3] = dataInputStream.readByte();
            GameCanvas.unlockFlags[4] = dataInputStream.readByte();
            GameCanvas.savedMode = dataInputStream.readInt();
            GameCanvas.savedDepth = dataInputStream.readInt();
            GameCanvas.lastTotal = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
            openRecordStore.closeRecordStore();
            record = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws both item counts with 10x10 glyphs from digitsImage: time-stop items from x 85 and
     * transform items from x 125. Counts of 0 to 9 use one digit, 10 to 99 two and 100 and above
     * three.
     */
    private void drawItemCounts(final Graphics graphics) {
        graphics.setClip(0, 0, 320, 320);
        if (GameCanvas.unlockFlags[0] > 99) {
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[0] / 100 * 10, 0, 10, 10, 0, 85, 308, 0);
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[0] % 100 / 10 * 10, 0, 10, 10, 0, 95, 308, 0);
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[0] % 100 % 10 * 10, 0, 10, 10, 0, 105, 308, 0);
        }
        else if (GameCanvas.unlockFlags[0] > 9 && GameCanvas.unlockFlags[0] <= 99) {
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[0] / 10 * 10, 0, 10, 10, 0, 85, 308, 0);
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[0] % 10 * 10, 0, 10, 10, 0, 95, 308, 0);
        }
        else {
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[0] % 10 * 10, 0, 10, 10, 0, 85, 308, 0);
        }
        if (GameCanvas.unlockFlags[1] > 99) {
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[1] / 100 * 10, 0, 10, 10, 0, 125, 308, 0);
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[1] % 100 / 10 * 10, 0, 10, 10, 0, 135, 308, 0);
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[1] % 100 % 10 * 10, 0, 10, 10, 0, 145, 308, 0);
        }
        else if (GameCanvas.unlockFlags[1] > 9 && GameCanvas.unlockFlags[1] <= 99) {
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[1] / 10 * 10, 0, 10, 10, 0, 125, 308, 0);
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[1] % 10 * 10, 0, 10, 10, 0, 135, 308, 0);
        }
        else {
            graphics.drawRegion(this.digitsImage, GameCanvas.unlockFlags[1] % 10 * 10, 0, 10, 10, 0, 125, 308, 0);
        }
    }
    
    /**
     * Empties MenuItem's shared cache slots 0 to length - 2 and sets its size and index back to 0.
     */
    private void clearAnimationCache() {
        for (int i = 0; i < MenuItem.cachedNames.length - 1; ++i) {
            MenuItem.cachedImages[i] = null;
            MenuItem.cachedNames[i] = null;
            MenuItem.cachedFrames[i] = null;
            MenuItem.cachedAnimations[i] = null;
        }
        MenuItem.cacheSize = 0;
        MenuItem.cacheIndex = 0;
    }
    /**
     * With no record yet, seeds each table with three default scores and a placeholder name and
     * saves them at once. Otherwise it reads nine ints and then nine UTF names, in the order
     * saveRanking writes them.
     */
    private void loadRanking() {
        byte[] record = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("fishRank", true);
            if (openRecordStore.getNumRecords() <= 0) {
                // The defaults keep each table best-first: 30000, 10000 and 3000 for tables 0 and
                // 1, and 60, 40 and 20 for the mode 2 table.
                GameCanvas.rankScores[0] = 30000;
                GameCanvas.rankScores[1] = 10000;
                GameCanvas.rankScores[2] = 3000;
                GameCanvas.rankScores[3] = 30000;
                GameCanvas.rankScores[4] = 10000;
                GameCanvas.rankScores[5] = 3000;
                GameCanvas.rankScores[6] = 60;
                GameCanvas.rankScores[7] = 40;
                GameCanvas.rankScores[8] = 20;
                for (int i = 0; i < GameCanvas.rankNames.length; ++i) {
                    GameCanvas.rankNames[i] = "Vô danh";
                }
                this.saveRanking();
                for (int j = 0; j < GameCanvas.rankScores.length; ++j) {
                    System.out.println(new StringBuffer().append("RANK_SCORE[").append(j).append("]").append(GameCanvas.rankScores[j]).toString());
                }
                openRecordStore.closeRecordStore();
                return;
            }
            record = openRecordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            GameCanvas.rankScores[0] = dataInputStream.readInt();
            GameCanvas.rankScores[1] = dataInputStream.readInt();
            GameCanvas.rankScores[2] = dataInputStream.readInt();
            GameCanvas.rankScores[3] = dataInputStream.readInt();
            GameCanvas.rankScores[4] = dataInputStream.readInt();
            GameCanvas.rankScores[5] = dataInputStream.readInt();
            GameCanvas.rankScores[6] = dataInputStream.readInt();
            GameCanvas.rankScores[7] = dataInputStream.readInt();
            GameCanvas.rankScores[8] = dataInputStream.readInt();
            GameCanvas.rankNames[0] = dataInputStream.readUTF();
            GameCanvas.rankNames[1] = dataInputStream.readUTF();
            GameCanvas.rankNames[2] = dataInputStream.readUTF();
            GameCanvas.rankNames[3] = dataInputStream.readUTF();
            GameCanvas.rankNames[4] = dataInputStream.readUTF();
            GameCanvas.rankNames[5] = dataInputStream.readUTF();
            GameCanvas.rankNames[6] = dataInputStream.readUTF();
            GameCanvas.rankNames[7] = dataInputStream.readUTF();
            GameCanvas.rankNames[8] = dataInputStream.readUTF();
            dataInputStream.close();
            record = null;
            openRecordStore.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes nine scores and then nine names. loadRanking reads the same order, so the two must
     * change together.
     */
    private void saveRanking() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameCanvas.rankScores[0]);
            dataOutputStream.writeInt(GameCanvas.rankScores[1]);
            dataOutputStream.writeInt(GameCanvas.rankScores[2]);
            dataOutputStream.writeInt(GameCanvas.rankScores[3]);
            dataOutputStream.writeInt(GameCanvas.rankScores[4]);
            dataOutputStream.writeInt(GameCanvas.rankScores[5]);
            dataOutputStream.writeInt(GameCanvas.rankScores[6]);
            dataOutputStream.writeInt(GameCanvas.rankScores[7]);
            dataOutputStream.writeInt(GameCanvas.rankScores[8]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[0]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[1]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[2]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[3]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[4]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[5]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[6]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[7]);
            dataOutputStream.writeUTF(GameCanvas.rankNames[8]);
            final RecordStore openRecordStore = RecordStore.openRecordStore("fishRank", true);
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            else {
                openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Splits text into lines no wider than maxWidth in smallFont, and also breaks at every
     * separator. A separator is appended, so the final piece is always emitted. With maxWidth 200
     * and '/', '12/5/7' gives 12, 5 and 7. The result is also kept in wrappedLines2 and
     * wrappedText.
     */
    public static String[] wrapText(final String text, final int maxWidth, final char separator) {
        final Vector vector = new Vector();
        int lineCount = 0;
        int lineStart = 0;
        int lineWidth = 0;
        final String padded = new StringBuffer().append(text).append(separator).toString();
        for (int i = 0; i < padded.length(); ++i) {
            lineWidth += GameCanvas.smallFont.charWidth(padded.charAt(i));
            // A line ends when its measured width reaches maxWidth or at a separator. On a width
            // break the character at i is not part of the finished line; it starts the next one,
            // and its width is counted there.
            if (lineWidth >= maxWidth || padded.charAt(i) == separator) {
                vector.addElement(new String(padded.substring(lineStart, i)));
                lineStart = i;
                if (padded.charAt(i) == separator) {
                    ++lineStart;
                }
                ++lineCount;
                // After a width break, the carried character's width starts the new line; after a
                // separator, the new line starts at 0.
                lineWidth = lineStart == i ? GameCanvas.smallFont.charWidth(padded.charAt(i)) : 0;
            }
        }
        final String[] lines = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            lines[j] = (String)vector.elementAt(j);
        }
        vector.removeAllElements();
        GameCanvas.wrappedLines2 = lines;
        GameCanvas.wrappedText = padded;
        return lines;
    }
    
    /**
     * Switches to the bite facing the same way: 0 or 3 go to 4, and 1 or 2 go to 5, from frame 0.
     * A bite already running is left alone.
     */
    public void startBite() {
        if (this.playerAction == 4 || this.playerAction == 5) {
            return;
        }
        if (this.playerAction == 0 || this.playerAction == 3) {
            this.player.frame = 0;
            this.player.setAction(4);
            this.playerAction = 4;
            return;
        }
        if (this.playerAction == 1 || this.playerAction == 2) {
            this.player.frame = 0;
            this.player.setAction(5);
            this.playerAction = 5;
        }
    }
    
    /**
     * Tests the fish bounds against a box of 2 * halfWidth by 2 * halfHeight centred on the
     * player's screen anchor: 120x80 for form 0.
     */
    boolean collidesWithFish(final int index) {
        return rectsOverlap(this.playerX - this.scrollX - this.halfWidth, this.playerY - this.scrollY - this.halfHeight, 2 * this.halfWidth, 2 * this.halfHeight, this.sprites[index].screenX + this.sprites[index].animator.bounds.x, this.sprites[index].screenY + this.sprites[index].animator.bounds.y, this.sprites[index].animator.bounds.width, this.sprites[index].animator.bounds.height);
    }
    
    /**
     * index eats slot. The eater starts its bite at frame 0, and the eaten fish respawns at x -70
     * or 550 only on a call where the eater's frame is 1, so after the bite has advanced one
     * frame.
     */
    public void respawnFish(final int index, final int slot) {
        // Fish use the same state transitions as the player's in startBite.
        if (this.fishState[index] == 0 || this.fishState[index] == 3) {
            this.sprites[index].animator.frame = 0;
            this.sprites[index].animator.setAction(4);
            this.fishState[index] = 4;
        }
        else if (this.fishState[index] == 1 || this.fishState[index] == 2) {
            this.sprites[index].animator.frame = 0;
            this.sprites[index].animator.setAction(5);
            this.fishState[index] = 5;
        }
        if (this.sprites[index].animator.frame == 1) {
            if (Math.abs(this.random.nextInt() % 100) < 50) {
                this.fishX[slot] = -70;
            }
            else {
                this.fishX[slot] = 550;
            }
            this.fishY[slot] = Math.abs(this.random.nextInt() % 400);
        }
    }
    
    /**
     * Parks the slot off screen by kind. Kinds 0, 16 to 21 and 24 go below the level at y 410; 14,
     * 15 and 25 go off the left or right edge by slot parity; 22 and 23 go above at y -30. Any
     * other kind keeps its position. The slot then stays inactive until spawnEnemy picks it.
     */
    public void respawnItem(final int index) {
        switch (this.enemies[index].kind) {
            case 0:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 24: {
                this.enemyX[index] = 20 + Math.abs(this.random.nextInt() % 480);
                this.enemyY[index] = 410;
                break;
            }
            case 14:
            case 15:
            case 25: {
                if (index % 2 == 0) {
                    this.enemyX[index] = -30;
                    this.enemyY[index] = Math.abs(this.random.nextInt() % 400);
                    break;
                }
                this.enemyX[index] = 510;
                this.enemyY[index] = Math.abs(this.random.nextInt() % 400);
                break;
            }
            case 22:
            case 23: {
                this.enemyX[index] = 20 + Math.abs(this.random.nextInt() % 480);
                this.enemyY[index] = -30;
                break;
            }
        }
        this.enemies[index].active = false;
        this.enemies[index].animator.setAction(0);
        this.enemies[index].animator.frame = 0;
        this.enemyActive[index] = false;
    }
    
    /**
     * Uses the eater's current-frame hit box against the other fish's bounds. Missing frame data
     * counts as no contact.
     */
    boolean fishCollidesWithFish(final int index, final int otherIndex) {
        try {
            return rectsOverlap(this.sprites[index].screenX + this.sprites[index].animator.currentFrame.hitBox.x, this.sprites[index].screenY + this.sprites[index].animator.currentFrame.hitBox.y, this.sprites[index].animator.currentFrame.hitBox.width, this.sprites[index].animator.currentFrame.hitBox.height, this.sprites[otherIndex].screenX + this.sprites[otherIndex].animator.bounds.x, this.sprites[otherIndex].screenY + this.sprites[otherIndex].animator.bounds.y, this.sprites[otherIndex].animator.bounds.width, this.sprites[otherIndex].animator.bounds.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * The wide check: the player's bounds against the fish's bounds, before the finer hit-box
     * tests.
     */
    boolean playerCollidesFish(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.bounds.x, this.playerY - this.scrollY + this.player.bounds.y, this.player.bounds.width, this.player.bounds.height, this.sprites[index].screenX + this.sprites[index].animator.bounds.x, this.sprites[index].screenY + this.sprites[index].animator.bounds.y, this.sprites[index].animator.bounds.width, this.sprites[index].animator.bounds.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * The player's current-frame hit box against the fish bounds, used for eating.
     */
    boolean playerHitBoxCollidesFish(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.currentFrame.hitBox.x, this.playerY - this.scrollY + this.player.currentFrame.hitBox.y, this.player.currentFrame.hitBox.width, this.player.currentFrame.hitBox.height, this.sprites[index].screenX + this.sprites[index].animator.bounds.x, this.sprites[index].screenY + this.sprites[index].animator.bounds.y, this.sprites[index].animator.bounds.width, this.sprites[index].animator.bounds.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Compares the player's bodyBox with the fish's current-frame hitBox, the reverse of
     * playerHitBoxCollidesFish.
     */
    boolean fishHitBoxCollidesPlayer(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.bounds.x, this.playerY - this.scrollY + this.player.bounds.y, this.player.bounds.width, this.player.bounds.height, this.sprites[index].screenX + this.sprites[index].animator.currentFrame.hitBox.x, this.sprites[index].screenY + this.sprites[index].animator.currentFrame.hitBox.y, this.sprites[index].animator.currentFrame.hitBox.width, this.sprites[index].animator.currentFrame.hitBox.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Player bounds against item bounds, both in screen coordinates.
     */
    boolean playerCollidesItem(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.bounds.x, this.playerY - this.scrollY + this.player.bounds.y, this.player.bounds.width, this.player.bounds.height, this.enemies[index].screenX + this.enemies[index].animator.bounds.x, this.enemies[index].screenY + this.enemies[index].animator.bounds.y, this.enemies[index].animator.bounds.width, this.enemies[index].animator.bounds.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Touching edges count as an overlap: boxes at x 0 with width 10 and at x 10 with width 5
     * overlap.
     */
    public static final boolean rectsOverlap(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return x2 <= x1 + width1 && y2 <= y1 + height1 && x2 + width2 >= x1 && y2 + height2 >= y1;
    }
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Insert the entered name into the matching ranking table and shift lower entries down.
            switch (backgroundType) {
                // The score goes into the row it beats. With table 0 at 30000, 10000 and 3000,
                // 5000 replaces row 2, 20000 takes row 1 and pushes the old row 1 down, and 40000
                // takes row 0. A score equal to a row goes into the slot below it.
                case 0:
                    if (chosenSpeed > rankScores[2] && chosenSpeed <= rankScores[1]) {
                        rankNames[2] = nameField.getString();
                        // An empty entry is stored as the default player name.
                        if (rankNames[2].compareTo("") == 0) {
                            rankNames[2] = "Người chơi";
                        }
                        rankScores[2] = chosenSpeed;
                        break;
                    }
                    if (chosenSpeed > rankScores[1] && chosenSpeed <= rankScores[0]) {
                        rankNames[2] = rankNames[1];
                        rankNames[1] = nameField.getString();
                        if (rankNames[1].compareTo("") == 0) {
                            rankNames[1] = "Người chơi";
                        }
                        rankScores[2] = rankScores[1];
                        rankScores[1] = chosenSpeed;
                        break;
                    }
                    rankNames[2] = rankNames[1];
                    rankNames[1] = rankNames[0];
                    rankNames[0] = nameField.getString();
                    if (rankNames[0].compareTo("") == 0) {
                        rankNames[0] = "Người chơi";
                    }
                    rankScores[2] = rankScores[1];
                    rankScores[1] = rankScores[0];
                    rankScores[0] = chosenSpeed;
                    break;
                case 1:
                    if (chosenSpeed > rankScores[5] && chosenSpeed <= rankScores[4]) {
                        rankNames[5] = nameField.getString();
                        if (rankNames[5].compareTo("") == 0) {
                            rankNames[5] = "Người chơi";
                        }
                        rankScores[5] = chosenSpeed;
                        break;
                    }
                    if (chosenSpeed > rankScores[4] && chosenSpeed <= rankScores[3]) {
                        rankNames[5] = rankNames[4];
                        rankNames[4] = nameField.getString();
                        if (rankNames[4].compareTo("") == 0) {
                            rankNames[4] = "Người chơi";
                        }
                        rankScores[5] = rankScores[4];
                        rankScores[4] = chosenSpeed;
                        break;
                    }
                    rankNames[5] = rankNames[4];
                    rankNames[4] = rankNames[3];
                    rankNames[3] = nameField.getString();
                    if (rankNames[3].compareTo("") == 0) {
                        rankNames[3] = "Người chơi";
                    }
                    rankScores[5] = rankScores[4];
                    rankScores[4] = rankScores[3];
                    rankScores[3] = chosenSpeed;
                    break;
                case 2:
                    // The third table ranks the survival counter score; the first two rank chosenSpeed.
                    if (score > rankScores[8] && score <= rankScores[7]) {
                        rankNames[8] = nameField.getString();
                        if (rankNames[8].compareTo("") == 0) {
                            rankNames[8] = "Người chơi";
                        }
                        rankScores[8] = score;
                        break;
                    }
                    if (score > rankScores[7] && score <= rankScores[6]) {
                        rankNames[8] = rankNames[7];
                        rankNames[7] = nameField.getString();
                        if (rankNames[7].compareTo("") == 0) {
                            rankNames[7] = "Người chơi";
                        }
                        rankScores[8] = rankScores[7];
                        rankScores[7] = score;
                        break;
                    }
                    rankNames[8] = rankNames[7];
                    rankNames[7] = rankNames[6];
                    rankNames[6] = nameField.getString();
                    if (rankNames[6].compareTo("") == 0) {
                        rankNames[6] = "Người chơi";
                    }
                    rankScores[8] = rankScores[7];
                    rankScores[7] = rankScores[6];
                    rankScores[6] = score;
                    break;
                default:
                    break;
            }
            // The table is saved before the display returns to the canvas on the rank screen.
            saveRanking();
            XMIDlet.instance.display.setCurrent(XMIDlet.instance.canvas);
            changeScreen(3, 13, false);
            // Music was dropped before name entry, so the player is recreated and restarted if
            // music is on.
            if (audio == null) {
                audio = new MidiPlayer("/bg.mid", "audio/midi", true);
            }
            if (musicOn) {
                audio.play(false);
            }
            repaint();
            serviceRepaints();
        }
        if (command == cancelCommand) {
            // Cancel returns to the menu and keeps the rankings unchanged.
            XMIDlet.instance.display.setCurrent(XMIDlet.instance.canvas);
            changeScreen(3, 1, false);
            if (audio == null) {
                audio = new MidiPlayer("/bg.mid", "audio/midi", true);
            }
            if (musicOn) {
                audio.play(false);
            }
            repaint();
            serviceRepaints();
        }
    }
  private int posY;
  private int posZ;
  private int uiState;
  private static boolean needsTimeInit;
  /**
   * Second RC4 index, kept between rc4Crypt calls.
   */
  private int lastFrame;
  /**
   * Number of bits already compressed, counted in whole 512-bit blocks.
   */
  private long byteCount;

  /**
   * Reads roundCount and confirmPending from the SMS store. With no record, both keep their
   * initial values: roundCount 0 and confirmPending true.
   */
  public static void loadSettingsEntry2() {
    try {
      RecordStore rs = RecordStore.openRecordStore("SMS", true);
      int n = rs.getNumRecords();
      if (n <= 0) {
        rs.closeRecordStore();
        return;
      }
      byte[] b = rs.getRecord(1);
      ByteArrayInputStream bais =  new ByteArrayInputStream(b);
      DataInputStream dis = new DataInputStream(bais);
      roundCount = dis.readInt();
      confirmPending = dis.readBoolean();
      dis.close();
      dis = null;
      bais = null;
      b = null;
      rs.closeRecordStore();
      rs =  null;
      System.gc();
    }
    catch (Exception e) {
    }
  }

  /**
   * Written whenever a round is counted or confirmPending clears, so the full-unlock progress
   * survives restarts.
   */
  public static void saveSettingsEntry2() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(roundCount);
      dos.writeBoolean(confirmPending);
      RecordStore rs = RecordStore.openRecordStore("SMS", true);
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      }
      else {
        rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      }
      rs.closeRecordStore();
      dos.close();
      baos.close();
      dos = null;
      baos = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Big-endian: the bytes 0, 0, 1, 2 give 258.
   */
  private static int readIntBE(byte[] arr, int off) {
    return (arr[off] & 0xFF) << 24 |
        (arr[off+1] & 0xFF) << 16 |
        (arr[off+2] & 0xFF) << 8 |
        (arr[off+3] & 0xFF);
  }

  /**
   * Each char c becomes (c - 1) XOR its position, so code 100 at position 2 gives 99 ^ 2 = 97.
   */
  private String unscrambleString(String key) {
    char[] keyChars = new char[key.length()];
    key.getChars(0, key.length(), keyChars, 0);
    char key2 = (char)0;
    for (int j = 0; j < keyChars.length; j++) {
      keyChars[j] = (char)((keyChars[j] - 1) ^ key2++);
    }
    return new String(keyChars);
  }

  /**
   * RC4 keystream: each output byte is the input XOR one permuted state byte. i and j carry over
   * between calls, so successive calls continue one stream. The & 0xFF masks keep the signed sbox
   * bytes usable as indexes.
   */
  private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff,
                        int size) {
    int i = sboxI;
    int j = lastFrame;
    for (int n = 0; n < size; n++) {
      i = (i + 1) & 0xFF;
      j = (j + sbox[i]) & 0xFF;
      byte t = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = t;
      int index = (sbox[i] + sbox[j]) & 0xFF;
      out[outOff + n] = (byte)(in[inOff + n] ^ sbox[index]);
    }
    sboxI = i;
    lastFrame = j;
  }

  /**
   * Starts a new digest with five fixed state words, a zero bit count and fresh buffers.
   * finishDigest drops the buffers, so a reset must come before each new digest.
   */
  private final void resetDigest() {
    hash0 = 1732584193;
    hash1 = -271733879;
    hash2 = -1732584194;
    hash3 = 271733878;
    hash4 = -1009589776;
    byteCount = 0L;
    bufferLength = 0;
    buffer = new byte[64];
    wordBuffer = new int[80];
  }

  /**
   * Writes i big-endian: 258 becomes 0, 0, 1, 2.
   */
  private static void writeIntBE(byte[] b, int off, int i) {
    b[off] = (byte)(i >>> 24);
    b[off + 1] = (byte)(i >>> 16);
    b[off + 2] = (byte)(i >>> 8);
    b[off + 3] = (byte)i;
  }

  /**
   * Compresses one 64-byte block at offset i into the five state words, in the round structure of
   * SHA-1. Sixteen big-endian words are expanded to 80 with a 1-bit rotate, then run through four
   * stages of 20 rounds, and byteCount grows by 512 bits.
   */
  private void processBlock(byte bytes[], int i) {
    final int[] w = wordBuffer;
    for (int idx = 0; idx < 16; ++idx, i += 4) {
      w[idx] = (bytes[i]  << 24) | ((bytes[i+1] & 255) << 16) |
          ((bytes[i+2] & 255) << 8) | (bytes[i+3] & 255);
    }

    for (int idx = 16; idx < 80; ++idx) {
      int j = w[idx-3] ^ w[idx-8] ^ w[idx-14] ^ w[idx-16];
      w[idx] = (j << 1) | (j >>> 31);
    }

    int a = hash0, b = hash1, c = hash2, d = hash3, e = hash4;
    int idx;
    for (idx = 0; idx < 20; ++idx) {
      int j = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[idx] + 0x5A827999;
      e = d; d = c; c = ((b << 30) | (b >>> 2)); b = a; a = j;
    }

    for (; idx < 40; ++idx) {
      int j = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[idx] + 1859775393;
      e = d; d = c; c = ((b << 30) | (b >>> 2)); b = a; a = j;
    }

    for (; idx < 60; ++idx) {
      int j = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[idx] - 1894007588;
      e = d; d = c; c = ((b << 30) | (b >>> 2)); b = a; a = j;
    }

    for (; idx < 80; ++idx) {
      int j = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[idx] - 899497514;
      e = d; d = c; c = ((b << 30) | (b >>> 2)); b = a; a = j;
    }

    hash0 += a; hash1 += b; hash2 += c; hash3 += d; hash4 += e;
    byteCount += 512;
  }

  /**
   * Pads the tail: a 0x80 byte, zeros up to byte 56 (plus an extra block when the tail is past
   * 55), then the bit length as a 64-bit big-endian value, and writes the five words big-endian.
   * Ten bytes buffered after one full block give 512 + 80 = 592 bits. A second call skips the
   * padding.
   */
  private final void finishDigest(byte[] out, int off) {
    byte[] buf = buffer;
    if (buf != null) {
      int bufLen = bufferLength;
      int i = bufLen;
      long bits = byteCount + ((long)i << 3);
      buf[i++] = (byte)-128;

      if (i > 56) {

        while (i < 64) {
          buf[i++] = 0;
        }
        processBlock(buf, 0);
        i = 0;
      }
      while (i < 56) {
        buf[i++] = 0;
      }

      writeIntBE(buf, 56, (int)(bits >> 32));
      writeIntBE(buf, 60, (int)bits);
      processBlock(buf, 0);
      buffer = null;
      wordBuffer = null;
    }

    writeIntBE(out, off, hash0);
    writeIntBE(out, off + 4, hash1);
    writeIntBE(out, off + 8, hash2);
    writeIntBE(out, off + 12, hash3);
    writeIntBE(out, off + 16, hash4);
  }

  /**
   * Finishes the current digest into a fresh 20-byte array.
   */
  private final byte[] digest() {
    byte[] digestBytes = new byte[20];
    finishDigest(digestBytes, 0);
    return digestBytes;
  }

  /**
   * Fills a partly filled buffer first, compresses whole 64-byte blocks straight from src, and
   * keeps the rest. With 10 buffered and 100 new bytes, 54 complete the buffer and 46 are kept.
   */
  private final void updateDigest(byte[] src, int offset, int length) {
    if (bufferLength > 0) {
      int bytesToCopy = 64 - bufferLength;
      if (length >= bytesToCopy) {
        System.arraycopy(src, offset, buffer, bufferLength, bytesToCopy);
        processBlock(buffer, 0);
        bufferLength = 0;
        offset += bytesToCopy;
        length -= bytesToCopy;
      }
    }
    while (length >= 64) {
      processBlock(src, offset);
      offset += 64;
      length -= 64;
    }
    System.arraycopy(src, offset, buffer, bufferLength, length);
    bufferLength += length;
  }

  /**
   * RC4 key schedule: the state starts as 0 to 255 and is shuffled by the key bytes repeated
   * cyclically; both indexes then restart at 0.
   */
  private void rc4Init(byte[] key) {
    int i;
    for (i = 0; i < 256; i++) {
      sbox[i] = (byte) i;
    }

    int j = 0;
    for (i = 0; i < 256; i++) {
      j = (j + sbox[i] + key[i % key.length]) & 0xFF;
      byte tmp = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = tmp;
    }
    sboxI = 0;
    lastFrame = 0;
  }

  /**
   * Checks and decrypts a packed resource. The key is the digest of bytes 1 to 7 plus xorKey, and
   * everything from byte 8 is decrypted. The digest of bytes 0 to 7 plus all but the last 20
   * decrypted bytes must equal those 20 bytes. The decrypted body starts with its length and a
   * marker that must be -1.
   */
  private byte[] decryptResource(byte[] xorKey, byte[] enc) {
    int size = enc.length;
    // At least 36 bytes are required: 8 header bytes, 8 body header bytes and the 20-byte check.
    if (size < 36 || enc[0] != loadState) {
      throw new IllegalArgumentException();
    }

    resetDigest();
    updateDigest(enc, 1, 7);
    updateDigest(xorKey, 0, xorKey.length);
    byte[] rc4Key = digest();

    rc4Init(rc4Key);
    byte[] decrypted = new byte[size - 8];
    rc4Crypt(enc, 8, decrypted, 0, decrypted.length);

    resetDigest();
    updateDigest(enc, 0, 8);
    updateDigest(decrypted, 0, decrypted.length - 20);
    byte[] hash = digest();

    for (int i = 0; i < 20; i++) {
      if (hash[i] != decrypted[decrypted.length - 20 + i]) {
        throw new IllegalArgumentException();
      }
    }
    int headerSize = readIntBE(decrypted, 0);
    int magic = readIntBE(decrypted, 4);
    byte[] result = new byte[headerSize];
    if (magic == -1) {
      // The payload is the len - 28 bytes between the body header and the check. A 100-byte input
      // gives 92 decrypted bytes and a 64-byte payload, so the stored length must be at least
      // that.
      System.arraycopy(decrypted, 8, result, 0, decrypted.length - 28);
      return result;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Builds the 16-byte key from two unscrambled 8-character strings; getBytes must yield at least
   * 8 bytes from each. Any failure returns null.
   */
  private byte[] decryptData() {
    try {
      String key1Str = unscrambleString("1:<af7fd");
      String hexKeyPart1 = unscrambleString("eahf=df?");
      byte[] hexKeyArr = new byte[16];
      byte[] key1Arr = key1Str.getBytes();
      byte[] hexKeyPart1Arr = hexKeyPart1.getBytes();
      System.arraycopy(key1Arr, 0, hexKeyArr, 0, 8);
      System.arraycopy(hexKeyPart1Arr, 0, hexKeyArr, 8, 8);
      return decryptResource( hexKeyArr, data);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Decrypts the bundled data. The first 80 bytes hold 20 big-endian ints, stored as decimal text
   * for the hash checks, and the rest decodes as the logo image. A null result from decryptData
   * throws at the first read and lands in the catch.
   */
  private void loadResources() {
    try {
      data = decryptData();
      int offset = 0;
      for (int i = 0; i < decodedStrings.length; ++i) {
        int len = (data[offset] & 0xFF) << 24 | (data[offset+1] & 0xFF) << 16 | (data[offset+2]& 0xFF) << 8 | (data[offset+3] & 0xFF);
        decodedStrings[i] = "" + len;

        offset += 4;
      }
      logoImage = Image.createImage(data, 80, data.length-80);
      data = null;
      if (logoImage == null) {
        midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
  }

  /**
   * Returns the current Displayable only after start-up has advanced initState; before that, or
   * when nothing is current, it returns null.
   */
  public static Displayable currentDisplayable() {
    Displayable test =
        Display.getDisplay(midlet).getCurrent() == null ? null : initState < 1 ? null
        : Display.getDisplay(midlet).getCurrent() ;
    return test;
  }

  /**
   * Start-up constructor. With 64 ms steps up to 2048, run's start-up loop lasts 32 steps. The
   * payload is decrypted before the canvas is shown, so paint has the logo from its first frame.
   * This constructor does not start the thread; startThread does.
   */
  public GameCanvas(MIDlet m) {

    blockSize = 64;
    endTime = 2048L;

    elapsedTime = 0L;

    midlet = m;

    loadResources();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);

  }

  /**
   * Moves initState from 0 to 1, ending the start-up phase for every method that checks it.
   */
  private void advanceStage2() {
    ++initState;
  }

  /**
   * Each tick raises fadeStep. Up to three images follow one another, each for 15 more ticks, as
   * the Config flags allow. Once fadeStep reaches splashEndTick, the sound prompt follows: with
   * all three flags set that is tick 45, and with none it is the first tick.
   */
  private void advanceSplash() {
    fadeStep++;
    try {
      if(  !Config.showSplash  ){
      }
      else {
        Config.showSplash = false;
        splashEndTick += 15;
        splashImage = Image.createImage("/sp.png");
      }
      if(  !Config.showSplash2  ){
      }
      else if(  !(fadeStep >= splashEndTick)  ){
      }
      else {
        Config.showSplash2 = false;
        splashEndTick += 15;
        splashImage = Image.createImage("/sp1.png");
      }
      if(  !Config.showLogo  ){
      }
      else if(  !(fadeStep >= splashEndTick)  ){
      }
      else {
        Config.showLogo = false;
        splashEndTick += 15;
        splashImage = Image.createImage("/HKN.png");
      }
    }
    catch (IOException ex) {
    }
    if(  !(fadeStep >= splashEndTick)  ){
    }
    else {
      screenId = 12;
      splashImage = null;
    }
  }

  /**
   * Anchor 20 is TOP | LEFT. Four black copies offset by 1 px make an outline under the white
   * text.
   */
  private static final void drawOutlined(Graphics g, String text, int x, int y) {
    g.setColor(0);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y + 1, 20);
    g.setColor(0xFFFFFF);
    g.drawString(text, x, y, 20);
  }

  public void startThread() {
    new Thread(this).start();
  }

  /**
   * Hands control to the MIDlet once start-up ends; exceptions go back to run, which prints them.
   */
  public void launchGame() throws Exception {
    ((XMIDlet) midlet).prepareLaunch();
    ((XMIDlet) midlet).launch();
  }

  private void placeholder() {}

  /**
   * The first hide while initState is 1 only advances it to 2. Later hides remember the screen and
   * the music state, pause the music and show screen 17, and they arm showNotify to start the
   * resume delay.
   */
  public void hideNotify() {

    if(  initState == 1 )
    {
      initState++;
    }
    else {
      if(  !(screenId != 17) ) {
      }
      else {
        startScreen = screenId;
        if(  !(audio != null) ) {
        }
        else {
          if(  !musicOn ){
            musicDefault = false;
          }
          else {
            musicDefault = true;
            audio.pause();
          }
          musicOn = false;
        }
        screenId = 17;
      }
      needsTimeInit = true;
    }
  }

  /**
   * After a hide, records the time so run can resume the music 5000 ms later. now() returns 0
   * during start-up.
   */
  public void showNotify() {
    if(  !needsTimeInit ) {
    }
    else {
      long t = 0L;
      t = now();
      startMillis = t;
      timeStarted = true;
      needsTimeInit = false;
    }
  }

  // Each returns true when the decoded value does not match its expected hash.
  public static boolean checkHash9Failed() {
    // hashString returns an int and elapsedTime is a long, so the subtraction and the comparison
    // use long arithmetic.
    return checkHash9
             != hashString( decodedStrings[9] ) - elapsedTime;
  }

  public static boolean checkHash4Failed() {
    return checkHash4
             != hashString( decodedStrings[4] ) - elapsedTime;
  }

  public static boolean checkHash7Failed() {
    return checkHash7
             != hashString( decodedStrings[7] ) - elapsedTime;
  }

  /**
   * Returns null during start-up. With no class given, the name is made absolute and resolved
   * through String's class; otherwise the given class resolves it.
   */
  public static InputStream openResource(Class cls, String s) {
    if(  !(initState >= 1) ){
    }
    else if(  !(cls != null) ) {
      if(  s.startsWith("/" ) ) {
      }
      else {
        s = "/" + s;
      }
      return "".getClass().getResourceAsStream(s);
    }
    else {
      return cls.getResourceAsStream(s);
    }
    return null;
  }

  /**
   * Returns 0 during start-up and the system time afterwards.
   */
  public static long now() {
    long ret_now = 0L;
    if(  !(initState >= 1) ) {
    }
    else {
      ret_now = System.currentTimeMillis();
    }
    return ret_now;
  }

  /**
   * Walks the bytes from last to first with hash = hash * 147 ^ byte, starting from 147. i is
   * decremented before each read, so the indexes run from len - 1 down to 0, and signed bytes are
   * mixed in as negative values.
   */
  private static final int hashString(String s) {
    byte bytes[] = s.getBytes();
    int hash = 147;
    try {
      for (int i = bytes.length; i > 0; hash = hash * 147 ^ bytes[i]) {
        i--;
      }
      return hash;
    }
    catch (Exception exception) {
      return hash;
    }
  }
}
