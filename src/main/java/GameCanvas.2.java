import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the title, menu, mode-select and challenge screens, laid out for a fixed 240x320
 * area. screenId selects the screen, and changeScreen moves between them.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    static int gameState3;
    static int secondaryState;
    private static boolean isPressMenu;
    static final Font smallFont;
    private int scrollX;
    private int scrollY;
    private int screenId;
    private int depthIndex;
    private int CircleAdd;
    private Random random;
    private int selectedItem;
    private int cycleCounter;
    private int frameLength;
    private boolean isLoaded;
    private int score;
    private boolean ascending;
    private Image bgImage;
    private Image[] menuImages;
    private MenuItem leftMenu;
    private String[] leftMenuItems;
    private String cursorAnimName;
    private Image blockImage;
    private static int bestScore;
    static MenuItem[] animSprites;
    private String[] menuTextC;
    private String[] menuIconsC;
    private int menuIconX;
    private int introPos;
    private int menuTextX;
    private int menuMinY;
    private MenuItem[] modeButtons;
    private static int backgroundType;
    private String[] modeButtonLabels;
    private String[] modeButtonKeys;
    boolean[] buttonActive;
    private Image challengeImage;
    private Image[] backgroundImages;
    private int[] starX;
    private int[] starY;
    private static Image[] hudImages;
    private static Image arrowImage;
    private static Image arrowLeftImage;
    private static int arrowOffsetX;
    private static int arrowOffsetY;
    private static MenuItem titleAnimation;
    private String[] TitleStrings;
    private String titleAnimName;
    private boolean paused;
    private static int energy;
    private int collectedScore;
    public static int cur_cup_k;
    private MenuItem helper;
    private String[] helperStrings;
    private String helperAnimName;
    static int highlightIndex;
    static MenuItem[] buttonAnimations;
    static int cursorButton;
    static Image rIndexImage;
    AudioPlayer audio;
    boolean musicOn;

    private Image loadingImages[];

    /**
     * Only allocates two empty slots and clears the paused flag.
     */
    public void initLoadingImages() {
        loadingImages = new Image[2];
        paused = false;
    }

    public void drawTransition(Graphics graphics, boolean load) {
        // Action 1 plays while energy is not -1 and no load is requested; otherwise action 2
        // plays.
        if (energy != -1 && !load) {
            titleAnimation.setAction(1);
            titleAnimation.nextFrame();
            titleAnimation.paint((graphics), 105, 106);
        } else {
            titleAnimation.setAction(2);
            titleAnimation.nextFrame();
            titleAnimation.paint((graphics), 105, 106);
        }
        // The animation counts as finished once its frame reaches the last index.
        if (titleAnimation.frame >= titleAnimation.animation.frames.length - 1) {
            paused = false;
            // The restart values 1 and 16 match the start of each cycle used in drawIntro.
            if (energy == -1 || load) {
                changeScreen(21, 1, false);
                if (backgroundType == 0 || backgroundType == 2) {
                    depthIndex = 1;
                } else {
                    depthIndex = 16;
                }
                collectedScore = 0;
            }
            isPressMenu = false;
            // Reaching energy 0 saves screenId into gameState3 and drops energy to -1. The next
            // call then takes the restart branch above instead of repeating this one.
            if (energy == 0 && backgroundType != 2) {
                gameState3 = screenId;
                energy--;
                paused = false;
                changeScreen(21, 8, false);
            } else if (energy == 0 && backgroundType == 2) {
                gameState3 = screenId;
                energy--;
                paused = false;
                // The score must be strictly above CircleArray[8]; an equal score takes the else
                // branch.
                if (this.score > CircleArray[8]) {
                    if (gameState3 == 1) {
                        screenId = 1;
                    } else {
                        // The player is stopped and released only on the path to screen 3. The
                        // null check skips this when it has already been released.
                        if (audio != null) {
                            audio.stop();
                            audio = null;
                        }
                        screenId = 3;
                    }
                } else {
                    if (gameState3 == 1) {
                        screenId = 1;
                    } else {
                        changeScreen(8, 21, false);
                        paused = true;
                    }
                }
            }
        }
    }

    /**
     * TitleStrings, titleAnimName, helperStrings and helperAnimName must be set before this is
     * called.
     */
    public void initAnimations() {
        titleAnimation = new MenuItem(TitleStrings, titleAnimName, null);
        helper = new MenuItem(helperStrings, helperAnimName, null);
    }

    public void drawIntro(Graphics graphics) {
        titleAnimation.setAction(0);
        titleAnimation.nextFrame();
        titleAnimation.paint((graphics), 105, 106);
        if (titleAnimation.frame >= titleAnimation.animation.frames.length - 1) {
            // Types 0 and 2 cycle depthIndex through 1 to 15 and type 1 through 16 to 25.
            // CircleAdd counts wrap-arounds. On the second wrap, the start value is stored in
            // bestScore and saved, and the screen switches to 25, returning before resetCounters.
            depthIndex++;
            switch (backgroundType) {
                case 0:
                case 2:
                    if (depthIndex > 15) {
                        CircleAdd++;
                        if (CircleAdd == 2) {
                            bestScore = 1;
                            saveSettings();
                            screenId = 25;
                            return;
                        }
                        depthIndex = 1;
                    }
                    break;

                case 1:
                    if (depthIndex > 25) {
                        CircleAdd++;
                        if (CircleAdd == 2) {
                            bestScore = 16;
                            saveSettings();
                            screenId = 25;
                            return;
                        }
                        depthIndex = 16;
                    }
                    break;

                // Any other backgroundType just advances depthIndex, with no wrap and no limit.
                default:
                    break;
            }
            resetCounters();
            changeScreen(24, 4, true);
        }
    }

    public void loadMenuResources() {
        isLoaded = false;
        // A failed image load is ignored and leaves that image null.
        try {
            bgImage = Image.createImage("/title.png");
        } catch (Exception ex) {
        }
        floatingSprites = new MenuItem[6];
        floatingSprites[0] = new MenuItem(floatingSpriteData0, floatingSpriteNames[0], null);
        floatingSprites[1] = new MenuItem(floatingSpriteData1, floatingSpriteNames[1], null);
        floatingSprites[2] = new MenuItem(floatingSpriteData2, floatingSpriteNames[2], null);
        floatingSprites[3] = new MenuItem(floatingSpriteData3, floatingSpriteNames[3], null);
        floatingSprites[4] = new MenuItem(floatingSpriteData4, floatingSpriteNames[4], null);
        floatingSprites[5] = new MenuItem(floatingSpriteData5, floatingSpriteNames[5], null);
        spriteX = new int[6];
        lanes = new int[6];
        spriteX[0] = -20;
        spriteX[1] = -40;
        spriteX[2] = 260;
        spriteX[3] = 280;
        spriteX[4] = 0;
        spriteX[5] = 300;
        lanes[0] = 30;
        lanes[1] = 120;
        lanes[2] = 200;
        lanes[3] = 160;
        lanes[4] = 280;
        lanes[5] = 80;
        // The array is new, so the null check on slot 0 below always loads the background.
        menuImages = new Image[4];
        CircleAdd = 0;
        try {
            menuImages[1] = Image.createImage("/CaiDan_Image/menu.png");
            menuImages[2] = Image.createImage("/CaiDan_Image/1.png");
            menuImages[3] = Image.createImage("/CaiDan_Image/menuIndex.png");
        } catch (IOException ex) {
        }
        if (leftMenu == null) {
            leftMenu = new MenuItem(leftMenuItems, cursorAnimName, null);
        }
        if (menuImages[0] == null) {
            try {
                menuImages[0] = Image.createImage("/CaiDan_Image/bj_1.png");
            } catch (Exception ex) {
            }
        }
    }

    public void drawMainMenu(Graphics graphics) {
        graphics.drawImage(menuImages[0], 0, 0, 0);
        // Clip to the full screen before the stars so an earlier clip cannot hide them.
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 20; i++) {
            graphics.drawImage(backgroundImages[2], starX[i] - scrollX, starY[i] - scrollY, 0);
        }
        drawFloatingSprites(graphics);

        graphics.drawImage(bgImage, 120, 80, Graphics.VCENTER | Graphics.HCENTER);

        final int menuX = (240 - menuImages[1].getWidth()) / 2;
        // The item panel sits so that it plus the bottom bar's height reaches y = 320.
        final int menuY = 320 - menuImages[2].getHeight() - menuImages[3].getHeight();

        graphics.drawImage(menuImages[2], (240 - menuImages[2].getWidth()) / 2, menuY, 0);
        leftMenu.nextFrame();
        leftMenu.paint(graphics, menuX - 21, menuY + cursorRow * 22 + 29);

        graphics.drawImage(menuImages[3], (240 - menuImages[3].getWidth()) / 2, menuY - menuImages[3].getHeight() - 3, 0);
        // Transform 3 rotates the 24x20 top-left region of menuIndex by 180 degrees for the bottom
        // bar.
        graphics.drawRegion(menuImages[3], 0, 0, 24, 20, 3, (240 - menuImages[3].getWidth()) / 2, 320 - menuImages[3].getHeight(), 0);

        drawMenuItems(graphics, menuX, menuY + 18);
    }

    //Tọa độ x y là tọa độ x y của menu
    private void drawMenuItems(Graphics g, int menuX, int menuY) {
        // Four rows are visible at once, and menuOffset is the index in menuOrder of the top
        // visible one. moveCursorDown keeps menuOffset + 3 below menuOrder.length, so menuOrder[i]
        // stays in range.
        for (int i = menuOffset; i < (menuOffset + 4); i++) {
            drawMenuItem(g, menuX, menuY + (i - menuOffset) * 21, menuOrder[i]);
        }
        // drawMenuItem leaves the clip narrowed to the last row, so the full screen is restored
        // for later drawing.
        g.setClip(0, 0, 240, 320); //Vẽ lại toàn màm
    }

    private void drawMenuItem(Graphics g, int x, int y, int itemIndex) {
        g.setClip(x, y, 88, 21);
        // menuImages[1] is a vertical strip of 21-pixel rows, one per entry. Shifting it up by
        // itemIndex * 21 under an 88x21 clip shows only that row; for itemIndex 3 the strip is
        // drawn at y - 63, so its rows 63 to 83 fill the clip.
        g.drawImage(menuImages[1], x, y - itemIndex * 21, 0);
    }

    private int menuOffset; //Offset cho array menuOrder
    private int cursorRow; //Biến chọn của menu, tối đa là 3 (Bắt đầu từ 0 đến 3)

    private byte menuOrder[];

    private void initMenuOrder() {

        if (menuOrder != null) {
            return;
        }

        // The entries are row numbers in the menu strip, not positions; the locked list leaves out
        // row 3. The list is built only while menuOrder is null, so a later unlock takes effect
        // only after menuOrder is cleared.
        if (SaveData.extraMenuUnlocked) {
            menuOrder = new byte[]{0, 1, 3, 2, 5, 6, 7, 8};
        } else {
            menuOrder = new byte[]{0, 1, 2, 5, 6, 7, 8};
        }

        //Đưa menu về trạng thái chuẩn bị sẵn sàng
        cursorRow = 0;
    }

    private void moveCursorDown() {
        if (cursorRow < 3) {
            cursorRow++;
        } else if ((menuOffset < (menuOrder.length - 4))) {
            menuOffset++;
        }
    }

    private void moveCursorUp() {
        if (cursorRow > 0) {
            cursorRow--;
        } else if (menuOffset > 0) {
            menuOffset--;
        }
    }

    private MenuItem floatingSprites[];
    private String floatingSpriteNames[];
    private String floatingSpriteData0[];
    private String floatingSpriteData1[];
    private String floatingSpriteData2[];
    private String floatingSpriteData3[];
    private String floatingSpriteData4[];
    private String floatingSpriteData5[];
    private int spriteX[];
    private int lanes[];
    private static int CircleArray[];

    private void drawFloatingSprites(Graphics graphics) {
        // Wrapping at 270, beyond the 240-pixel screen, lets sprites leave fully before they
        // reappear. Right-moving sprites restart at -30 and left-moving ones at 270.
        final int vpWidth = 270;
        final int vpTopSize = 0;
        final int vpHeight = 320;

        floatingSprites[0].setAction(1);
        spriteX[0] += 8;
        if (spriteX[0] >= vpWidth) {
            spriteX[0] = -30;
            // % keeps the sign of nextInt(), so Math.abs is needed; the new lane is 0 to 319.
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
        // This sprite wraps at -80 rather than -30, so it stays off screen longer before
        // reappearing.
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

        // Painting happens after every position has been updated, so all sprites show their new
        // positions in the same frame.
        for (int i = 0; i < floatingSprites.length; i++) {
            floatingSprites[i].nextFrame();
            floatingSprites[i].paint(graphics, spriteX[i], lanes[i]);
        }

    }

    private Image leftMenuImage;

    private void drawLogoMenu(Graphics graphics) {
        final int cellWidth = leftMenuImage.getWidth();
        // leftMenuImage stacks four equal cells vertically. Cells are spaced 2 * cellHeight apart
        // on screen, while the image moves down only cellHeight per cell, so the clip picks out
        // cell i. With 40-pixel cells and i = 2, the clip starts at 240 and the image top is at
        // 160, so image rows 80 to 119 (cell 2) show.
        final int cellHeight = leftMenuImage.getHeight() >> 2;
        for (int i = 1; i < 4; i++) {
            graphics.setClip((240 - cellWidth) >> 1, 80 + i * cellHeight * 2, cellWidth, cellHeight);
            graphics.drawImage(leftMenuImage, 120, 80 + i * cellHeight, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, 240, 320);
        leftMenu.nextFrame();
        // The cursor uses the same 2 * cellHeight spacing as the cells, plus 10 pixels.
        leftMenu.paint(graphics, (240 - cellWidth) / 2 - 21, 80 + highlightIndex * cellHeight * 2 + 10);
        graphics.drawImage(hudImages[12], 3, 320 - arrowOffsetY, 0);
        graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
    }

    boolean buttonAnimating[];


    public void drawChallengeButtons(Graphics graphics) {
        final int offsetY = 0;
        final int offsetX = 0;

        if (cursorButton == 0) {
            if (buttonAnimating[0]) {
                buttonAnimations[1].nextFrame();
                buttonAnimations[1].setAction(2);
                buttonAnimations[1].paint(graphics, 90, 80 - offsetY);
                // The press animation (action 2) triggers its screen change at frame 5. Clearing
                // the flag makes it fire only once.
                if (buttonAnimations[1].frame >= 5) {
                    screenId = 21;
                    challengeImage = null;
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


        // musicOn picks which sprite, 4 or 3, fills slot 2. Pressing slot 2 only finishes its
        // animation; no screen change happens here.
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
        // Loaded on first use. If loading fails, the field stays null and loading is tried again
        // on the next frame.
        if (rIndexImage == null) {
            try {
                rIndexImage = Image.createImage("/r_index.png");
            } catch (Exception ex) {
            }
        }
        // The marker sits 40 pixels right of and 10 pixels above each button's position.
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


    private void drawPressAnyKey(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("Bấm phím bất kỳ để quay lại", 120, 160, Graphics.TOP | Graphics.HCENTER);
    }

    public void loadModeSelectResources() {
        if (menuImages[0] == null) {
            try {
                menuImages[0] = Image.createImage("/CaiDan_Image/bj_1.png");
            } catch (Exception ex) {
            }
        }
        if (blockImage == null) {
            try {
                blockImage = Image.createImage("/modeselect.png");
            } catch (Exception ex) {
            }
        }

        // The cursor sprite is created once and reused on later visits.
        if (animSprites[2] == null) {
            animSprites[2] = new MenuItem(menuIconsC, menuTextC[2], null);
        }

        cur_cup_k = 0;
        // Both arrays are reallocated on every call, so all pressed flags start false and the loop
        // always builds new buttons.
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

    public void drawModeSelect(Graphics graphics) {

        graphics.setColor(0x000000);
        graphics.drawImage(menuImages[0], 0, 0, 0);
        // Subtraction binds tighter than >>, so this is (240 - width) / 2, which centres the image
        // horizontally.
        graphics.drawImage(blockImage, 240 - blockImage.getWidth() >> 1, 5, 0);
        for (int i = 0; i < 20; i++) {
            graphics.drawImage(backgroundImages[2], starX[i] - scrollX, starY[i] - scrollY, 0);
        }
        moveStars();
        if (backgroundType == 0) {
            if (buttonActive[0]) {
                animSprites[2].transform = 1;
                animSprites[2].nextFrame();
                animSprites[2].setAction(5);
                animSprites[2].paint(graphics, introPos, menuMinY);

                modeButtons[0].nextFrame();
                modeButtons[0].setAction(2);
                modeButtons[0].transform = 2;
                modeButtons[0].paint(graphics, 120, 80);
                // The sprite slides 14 pixels per frame, and the screen changes once introPos
                // reaches 210.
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
                animSprites[2].paint(graphics, introPos, menuMinY);

                modeButtons[1].nextFrame();
                modeButtons[1].setAction(2);
                modeButtons[1].transform = 2;
                modeButtons[1].paint(graphics, 120, 160);
                introPos += 14;
                if (introPos >= 210) {
                    changeScreen(2, 4, true);
                    buttonActive[0] = false;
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
                animSprites[2].paint(graphics, introPos, menuMinY);

                modeButtons[2].nextFrame();
                modeButtons[2].setAction(2);
                modeButtons[2].transform = 2;
                modeButtons[2].paint(graphics, 120, 240);
                introPos += 14;
                if (introPos >= 210) {
                    ascending = true;
                    changeScreen(2, 4, false);
                    buttonActive[0] = false;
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
        // The idle cursor is drawn only while no button is pressed; its row follows
        // backgroundType.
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

    private String help_text2;
    private String[] challengeTextStrings;

    private StringBuffer textBuffer;
    private int menu_items_per_line;
    private int page_index;
    private int num_of_page;
    int firstLine;
    int lastLine;

    private void drawChallengeText(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        textBuffer.append("Chế độ thử thách ").append(SaveData.challengeValue).append(SaveData.challengeSuffix);
        help_text2 = TextUtil.replace(textBuffer.toString(), "####", "Mở chế độ thử thách");
        challengeTextStrings = TextUtil.wrapText(help_text2, 180);
        // The text is rebuilt every frame. Emptying the buffer here stops the next frame from
        // appending to this one.
        textBuffer.delete(0, textBuffer.length());
        // Lines per page is 280 over the font height; a 14-pixel font gives 20. num_of_page holds
        // the index of the last page. 45 lines give 45 / 20 = 2, so pages 0 to 2. 40 lines also
        // give 2, and the decrement brings it to 1, so pages 0 to 1.
        menu_items_per_line = 280 / smallFont.getHeight();
        num_of_page = (challengeTextStrings.length / menu_items_per_line);
        if (challengeTextStrings.length % menu_items_per_line == 0) {
            num_of_page--;
        }
        graphics.setFont(smallFont);
        graphics.setColor(0xffffff);


        firstLine = page_index * menu_items_per_line;
        lastLine = (page_index * menu_items_per_line) + menu_items_per_line;
        for (int i = firstLine; i < lastLine; i++) {
            if (lastLine > challengeTextStrings.length) {
                lastLine = challengeTextStrings.length;
            }

            // The same precedence applies, so each line is centred: (240 - width) / 2.
            final int x = 240 - smallFont.stringWidth(challengeTextStrings[i]) >> 1;
            // y depends on the line's position within the current page, so every page starts at y
            // = 15.
            final int y = 15 + (i % menu_items_per_line) * smallFont.getHeight();
            graphics.drawString(challengeTextStrings[i], x, y, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // Pages are shown 1-based, so both page_index and num_of_page get one added.
        String text = new StringBuffer().append("←").append(page_index + 1).append("/").append("").append(num_of_page + 1).append("→").toString();
        graphics.setColor(0xff0000);
        graphics.drawString(text, (240 - smallFont.stringWidth(text)) / 2, 320 - arrowOffsetY, 0);
        // The left arrow is hidden while isPressMenu is set.
        if (!isPressMenu) {
            graphics.drawImage(arrowLeftImage, 3, 320 - arrowOffsetY, 0);
        }
        graphics.drawImage(arrowImage, 240 - arrowOffsetX - 3, 320 - arrowOffsetY, 0);
    }
}
