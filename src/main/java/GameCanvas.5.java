import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    static int returnScreen;
    static int previousScreen;
    static final Font font;
    private int scrollX;
    private int scrollY;
    private int screenId;
    private int animTick;
    private static int difficulty;
    private int depthIndex;
    private int bonusStep;
    private Random random;
    private int frameCounter;
    Image splashImage;
    private int frames;
    private int menuOffsetW;
    private int bonusTimer;
    private Image hookImage;
    private Image bgImage;
    private String []menuLabels2;
    private String []labels2;
    private String []hintLabels;
    private String []helpLabels;
    private String []buttonLabels;
    private int []lanes;
    private static Command backCommand;
    private static int backgroundType;
    private Image []backgroundImages;
    private static int menuIndex;
    private boolean paused;
    private static int energy;
    private boolean dialogOpen2;
    private int collectedScore;
    private boolean flashing;
    private int baseRate;
    private boolean autoFlag;
    private boolean recovering;
    public int inputMode;
    private int boost;
    private MenuItem player;
    private int gameState;
    private int halfWidth;
    private int halfHeight;
    private int playerX;
    private int playerY;
    private String []animB;
    private String []animC;
    private String []animNames;
    static boolean jumpHeld;
    static boolean downHeld;
    static boolean dashHeld;
    static boolean boostHeld;
    private boolean flagB;
    private int backgroundFrame;
    private int []fishX;
    private int []fishY;
    private int countLow;
    /**
     * Per-sprite animation state: 0 and 1 are the two facings (1 for positive dirX), 2 and 3 turn
     * toward 1 and 0, and 4 and 5 are hit states that settle to 0 and 1.
     */
    private int []fishState;
    private int countMid;
    private int countHigh;
    private int countRare;
    private int []itemCounts;
    private Effect []effects;
    private int countSpecial;
    private int countExtra;
    private Sprite []sprites;
    private String []spriteNameBuffer;
    private static int []unlockFlags;
    private static boolean bonusActive;
    private static int []enemyTypeIdx;
    private boolean bossMode;
    private static byte []dataBlockA;
    private static byte []dataBlockB;
    static PakFile resourcePak;
    private static int []stageKindA;
    private static int []goalScores;
    private static int []bonusScores;
    private static int []extraScores;
    private static int []itemLimits;
    private static int []stageHeights;
    private static int []spawnIntervals;
    private static int []stageLimits;
    private static String []stageDataA;
    private static String []stageDataB;
    private static String []stageHints;
    private static int []enemyKind;
    private static int []enemyWidth;
    private static int []enemyHeight;
    private static int []enemyHp;
    private static int []enemyMoveType;
    private static int []enemyPoints;
    private static int []enemyDrop;
    private static String []npcNameA;
    private static String []npcNameB;
    static String pakPath;

    /**
     * Acts only once the player's current animation has reached its last frame. States 2 and 5
     * settle to 1 and states 3 and 4 settle to 0. States 10 and 11 grow the player one size: state
     * 10 lands in 0 and state 11 lands in 1. At baseRate 2 they stay as they are, but autoFlag is
     * still cleared.
     */
    public void advanceStage3() {
        if (this.player.animation != null && this.player.frameIndex >= this.player.animation.frames.length - 1) {
            if (gameState == 2 || gameState == 5) {
                this.player.setAnimation(1);
                gameState = 1;
            }
            if (gameState == 3 || gameState == 4) {
                this.player.setAnimation(0);
                gameState = 0;
            }
            if (gameState == 10 || gameState == 11) {
                switch (baseRate) {
                    case 0:
                        this.player = new MenuItem(this.animB, this.animNames[1], null);
                        this.dialogOpen2 = false;
                        baseRate = 1;
                        computeItemCounts(baseRate);
                        this.recovering = true;
                        if (gameState == 10) {
                            gameState = 0;
                            break;
                        }
                        gameState = 1;
                        break;
                    case 1:
                        this.player = new MenuItem(this.animC, this.animNames[2], null);
                        this.dialogOpen2 = false;
                        baseRate = 2;
                        computeItemCounts(baseRate);
                        this.recovering = true;
                        if (gameState == 10) {
                            gameState = 0;
                        } else {
                            gameState = 1;
                        }
                        // Reaching the largest size also jumps to screen 7, with returnScreen
                        // saved first, if unlock flag 4 is unset on background type 0.
                        if (unlockFlags[4] == 0 && backgroundType == 0) {
                            returnScreen = screenId;
                            changeScreen(21, 7, false);
                        }
                        break;
                }
            }
            this.autoFlag = false;
        }
    }
    /**
     * The camera moves inputMode + boost pixels per call and only when the player leaves a dead
     * zone of screen x 100 to 140 and screen y 120 to 200. Scroll is clamped to 0 through image
     * width - 240 and height - 320. For example, a 720-pixel-wide image allows scrollX up to 480.
     * Background type 0 measures image 0 and every other type measures image 4.
     */
    public void scrollCamera() {
        if (playerX - this.scrollX < 100 && this.scrollX > 0) {
            this.scrollX -= inputMode + boost;
            if (this.scrollX < 0) {
                this.scrollX = 0;
            }
        }
        if (backgroundType == 0) {
            // If the image is narrower than 240 the upper limit is negative, so this test fails
            // and no right scroll happens.
            if (playerX - this.scrollX > 140 && this.scrollX < this.backgroundImages[0].getWidth() - 240) {
                this.scrollX += inputMode + boost;
                if (this.scrollX > this.backgroundImages[0].getWidth() - 240) {
                    this.scrollX = this.backgroundImages[0].getWidth() - 240;
                }	
            }
        } else {
            if (playerX - this.scrollX > 140 && this.scrollX < this.backgroundImages[4].getWidth() - 240) {
                this.scrollX += inputMode + boost;
                if (this.scrollX > this.backgroundImages[4].getWidth() - 240) {
                    this.scrollX = this.backgroundImages[4].getWidth() - 240;
                }
            }
        }
        if (playerY - this.scrollY < 120 && this.scrollY > 0) {
            this.scrollY -= inputMode + boost;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
        }
        if (backgroundType == 0) {
            if (playerY - this.scrollY > 200 && this.scrollY < this.backgroundImages[0].getHeight() - 320) {
                this.scrollY += inputMode + boost;
                if (this.scrollY > this.backgroundImages[0].getHeight() - 320) {
                    this.scrollY = this.backgroundImages[0].getHeight() - 320;
                }
            }
        } else {
            if (playerY - this.scrollY > 200 && this.scrollY < this.backgroundImages[4].getHeight() - 320) {
                this.scrollY += inputMode + boost;
                if (this.scrollY > this.backgroundImages[4].getHeight() - 320) {
                    this.scrollY = this.backgroundImages[4].getHeight() - 320;
                }
            }
        }	
    }
    public void loadNpcData() {
        int count;

        pakPath = "/oe_360.pak";
        resourcePak = new PakFile(pakPath, true);
        GameCanvas.dataBlockB = this.resourcePak.readFile("/npc.dat");

        // the first two bytes hold the record count
        count = ((dataBlockB[0] << 8) | (dataBlockB[1] & 255));
        GameCanvas.enemyKind = new int[count];
        GameCanvas.enemyWidth = new int[count];
        GameCanvas.enemyHeight = new int[count];
        GameCanvas.enemyHp = new int[count];
        GameCanvas.enemyMoveType = new int[count];
        GameCanvas.enemyPoints = new int[count];
        GameCanvas.enemyDrop = new int[count];
        GameCanvas.npcNameA = new String[count];
        GameCanvas.npcNameB = new String[count];

        // Receives the first text field of each record, which is not kept.
        String []da = new String[count];
        splitFields("/npc.das", da, GameCanvas.npcNameA, GameCanvas.npcNameB, null, null);

        for (int index = 0; index < count; index++) {
            // Columns are read in file order, which differs from the field order here: points is
            // column 3 and hp is column 5.
            GameCanvas.enemyKind[index] = readDataB(index, 0);
            GameCanvas.enemyWidth[index] = readDataB(index, 1);
            GameCanvas.enemyHeight[index] = readDataB(index, 2);
            GameCanvas.enemyPoints[index] = readDataB(index, 3);
            GameCanvas.enemyDrop[index] = readDataB(index, 4);
            GameCanvas.enemyHp[index] = readDataB(index, 5);
            GameCanvas.enemyMoveType[index] = readDataB(index, 6);

            da[index] = null;
        }
    }
    /**
     * itemCounts and the group counts must already be set, because assignSprite reads them for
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
            // Math.abs is applied after the remainder, so the result is always 0 to 99 even for
            // Integer.MIN_VALUE.
            if (Math.abs(this.random.nextInt() % 100) >= 50) {
                // Sprites start off-screen on the left or the right with even odds, at a world y
                // of 0 to 399.
                this.fishX[index] = -120;
            } else {
                this.fishX[index] = 340;	
            }
            this.fishY[index] = Math.abs(this.random.nextInt() % 400);
            this.fishState[index] = 0;
        }
        for (int index = 0; index < count; index++) {
            // The direction is chosen before assignSprite so the facing state (1 for positive
            // dirX, otherwise 0) is ready when the sprite is set up.
            this.sprites[index].direction = Math.abs(this.random.nextInt() % StageTiles.dirX.length);
            if (StageTiles.dirX[this.sprites[index].direction] > 0) {
                this.fishState[index] = 1;
            } else {
                this.fishState[index] = 0;
            }
            assignSprite(index);
        }
    }
    /**
     * Sprites are split into consecutive groups sized countLow, countMid, countHigh, countRare,
     * countSpecial and countExtra, and group g takes NPC record itemCounts[g]. Indexes past the
     * last group fall back to group 0's record. spriteNameBuffer is one shared array whose slot 0
     * is overwritten on every call.
     */
    public void assignSprite(int index) {
        if (index < this.countLow) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[0]];
            this.sprites[index].setup(enemyKind[this.itemCounts[0]], enemyWidth[this.itemCounts[0]], enemyHeight[this.itemCounts[0]], enemyHp[this.itemCounts[0]], enemyMoveType[this.itemCounts[0]], enemyPoints[this.itemCounts[0]], enemyDrop[this.itemCounts[0]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[0]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow && index < this.countLow + this.countMid) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[1]];
            this.sprites[index].setup(enemyKind[this.itemCounts[1]], enemyWidth[this.itemCounts[1]], enemyHeight[this.itemCounts[1]], enemyHp[this.itemCounts[1]], enemyMoveType[this.itemCounts[1]], enemyPoints[this.itemCounts[1]], enemyDrop[this.itemCounts[1]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[1]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid && index < this.countLow + this.countMid + this.countHigh) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[2]];
            this.sprites[index].setup(enemyKind[this.itemCounts[2]], enemyWidth[this.itemCounts[2]], enemyHeight[this.itemCounts[2]], enemyHp[this.itemCounts[2]], enemyMoveType[this.itemCounts[2]], enemyPoints[this.itemCounts[2]], enemyDrop[this.itemCounts[2]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[2]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid + this.countHigh && index < this.countLow + this.countMid + this.countHigh + this.countRare) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[3]];
            this.sprites[index].setup(enemyKind[this.itemCounts[3]], enemyWidth[this.itemCounts[3]], enemyHeight[this.itemCounts[3]], enemyHp[this.itemCounts[3]], enemyMoveType[this.itemCounts[3]], enemyPoints[this.itemCounts[3]], enemyDrop[this.itemCounts[3]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[3]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[4]];
            this.sprites[index].setup(enemyKind[this.itemCounts[4]], enemyWidth[this.itemCounts[4]], enemyHeight[this.itemCounts[4]], enemyHp[this.itemCounts[4]], enemyMoveType[this.itemCounts[4]], enemyPoints[this.itemCounts[4]], enemyDrop[this.itemCounts[4]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[4]], this.fishX[index], this.fishY[index]);			
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[5]];
            this.sprites[index].setup(enemyKind[this.itemCounts[5]], enemyWidth[this.itemCounts[5]], enemyHeight[this.itemCounts[5]], enemyHp[this.itemCounts[5]], enemyMoveType[this.itemCounts[5]], enemyPoints[this.itemCounts[5]], enemyDrop[this.itemCounts[5]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[5]], this.fishX[index], this.fishY[index]);
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
            this.spriteNameBuffer[0] = npcNameA[this.itemCounts[0]];
            this.sprites[index].setup(enemyKind[this.itemCounts[0]], enemyWidth[this.itemCounts[0]], enemyHeight[this.itemCounts[0]], enemyHp[this.itemCounts[0]], enemyMoveType[this.itemCounts[0]], enemyPoints[this.itemCounts[0]], enemyDrop[this.itemCounts[0]], this.spriteNameBuffer, this.npcNameB[this.itemCounts[0]], this.fishX[index], this.fishY[index]);
        }	
    }
    /**
     * Uses the same grouping as assignSprite, but an index past the last group always reports no
     * change rather than falling back to group 0.
     */
    private boolean spriteTypeChanged(int index) {
        boolean changed;

        changed = false;		
        if (index < this.countLow) {
            if (this.sprites[index].kind != enemyKind[this.itemCounts[0]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow && index < this.countLow + this.countMid) {
            if (this.sprites[index].kind != enemyKind[this.itemCounts[1]]) {
                changed = true; 
            } else {
                changed = false;
            }	
        } else if (index >= this.countLow + this.countMid && index < this.countLow + this.countMid + this.countHigh) {
            if (this.sprites[index].kind != enemyKind[this.itemCounts[2]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow + this.countMid + this.countHigh && index < this.countLow + this.countMid + this.countHigh + this.countRare) {
            if (this.sprites[index].kind != enemyKind[this.itemCounts[3]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial) {
            if (this.sprites[index].kind != enemyKind[this.itemCounts[4]]) {
                changed = true; 
            } else {
                changed = false;
            }
        } else if (index >= this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial && index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
            if (this.sprites[index].kind != enemyKind[this.itemCounts[5]]) {
                changed = true; 
            } else {
                changed = false;
            }		
        }
        return changed;
    }
    public void paintSprites(Graphics graphics) {
        // Only the first backgroundFrame sprites are positioned and drawn, so backgroundFrame must
        // not exceed the sprite array length. Screen position is world position minus scroll.
        for (int index = 0; index < this.backgroundFrame; index++) {
            this.sprites[index].screenX = this.fishX[index] - this.scrollX;
            this.sprites[index].screenY = this.fishY[index] - this.scrollY;
            this.sprites[index].animator.setAnimation(this.fishState[index]);
            this.sprites[index].paint(graphics);
        }
    }
    public void updateSprites() {
        int xbound;
        int ybound;
        this.frameCounter++;

        // Random turning starts only after 30 frames and is suspended during the bonus. Sprites of
        // size class 4 never turn this way.
        if (this.frameCounter > 30 && !bonusActive) {
            for (int index = 0; index < this.backgroundFrame; index++) {
                if (this.sprites[index].turnTimer == 0 && this.sprites[index].sizeClass != 4) {
                    this.sprites[index].direction = 0;
                    this.sprites[index].direction = Math.abs(this.random.nextInt() % StageTiles.dirX.length);
                    // The next turn comes 30 to 119 frames later.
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
        for (int index = 0; index < this.backgroundFrame; index++) {
            // Sprites flee only from a player at least their size.
            if (this.sprites[index].sizeClass <= this.baseRate) {				
                if (this.sprites[index].fleeTimer == 0 && this.sprites[index].fleeFlag == 1 && !bonusActive) {
                    if (collidesWithFish(index)) {
                        // Flee time is 9 to 28 frames and is also added to the speed while it
                        // runs.
                        this.sprites[index].fleeTimer = 9 + Math.abs(this.random.nextInt() % 20);

                        // turn around when facing the other way than the player
                        if (this.fishState[index] % 2 != gameState % 2) {
                            // Flipping by 9 pairs each entry of StageTiles.dirX with the one 9
                            // places away, so the table must hold at least 18 entries or direction
                            // + 9 runs past its end.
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
            // The bonus freezes movement, but edge wrapping below still runs.
            if (!bonusActive) {
                if (this.sprites[index].fleeTimer != 0) {
                    // Direction values are in thousandths and the multiply happens before the
                    // divide so small components survive: speed 4 with fleeTimer 20 gives 12, and
                    // a dirX of 707 moves 12 * 707 / 1000 = 8 pixels.
                    this.fishX[index] += ((this.sprites[index].speed + this.sprites[index].fleeTimer) / 2) * StageTiles.dirX[this.sprites[index].direction] / 1000;
                    this.fishY[index] += ((this.sprites[index].speed + this.sprites[index].fleeTimer) / 2) * StageTiles.dirY[this.sprites[index].direction] / 1000;

                    if (this.sprites[index].fleeTimer > 0) {
                        this.sprites[index].fleeTimer--;
                    }
                } else {
                    // Size class 4 swims straight along x at its raw speed and stands still while
                    // in turning states 2 or 3.
                    if (this.sprites[index].sizeClass == 4) {
                        if (this.fishState[index] == 1 || this.fishState[index] == 5) {
                            this.fishX[index] += this.sprites[index].speed;
                        }
                        if (this.fishState[index] == 0 || this.fishState[index] == 4) {
                            this.fishX[index] -= this.sprites[index].speed;
                        }
                    } else {
                        // A fresh turn adds turnTimer / 20 to the speed, so a timer of up to 119
                        // adds at most 5 and the boost fades to nothing as the timer runs down.
                        this.fishX[index] += (this.sprites[index].speed + this.sprites[index].turnTimer / 20) * StageTiles.dirX[this.sprites[index].direction] / 1000;
                        this.fishY[index] += (this.sprites[index].speed + this.sprites[index].turnTimer / 20) * StageTiles.dirY[this.sprites[index].direction] / 1000;
                    }
                    if (this.sprites[index].turnTimer > 0) {
                        this.sprites[index].turnTimer--;
                    }
                }
            }
            // A zero-height background would make the random respawn y below divide by zero.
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
                this.fishX[index] = xbound;
                if (this.sprites[index].sizeClass == 4) {
                    this.fishY[index] = Math.abs(this.random.nextInt() % ybound);
                }
                if (baseRate != 0) {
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
                if (baseRate != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            if (this.fishY[index] < -10) {
                this.fishY[index] = ybound;
                if (baseRate != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            if (this.fishY[index] > ybound) {
                this.fishY[index] = -10;
                if (baseRate != 0) {
                    if (spriteTypeChanged(index)) {
                        assignSprite(index);
                    }
                }
            }
            // The box is 60x40, 80x60 or 100x80 for baseRate 0, 1 or 2. Any other baseRate keeps
            // the previous values.
            if (baseRate == 0) {
                halfWidth = 60;
                halfHeight = 40;
            } else if (baseRate == 1) {
                halfWidth = 80;
                halfHeight = 60;
            } else if (baseRate == 2) {
                halfWidth = 100;
                halfHeight = 80;
            }
            // Only size classes below 7 can touch the player.
            if (this.sprites[index].sizeClass < 7) {
                if (playerCollidesFish(index)) {
                    if (baseRate >= this.sprites[index].sizeClass && !flashing) {
                        if (hookCollidesFish(index)) {
                            showMenu();

                            // effects is indexed by sprite, so it needs at least backgroundFrame
                            // entries.
                            this.effects[index].x = this.effects[index].startX = this.sprites[index].screenX;
                            this.effects[index].y = this.effects[index].startY = this.sprites[index].screenY;
                            this.effects[index].active = true;
                            this.effects[index].popupValue = this.sprites[index].popupValue;

                            collectedScore += this.sprites[index].points;

                            // When the unlock condition holds, both screen changes run in this
                            // order, 7 first and then 24.
                            if (collectedScore >= difficulty) {
                                if (unlockFlags[4] == 0 && backgroundType == 0) {
                                    returnScreen = screenId;
                                    changeScreen(21, 7, false);	
                                }
                                if (backgroundType == 1) {
                                    collectedScore= 0;
                                    bonusTimer = 0;
                                    menuOffsetW = 0;
                                    changeScreen(21, 24, false);
                                } else {				
                                    collectedScore = 0;
                                    changeScreen(21, 24, false);
                                }
                            }	
                            checkScoreGoal();

                            // Eaten sprites come back at -20 or 490, not the -120 or 340 used at
                            // start-up.
                            if (Math.abs(this.random.nextInt() % 100) < 50) {
                                this.fishX[index] = -20;
                            } else {
                                this.fishX[index] = 490;	
                            }
                            this.fishY[index] = Math.abs(this.random.nextInt() % 400);
                        }

                    } else if (baseRate < this.sprites[index].sizeClass && !recovering && !flashing) {
                        if (fishCollidesHook(index)) {
                            // A sprite already in hit state 4 or 5 is ignored, so one contact
                            // costs only one energy point.
                            if (this.fishState[index] != 4 && this.fishState[index] != 5) { 
                                if (this.fishState[index] == 0 || this.fishState[index] == 3) {
                                    this.fishState[index] = 4;
                                    this.sprites[index].animator.frameIndex = 1;
                                } else {
                                    if (this.fishState[index] == 1 || this.fishState[index] == 2) {
                                        this.fishState[index] = 5;
                                        this.sprites[index].animator.frameIndex = 1;
                                    }
                                }
                                // The loss of energy, clearing of held input, reset of the player
                                // and saving of settings all happen together, before the next
                                // frame.
                                energy--;

                                bossMode = false;
                                paused = true;

                                flagB = false;
                                dashHeld = false;
                                boostHeld = false;

                                downHeld = false;
                                jumpHeld = false;

                                recovering = true;
                                // Screen x 120 is inside the camera's dead zone, so the view does
                                // not jump. The y value is a world coordinate.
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
            // Sprites past the last group never have their animation reset here.
            if (index < this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra) {
                try {
                    // Any exception, such as one from a sprite with no animation, is ignored and
                    // leaves that sprite's state unchanged.
                    if (this.sprites[index].animator.frameIndex >= this.sprites[index].animator.animation.frames.length - 1) {
                        this.sprites[index].animator.frameIndex = 0;
                        // Turning state 2 and hit state 5 settle to 1, and turning state 3 and hit
                        // state 4 settle to 0.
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
    public void loadStageData() {
        int count;

        pakPath = "/oe_360.pak";
        resourcePak = new PakFile(GameCanvas.pakPath, true);			
        GameCanvas.dataBlockA = this.resourcePak.readFile("/stage.dat");

        // the first two bytes hold the record count
        count = ((dataBlockA[0] << 8) | (dataBlockA[1] & 255));
        GameCanvas.stageKindA = new int[count];
        GameCanvas.goalScores = new int[count];
        GameCanvas.bonusScores = new int[count];
        GameCanvas.extraScores = new int[count];
        GameCanvas.itemLimits = new int[count];
        GameCanvas.stageHeights = new int[count];
        GameCanvas.spawnIntervals = new int[count];
        GameCanvas.stageLimits = new int[count];
        GameCanvas.stageDataA = new String[count];
        GameCanvas.stageDataB = new String[count];
        GameCanvas.stageHints = new String[count];

        splitFields("/stage.das", GameCanvas.stageDataA, GameCanvas.stageDataB, GameCanvas.stageHints, null, null);

        for (int index = 0; index < count; index++) {
            // Column order in stage.dat is fixed: 0 kind, 1 goal score, 2 bonus score, 3 extra
            // score, 4 item limit, 5 height, 6 spawn interval, 7 limit.
            GameCanvas.stageKindA[index] = readDataA(index, 0);
            GameCanvas.goalScores[index] = readDataA(index, 1);
            GameCanvas.bonusScores[index] = readDataA(index, 2);
            GameCanvas.extraScores[index] = readDataA(index, 3);
            GameCanvas.itemLimits[index] = readDataA(index, 4);
            GameCanvas.stageHeights[index] = readDataA(index, 5);
            GameCanvas.spawnIntervals[index] = readDataA(index, 6);
            GameCanvas.stageLimits[index] = readDataA(index, 7);				
        }

        // One record index per sprite group, matching the six group counts used by assignSprite.
        this.itemCounts = new int[6];
        GameCanvas.enemyTypeIdx = new int[5];
    }
}
