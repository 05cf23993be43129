import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

	static int gameState;
	static int gameSubState;
	private static boolean actionPending;
	static final Font smallFont;
	
	private int scrollX;
	private int scrollY;
	private int depthIndex;
	private Random random;
	private int frameCounter;
	private int frame;
	private int frames;
	private int menuOffsetW;
	private int menuOffsetA;
	private int bonusTimer;
	private int menuOffsetY;
	private int score;
	
	private Image[] menuImages;
	
	private String[] menuLabels2;
	private String[] labels2;
	private String[] hintLabels;
	private String[] helpLabels;
	private String[] labels5;
	private String[] labels6;
	private static int lastTotal;
	static MenuItem[] animSprites;
	private String[] menuTitles;
	private String[] menuIconsA;
	private String[] menuIconsB;
	private String[] menuIconsC;
	private String[] menuIconsD;

	private int introPhase;
	private int introPos;
	private int animFrame;
	private int menuMinY;
	private int menuMaxY;
	private static int backgroundType;
	private Image ballImage1;
	private Image ballImage2;
	private Image ballImage3;
	private Image ballImage4;
	private Image panelImage;
	private Image[] backgroundImages;
	private int[] starX;
	private int[] starY;
	public static Vector bubbles;
	private Image dialogImage;
	private static Image[] hudImages;
	private static int hudClipHeight;
	private static Image arrowImage;
	private static Image arrowLeftImage;
	private static int arrowOffsetX;
	private static int arrowOffsetY;
	private Image[] loadingImages;
	private static int menuIndex;
	private static int panelOffsetY;
	private boolean paused;
	private static int energy;
	private int collectedScore;
	public static int chosenSpeed;
	private int backgroundFrame;
	private static boolean buttonPressed;
	private static int buttonTimer;
	private boolean flagX;
	public static int roundCount;
	private boolean boostActive;
	private boolean bossMode;
	private int boostTimer;
	private int bossTimer;
	private static int[] goalScores;
	private static int[] bonusScores;
	private static int[] extraScores;
	private String[] wrappedLines;
	private String helpText;
	private StringBuffer textBuffer;
	private int linesPerPage;
	private int pageIndex;
	private int pageCount;
	
	int firstLine;
	int lastLine;
	
	static String[] helpTexts;
	
	static MenuItem[] buttonAnimations;
	boolean[] buttonAnimating;

	/**
	 * Draws one page of the mode text, wrapped to 180 pixels, with a page label and arrows along
	 * the bottom edge.
	 */
	private void drawModePage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// textBuffer is shared by every page builder and is emptied right after wrapping, so the
		// next build starts from an empty buffer.
		textBuffer.append("Chế độ mở").append(SaveData.infoText).append(SaveData.modeInfo);
		helpText = TextUtil
				.replaceAll(textBuffer.toString(), "####", "Mở chế độ tồn tại");
		wrappedLines = TextUtil.wrap(helpText, 180);
		textBuffer.delete(0, textBuffer.length());
		// split the wrapped text into pages that fit the screen
		linesPerPage = 280 / smallFont.getHeight();
		// pageCount is the zero-based index of the last page. With 14 lines per page, 30 lines
		// give 2 (three pages) and 28 lines give 28 / 14 - 1 = 1 (two pages). No lines at all give
		// -1.
		pageCount = wrappedLines.length / linesPerPage;
		if (wrappedLines.length % linesPerPage == 0) {
			pageCount--;
		}
		graphics.setFont(smallFont);
		graphics.setColor(16777215);
		this.firstLine = pageIndex * linesPerPage;
		this.lastLine = pageIndex * linesPerPage + linesPerPage;
		// The loop test rereads this.lastLine, so clamping it on the first pass ends the last page
		// at the final wrapped line rather than past the end of the array.
		for (int i = this.firstLine; i < this.lastLine; i++) {
			if (this.lastLine > wrappedLines.length) {
				this.lastLine = wrappedLines.length;
			}
			// Shift binds looser than minus, so this is (240 - width) / 2, which centres the line.
			// A 100-pixel line starts at x 70.
			int textX = 240 - smallFont.stringWidth(wrappedLines[i]) >> 1;
			// The row is counted within the current page, so every page starts at y 15 whatever
			// its index.
			int textY = 15 + i % linesPerPage * smallFont.getHeight();
			graphics.drawString(wrappedLines[i], textX, textY, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// Both numbers are shown one-based, so the first of three pages reads "←1/3→".
		String pageLabel = new StringBuffer().append("←").append(pageIndex + 1)
				.append("/").append("").append(pageCount + 1).append("→")
				.toString();
		graphics.setColor(16711680);
		graphics.drawString(pageLabel,
				(240 - smallFont.stringWidth(pageLabel)) / 2, 320 - arrowOffsetY, 0);
		// While actionPending is set the back arrow is hidden; the forward arrow is always drawn.
		if (!actionPending) {
			graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
		}
		graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws one page of the registration text, laid out the same way as the mode page.
	 */
	private void drawRegisterPage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Only on the first round is the buffer cleared before appending, and then the register
		// info is left out.
		if (roundCount == 1) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("Vui lòng bấm gửi để xác nhận")
					.append(SaveData.infoText);
		} else {
			textBuffer.append("Vui lòng bấm gửi để xác nhận")
					.append(SaveData.infoText).append(SaveData.registerInfo);
		}
		helpText = TextUtil.replaceAll(textBuffer.toString(), "####", "Đăng ký ");
		wrappedLines = TextUtil.wrap(helpText, 180);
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
	 * Draws one page of the first help text, or the not-enough-points message while actionPending
	 * is set.
	 */
	private void drawHelpPage0(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(helpTexts[0]);
		helpText = textBuffer.toString();
		// The fixed message replaces the help text outright, so the page count follows the shorter
		// text.
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrap(helpText, 180);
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

	private void drawHelpPage2(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(helpTexts[2]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrap(helpText, 180);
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

	private void drawHelpPage1(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(helpTexts[1]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrap(helpText, 180);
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
	 * Draws one page of the purchase text, with "####" replaced by the item name.
	 */
	private void drawBuyScorePage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append("Mua giá trị Spree")
				.append(SaveData.infoText)
				.append(helpTexts[3]);
		helpText = TextUtil.replaceAll(textBuffer.toString(), "####", "Giá trị Spree");
		wrappedLines = TextUtil.wrap(helpText, 180);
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

	private void drawHelpPage4(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		textBuffer.append(helpTexts[4]);
		helpText = textBuffer.toString();
		if (actionPending) {
			helpText = "Chưa đủ điểm quay lại để tiếp tục!";
		}
		wrappedLines = TextUtil.wrap(helpText, 180);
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
	 * Clears boss, boost, button and pause state before loading the ball and panel images.
	 */
	public void resetAndLoadBalls() {
		bossMode = false;
		bossTimer = 0;
		boostActive = false;
		boostTimer = 0;
		buttonPressed = false;
		buttonTimer = 0;
		paused = false;
		flagX = false;
		// A failed load is swallowed and leaves the earlier image, or null, in place.
		try {
			ballImage1 = Image.createImage("/ball_1.png");
			ballImage2 = Image.createImage("/ball_2.png");
			ballImage3 = Image.createImage("/ball_3.png");
			ballImage4 = Image.createImage("/ball_4.png");
			panelImage = Image.createImage("/fenhao.png");
		} catch (Exception exception) {
		}
	}

	private void loadBackgroundImages() {
		// Garbage is collected and the unused background dropped before loading, so only one of
		// the two large images is held at a time.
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
		// The tutorial image is loaded only at depth 1 and kept once loaded.
		if (depthIndex == 1 && dialogImage == null) {
			try {
				dialogImage = Image.createImage("/UI_Image/jiaoxue.png");
			} catch (Exception exception) {
			}
		}
		// Type 2 passes three times backgroundFrame to initSprites.
		if (backgroundType ==2) {
			initSprites(backgroundFrame * 3);
		} else {
			initSprites(backgroundFrame);
		}
	}

	/**
	 * Builds the four animated menu entries, so menuTitles needs at least four entries. The intro
	 * restarts from phase 1.
	 */
	private void initMenu() {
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
		animFrame = 260;
		menuMinY = 170;
		menuMaxY = 170;
		introPhase = 1;
	}

	public void initStars() {
		// This allocates backgroundImages, so it must run before loadBackgroundImages or drawScene
		// index into it.
		backgroundImages = new Image[5];
		starX = new int[20];
		starY = new int[20];
		for (int i = 0; i < 20; i++) {
			// nextInt() % 480 lies in -479..479, so abs gives 0..479 and x lands in -50..429; y
			// lands in 100..499.
			starX[i] = Math.abs(random.nextInt() % 480) - 50;
			starY[i] = Math.abs(random.nextInt() % 400) + 100;
		}
	}

	public void drawScene(Graphics graphics) {
		// Type 0 uses slot 0 and any other type uses slot 4, matching the slot
		// loadBackgroundImages keeps.
		if (backgroundType == 0) {
			graphics.drawImage(backgroundImages[0], -scrollX, -scrollY, 0);
		} else {
			graphics.drawImage(backgroundImages[4], -scrollX, -scrollY, 0);
		}
		for (int i = 0; i < 20; i++) {
			// Every star uses backgroundImages[2] and is offset by the same scroll as the
			// background.
			graphics.drawImage(backgroundImages[2], starX[i] - scrollX, starY[i] - scrollY, 0);
		}
		// Removing at i shifts the next bubble into slot i, so this pass skips it. update() still
		// runs on the bubble just removed.
		for (int i = 0; i < bubbles.size(); i++) {
			Bubble bubble = (Bubble) bubbles.elementAt(i);
			if (bubble.life <= 0) {
				bubbles.removeElementAt(i);
			} else {
				bubble.draw(graphics, scrollX, scrollY);
			}
			bubble.update();
		}
	}

	public void moveStars() {
		for (int i = 0; i < 20; i++) {
			// step is -1, 0 or 1, and the sway direction flips every 8 frames of frameCounter.
			int step = random.nextInt() % 2;
			starY[i] -= 2;
			if (frameCounter / 8 % 2 == 0) {
				starX[i] -= step;
			} else {
				starX[i] += step;
			}
			// Stars rise 2 pixels per call and respawn at x 0..479, y 50..449 once they pass above
			// -10.
			if (starY[i] < -10) {
				starX[i] = Math.abs(random.nextInt() % 480);
				starY[i] = Math.abs(random.nextInt() % 400) + 50;
			}
		}
	}

	public void initHudArrays() {
		buttonAnimations = new MenuItem[5];
		buttonAnimating = new boolean[4];
		hudImages = new Image[14];
	}

	public void drawHud(Graphics graphics) {
		int xShift = -30;
		// The top-left HUD image and the progress bar are skipped for backgroundType 2.
		if (backgroundType != 2) {
			graphics.drawImage(hudImages[0], 0, 0, 0);
		}
		graphics.drawImage(hudImages[2], 160 + xShift, 0, 0);
		// digits are cut from a strip of 15x14 glyphs
		if (energy > 99) {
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
		// Speed is right-aligned with its units digit at x 190. Each higher digit appears only
		// once the value reaches it, so 1234 fills x 145 to 190 and 0 still shows one digit.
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
				// Multiplying before dividing keeps the integer width exact: with a goal of 100
				// and 50 collected, the bar is 37 * 50 / 100 = 18 pixels wide.
				graphics.setClip(7, 25, 37 * collectedScore / goalScores[depthIndex], hudClipHeight);
			} else if (collectedScore >= goalScores[depthIndex] && collectedScore < bonusScores[depthIndex] + goalScores[depthIndex]) {
				if (backgroundType != 2) {
					// The second segment starts at 37 pixels and scales by bonusScores, which must
					// be nonzero once the goal is reached.
					graphics.setClip(7, 25, 37 + 37 * (collectedScore - goalScores[depthIndex]) / bonusScores[depthIndex], hudClipHeight);
				}
			} else if (collectedScore >= goalScores[depthIndex] + bonusScores[depthIndex] && backgroundType != 2) {
				// The third segment starts at 74 pixels and scales by extraScores, which must be
				// nonzero once goal plus bonus is reached.
				graphics.setClip(7, 25, 74 + 37 * (collectedScore - goalScores[depthIndex] - bonusScores[depthIndex]) / extraScores[depthIndex], hudClipHeight);
			}
			graphics.drawImage(hudImages[5], 7, 25, 0);
			// The clip is reset so the images drawn after the bar are not cut to its width.
			graphics.setClip(0, 0, 240, 320);
			// Markers appear once the goal is reached, and again once goal plus bonus is reached.
			if (collectedScore >= goalScores[depthIndex]) {
				graphics.drawImage(hudImages[7], 43, 1, 0);
			}
			if (collectedScore >= goalScores[depthIndex] + bonusScores[depthIndex]) {
				graphics.drawImage(hudImages[8], 81, 3, 0);
			}
		}
		graphics.drawImage(loadingImages[0], 120 - menuIndex - 5, 320 - panelOffsetY - 2, 0);
		graphics.drawImage(loadingImages[1], 125, 320 - panelOffsetY - 2, 0);
		drawScore(graphics);
		graphics.drawImage(hudImages[9], 1, 320 - arrowOffsetY, 0);
		graphics.drawImage(hudImages[10], 240 - arrowOffsetX - 1, 320 - arrowOffsetY, 0);
	}

}
