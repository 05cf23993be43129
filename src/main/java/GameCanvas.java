import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * All screens draw in fixed 240x320 coordinates. paint dispatches on screenId, and run advances
 * the same screen roughly every 80 ms.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener{
	private static final int STATE_MENU = 1;
	private static final int STATE_MODE_SELECT = 2;
	private static final int STATE_SCORE_INFO = 7;
	private static final int STATE_COIN = 13;
	private static final int STATE_INTRO = 16;
	private static final int LOADING_TITLE = 17;
	private static final int STATE_SPLASH = 20;
	private static final int STATE_PLAYING = 21;
	private static final int STATE_BUY_POINTS = 26;
	private static final int BACKGROUND_PROGRESS = 1;
	private static final int BACKGROUND_TIMER = 2;

	static int slotA;
	static int slotB;
	static final Font smallFont;
	private int frameCounter;
	private int screenId;
	private int animTick;
	private static int difficulty;
	private int depthIndex;
	private int bonusStep;
	private Random random;
	private int cursorRow;
	private int scrollY;
	Image splashImage;
	int fadeStep;
	private int frame;
	private int frames;
	private int menuOffsetW;
	private int bonusTimer;
	private Image hookImage;
	private boolean isLoaded;
	private int menuOffsetY;
	private int score;
	private int menuOffsetA;
	private boolean ascending;
	private Image bgImage;
	private Image[] menuImages;
	private MenuItem leftMenu;
	private String[] leftMenuItems;
	private String leftMenuTitle;
	private int blinkTimer;
	private MenuItem[] floatingSprites;
	private String[] helpLabels;
	private String[] helpLabels2;
	private String[] hintLabels;
	private String[] labels2;
	private String[] labels5;
	private String[] buttonLabels2;
	private String[] menuLabels2X;
	private Image bgImage2;
	private Image boatImage;
	private static int[] thresholds;
	private static String[] names;
	private int optionIndex;
	private static Command cmdBack;
	private static Command backCommand;
	private static TextField nameField;
	private Form rankForm;
	private Image blockImage;
	private static int bestScore;
	private static int coinCount;
	private static int lastTotal;
	static MenuItem[] animSprites;
	private int menuMinY;
	private int menuMaxY;
	private static int backgroundType;
	private Image challengeImage;
	private Image[] backgroundImages;
	private Image dialogImage;
	private static Image[] hudImages;
	private static int stageLimit;
	private static int hudClipHeight;
	private static Image arrowImage;
	private static int arrowOffsetX;
	private static int arrowOffsetY;
	private static int offsetX;
	private boolean paused;
	private boolean dialogOpen2;
	private int collectedScore;
	public static int chosenSpeed;
	private boolean flashing;
	private int bonusScore;
	boolean busy;
	boolean dialogOpen;
	boolean reachedGoalB;
	private int backgroundFrame;
	private Sprite[] sprites;
	private static boolean bonusActive;
	private boolean flagX;
	private boolean boostActive;
	private boolean bossMode;
	private String[] wrappedLines;
	private String helpText;
	private int pageIndex;
	static String[] stageTexts;
	private static int stageIndex;
	private Image leftMenuImage;
	static MenuItem[] buttonAnimations;
	private String[] itemNames;
	private String[] menuLabels;
	MidiPlayer audio;
	boolean musicOn;
	private static boolean timeStarted;
	private static long nowMillis;
	private static long startMillis;
	private static String[] decodedStrings;
	private int decodeIndex = 0;
	private int blockSize;
	private long endTime;
	private static long elapsedTime;
	private Image logoImage;
	private byte loadState = 2;
	private int touchStartX;
	private int scrollOffsetY;
	private long totalTime;
	private static int initState;
	
	public void paint(Graphics g) {
		// Start-up phase: decode one string per frame while the logo is shown
		if (initState < 1) {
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
		switch (screenId) {
		case STATE_MENU:
			drawMainMenu(g);
			break;
		case STATE_MODE_SELECT:
			drawModeSelect(g);
			break;
		case 3:
			showRankingForm();

			break;
		case 4:
			drawScene2(g);
			break;
		case 5:
			drawChallengeText(g);
			break;
		case 6:
			drawModePage(g);
			break;
		case STATE_SCORE_INFO:
			drawRegisterPage(g);
			break;
		case 8:
			drawHelpPage0(g);
			break;
		case 9:
			drawHelpPage2(g);
			break;
		case 10:
			drawHelpPage1(g);
			break;
		case 11:
			drawScene(g);
			drawChallengeButtons(g);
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
			drawSkipScreen(g);
			break;
		case LOADING_TITLE:
			drawPressAnyKey(g);
			break;
		case 18:
			drawNoSaveMessage(g);
			break;
		case 19:
			drawScene(g);
			drawLogoMenu(g);
			break;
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
		case STATE_PLAYING:
			drawScene(g);
			drawSkipScreenPlaceholder(g);
			if (backgroundType != BACKGROUND_TIMER)
				drawParticles(g);
			drawEnemies(g);
			drawTarget(g);
			if (!flashing && !paused) {
				drawSprites(g);
			}
			if (paused) {
				drawTransition(g, this.isLoaded);
			}
			drawHud(g);
			if (backgroundType == BACKGROUND_PROGRESS) {
				drawProgressBar(g);
			}
			if (backgroundType == BACKGROUND_TIMER) {
				drawTimerDigits(g);
			}
			if (dialogOpen) {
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
			if (reachedGoalB) {
				g.setColor(0x000000);
				g.setFont(smallFont);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				helpText = "   \u5728\u5012\u8ba1\u65f6\u7ed3\u675f\u524d\uff0c\u5403\u6ee1\u5168\u90e8\u7684\u6210\u957f\u69fd\u3002\u5c31\u53ef\u4ee5\u83b7\u5f97\u672c\u5173\u7684\u80dc\u5229\uff01\u591a\u591a\u5229\u7528\u9053\u5177\u7684\u529b\u91cf\u5427\uff01";
				wrappedLines = TextUtil.wrapText(helpText, 180);

				for (int i = 0; i < wrappedLines.length; i++) {
					// Each wrapped line sits font height + 5 px below the previous one, starting
					// at y 25.
					int y = i * g.getFont().getHeight() + 25;
					g.drawString(wrappedLines[i], 120, y + i * 5, Graphics.HCENTER | Graphics.TOP);

				}
				g.setColor(0x00ffff);
				g.drawString("B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 320,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		case 23:
			drawScene(g);
			drawIntro(g);
			break;
		case 24:
			drawScene(g);
			drawIntro(g);
			break;
		case 25:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.setFont(smallFont);
			g.drawString("Chúc mừng bạn đã hoàn thành thử thách!", 120, 160, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Xác định", 0, 290, 0);

			break;
		case STATE_BUY_POINTS:
			drawBuyScorePage(g);
			break;
		case 27:
			drawHelpPage4(g);
			break;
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

	public void run() {
		// Start-up phase: fixed-rate loop until the splash time has elapsed
		if (initState < 1) {
			// While the canvas is hidden the loop spins without advancing elapsedTime, so hidden
			// time does not count toward the start-up duration.
			while (elapsedTime < endTime) {
				if (!isShown()) {
					continue;
				}
				long startMillis = System.currentTimeMillis();
				placeholder();
				repaint();
				serviceRepaints();
				int timer = (int) (System.currentTimeMillis() - startMillis);
				// elapsedTime grows by blockSize per frame whether or not the sleep ran, so it
				// counts frames, not wall time: with blockSize 50 an endTime of 1000 takes 20
				// frames, however slow each one is.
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
			// exception from launchGame is swallowed and the thread simply ends.
			advanceStage2();
			try {
				launchGame();
				return;
			} catch (Exception e) {
			}
			return;
		}	
		while(true){
		// Resume music five seconds after it was stopped
		if (timeStarted) {
			nowMillis = System.currentTimeMillis();
			// timeStarted is cleared after 5000 ms even when the music stays off. Music never
			// resumes on the title screen.
			if (nowMillis - startMillis >= 5000l) {
				timeStarted = false;
				if (screenId != LOADING_TITLE) {
					if (musicOn && !audio.isPlaying()) {
						audio.play(false);
					}
				}
			}
		}
		switch (this.screenId) {
		case STATE_MENU:
			this.moveStars();
			break;
		// Stage loading is spread over ticks 16, 24 and 32 of this screen. At tick 51, or about 4
		// s at 80 ms per tick, the result is saved and play starts. bestScore for type 0 is depth
		// + bonusStep*15, e.g. depth 2 and step 3 give 47.
		case 4:
			this.animTick++;
			if (this.animTick == 16) {
				this.loadStage(this.depthIndex);
			}
			if (this.animTick == 24) {
				this.initEnemies(this.depthIndex);
			}
			if (this.animTick == 32) {
				this.reset();
			}
			if (this.animTick >= 51) {
				lastTotal = chosenSpeed;
				coinCount = backgroundType;
				if (backgroundType == 0) {
					bestScore = depthIndex + bonusStep * 15;
				} else if (backgroundType == 1) {
					bestScore = depthIndex + bonusStep * 10;

				} else {
					bestScore = depthIndex;
				}
				saveSettings();	            	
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
				if (backgroundType == BACKGROUND_PROGRESS && !bonusActive) {
					tickProgress();

				}
			}
			if (!flashing && !paused) {
				if (backgroundType == BACKGROUND_TIMER) {
					updateWave();
				}
			}

			updateSeconds();

			moveStars();
			if (boostActive) {
				updateBoost();
			}

			// Sprites and enemies freeze while any dialog, busy state or goal screen is up. The
			// timers, stars and the counter still run.
			if (!dialogOpen2 && !busy && !dialogOpen && !reachedGoalB)
				updateSprites();
			if (!flashing && !paused) {
				update();
				decayBoost();
			}
			if (flagX) {
				advanceStage();
			}
			if (bonusActive) {
				updateWarning();
			}
			// No enemies spawn while the bonus is active.
			if(!bonusActive){
				spawnEnemy();
			}
			if (!dialogOpen2 && !busy && !dialogOpen && !reachedGoalB) {
				updateEnemies();
			}
			if (bossMode) {
				updateHint();
			}
			tickCounter();

			break;
		case 24:
			moveStars();
			break;
		default:
			break;
		}	
		repaint();
		try {
			// Each main-loop pass waits 80 ms after its work, so a frame is never shorter than
			// that.
			Thread.sleep(80L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}

	}
	public void changeScreen(int oldScreen, int newScreen, boolean randomStage) {
		pageIndex = 0;
		if (randomStage) {
			// Taking % 7 of a negative int gives -6..0, and abs maps that into 0..6, so stageTexts
			// needs at least 7 entries.
			stageIndex = Math.abs(random.nextInt() % 7);
			wrappedLines = TextUtil.wrapText(stageTexts[stageIndex], 180);
			if (challengeImage == null) {
				try {
					challengeImage = Image.createImage("/stage.png");
				} catch (IOException e) {
				}
			}
		}
		// The old screen's images are dropped, and System.gc runs, before the new ones load, which
		// lowers peak memory. screenId changes only after loading.
		releaseScreenImages(oldScreen, newScreen);
		loadScreenImages(newScreen);
		screenId = newScreen;
	}
	public void releaseScreenImages(int oldScreen, int newScreen) {

		switch (oldScreen) {
		case STATE_MENU:
			this.floatingSprites[3] = this.floatingSprites[2] = this.floatingSprites[1] = this.floatingSprites[0] = null;
			this.menuImages[3] = this.menuImages[2] = this.menuImages[1] = this.menuImages[0] = null;

			this.bgImage = null;
			break;
		case STATE_MODE_SELECT:

			this.menuImages[0] = null;
			this.menuImages[1] = null;
			this.menuImages[2] = null;
			this.menuImages[3] = null;
			bgImage2 = null;
			boatImage = null;
			break;
		case 4:
			challengeImage = null;
			this.menuImages[0] = null;
			this.menuImages[1] = null;
			this.menuImages[2] = null;
			this.menuImages[3] = null;
			challengeImage = null;
			animSprites[2] = null;
			blockImage = null;
			// Stage images are released only when depthIndex is a multiple of 3, so the others
			// stay loaded for the next depth.
			if (depthIndex % 3 == 0) {
				this.releaseStageImages();

			}
			break;
		case 11:
			// Background images are kept unless this screen goes back to the menu.
			if (newScreen == STATE_MENU) {
				this.backgroundImages[4] = this.backgroundImages[0] = null;
			}
			break;
		case STATE_COIN:
			bgImage2 = null;
			boatImage = null;
			break;
		case STATE_INTRO:

			animSprites[0] = animSprites[1] = animSprites[3] = null;
			break;
		case 24:
			releaseStageImages();
			break;
		default:
			break;
		}
		System.gc();

	}

	public void loadScreenImages(int newScreen) {
		switch (newScreen) {
		case STATE_MENU:
			this.loadMenuResources();
			break;
		case STATE_MODE_SELECT:
			loadModeSelectResources();
			break;
		case 4:
			loadBallImages();
			break;
		case 11:
			// Button animations are created once and kept, because leaving screen 11 does not
			// clear them.
			for (int i = 0; i < buttonAnimations.length; i++) {
				if (buttonAnimations[i] == null) {
					buttonAnimations[i] = new MenuItem(menuLabels, itemNames[i], null);
				}
			}

			break;
		case STATE_COIN:
			loadRankImages();
			break;
		case STATE_INTRO:
			initMenu();
			break;
		case 19:
			if (leftMenu == null) {
				leftMenu = new MenuItem(leftMenuItems, leftMenuTitle, null);
			}
			if (leftMenuImage == null) {

				try {
					leftMenuImage = Image.createImage("/leftmenu.png");
				} catch (Exception e) {
				}
			}
			break;
		case STATE_PLAYING:
			loadBackgroundImages();
			break;
		default:
			break;
		}

	}
	private void loadRankImages() {
		if (bgImage2 == null) {
			try {
				bgImage2 = Image.createImage("/rankback.png");

			} catch (Exception e) {
			}
		}
		if (boatImage == null) {
			try {
				boatImage = Image.createImage("/rankmenu.png");
			} catch (Exception e) {
			}
		}
	}
	private void drawRankTable(Graphics g) {
		int offX = 0;
		int offY = 0;

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);

		g.drawImage(bgImage2, 0, 0, 0);

		g.setFont(smallFont);
		g.setColor(0xffffff);

		// Each clip shows a 40x20 window of boatImage, and the draw position picks which part of
		// the image appears. Drawing at x 85 inside a clip starting at 125 shows image columns 40
		// to 79.
		g.setClip(125 + offX, 234 - offY, 40, 20);
		g.drawImage(boatImage, 85 + offX, 234 - offY, 0);
		g.setClip(80 + offX, 234 - offY, 40, 20);
		if (optionIndex == 0) {
			g.drawImage(boatImage, 80 + offX, 233 - offY, 0);
			g.setClip(0, 0, 240, 320);
			g.drawString("T\u00ean", 46 + offX, 100 - offY, 0);
			g.drawString("\u0110i\u1ec3m", 141 + offX, 100 - offY, 0);
		} else if (optionIndex == 1) {
			g.drawImage(boatImage, 41 + offX, 213 - offY, 0);
			g.setClip(0, 0, 240, 320);
			g.drawString("T\u00ean", 46 + offX, 100 - offY, 0);
			g.drawString("\u0110i\u1ec3m", 141 + offX, 100 - offY, 0);
		} else {
			g.drawImage(boatImage, 80 + offX, 213 - offY, 0);
			g.setClip(0, 0, 240, 320);
			g.drawString("T\u00ean", 46 + offX, 100 - offY, 0);
			g.drawString("\u0110i\u1ec3m", 141 + offX, 100 - offY, 0);
		}

		g.setColor(0xff0000);
		// names and thresholds hold three rows per option at optionIndex*3 + row. Option 2 reads
		// entries 6 to 8, so both arrays need three entries for every option.
		g.drawString(names[optionIndex*3+0], 55 + offX, 130 - offY, 0);
		g.drawString("" + thresholds[optionIndex*3+0], 145 + offX, 130 - offY, 0);

		g.setColor(0x0000ff);
		g.drawString(names[optionIndex*3+1], 55 + offX, 160 - offY, 0);
		g.drawString("" + thresholds[optionIndex*3+1], 145 + offX, 160 - offY, 0);

		g.setColor(0x000000);
		g.drawString(names[optionIndex*3+2], 55 + offX, 190 - offY, 0);
		g.drawString("" + thresholds[optionIndex*3+2], 145 + offX, 190 - offY, 0);

		g.drawImage(arrowImage, 240 - arrowOffsetX, 320 - arrowOffsetY, 0);
	}
	public void showRankingForm() {
		// The form is built once, and nameField is cleared only then, so later visits show the
		// last text entered.
		if (rankForm == null) {
			rankForm = new Form("B\u1ea3ng x\u1ebfp h\u1ea1ng");

			rankForm.append(nameField);
			rankForm.addCommand(backCommand);
			rankForm.addCommand(cmdBack);
			rankForm.setCommandListener(this);
			nameField.setString("");
		}
		XMIDlet.instance.display.setCurrent(rankForm);
	}

	private void drawNoSaveMessage(Graphics g) {
		g.setColor(0x0b94c5);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);

		g.setFont(smallFont);

		if (coinCount==2) {
			g.drawString("H\u00ecnh th\u1ee9c kh\u00f4ng c\u00f2n s\u1ed1ng", (240 - g.getFont().stringWidth("H\u00ecnh th\u1ee9c kh\u00f4ng c\u00f2n s\u1ed1ng")) / 2, 96, 0);
			g.drawString("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", (240 - g.getFont().stringWidth("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i")) / 2, 116, 0);
	        g.drawString("Vui l\u00f2ng quay tr\u1edf l\u1ea1i!", (240 - g.getFont().stringWidth("B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i")) / 2, 136, 0);
		} else {
			g.drawString("B\u1ea1n \u0111\u00e3 kh\u00f4ng l\u01b0u", (240 - g.getFont().stringWidth("B\u1ea1n ch\u01b0a l\u01b0u")) / 2, 96, 0);
	        g.drawString("Vui l\u00f2ng quay l\u1ea1i Menu ch\u00ednh", (240 - g.getFont().stringWidth("Vui l\u00f2ng quay l\u1ea1i Menu ch\u00ednh")) / 2, 116, 0);
	        g.drawString("Ch\u1ecdn \u0111\u1ec3 b\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i n\u00e0o!", (240 - g.getFont().stringWidth("B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i")) / 2, 136, 0);
	        
		}
		
		g.drawImage(arrowImage, 240 - arrowOffsetX-3, 320 - arrowOffsetY, 0);
	}
	public void drawProgressBar(Graphics g) {
		int hookWidth = hookImage.getWidth();
		int hookHeight = hookImage.getHeight();
		// This centres the hook together with the 100 px bar. A hook 20 px wide starts at x 60,
		// and the bar runs from 80 to 180.
		int hookX = (240 - 100 - hookWidth) >> 1;
		int hookY = 290 - hookHeight;

		g.drawImage(hookImage, hookX, hookY, 0);
		g.setColor(128, 128, 128);

		g.fillRect(hookX + hookWidth, hookY + 8, 100, 10);

		g.setColor(0);

		g.fillRect(hookX + hookWidth + 1, hookY + 9, 100 - 2, 8);
		g.setColor(255, 197, 84);

		// menuOffsetW must be nonzero while this bar is drawn, and resetProgress sets it to 0. The
		// fill is 98 px scaled by bonusTimer/menuOffsetW, e.g. 30/60 gives 49 px. The two 2 px
		// stripes at +2 and +4 are painted over the 6 px band.
		g.fillRect(hookX + hookWidth + 1, hookY + 10, (100 - 2) * bonusTimer / menuOffsetW, 6);
		g.setColor(253, 117, 11);

		g.fillRect(hookX + hookWidth + 1, hookY + 10 + 2, (100 - 2) * bonusTimer / menuOffsetW, 2);
		g.setColor(254, 61, 0);

		g.fillRect(hookX + hookWidth + 1, hookY + 10 + 4, (100 - 2) * bonusTimer / menuOffsetW, 2);
	}
	private void drawTimerDigits(Graphics g) {
		g.setColor(0xffffff);
		g.drawImage(hookImage, 3, 3, 0);
		// The digit strip hudImages[11] holds 12x17 cells, and three cells cover scores up to 999.
		// Score 345 reads cells at x 36, 48 and 60 and draws them at x 25, 37 and 49.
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
	private void resetTimer() {
		menuOffsetY = 0;
		score = 0;
	}
	private void updateWave() {
		++menuOffsetY;
		// score advances once every 25 ticks, which is about 2 s at 80 ms per tick.
		if (menuOffsetY >= 25) {
			++score;
			menuOffsetY = 0;
			// Every 10 ticks shift the background and sprites; reverse direction after 4 shifts
			if (score % 10 == 0) {
				++menuOffsetA;
				if (ascending) {
					backgroundFrame += 3;
				} else {
					backgroundFrame -= 3;
				}
				for (int i = 0; i < sprites.length; ++i) {
					if (ascending) {
						sprites[i].offset++;
					} else {
						sprites[i].offset--;
					}
				}
				if (menuOffsetA == 4) {
					menuOffsetA = 0;
					ascending = !ascending;
				}
			}
		}
	}
	private void resetCounters() {
		this.frame = (this.frames = 0);
	}
	private void updateSeconds() {
		++frames;
		// frame counts completed blocks of 60 ticks, not seconds.
		if (frames >= 60) {
			++frame;
			frames = 0;
		}
	}
	private void resetProgress() {
		bonusTimer = (menuOffsetW = 0);
	}

	/**
	 * Only the step that lands exactly on 0 ends the round. A timer that is already 0 or below
	 * keeps going negative and never triggers. Reaching the goal leads to screen 24. Falling short
	 * sets isLoaded and paused, which paint passes to drawTransition.
	 */
	public void tickProgress() {
		--bonusTimer;
		if (bonusTimer == 0) {
			if (collectedScore >= difficulty) {
				collectedScore = 0;
				bonusTimer = (menuOffsetW = 0);
				changeScreen(21, 24, false);
			} else {
				isLoaded = true;
				paused = true;
			}
		}
	}
}
