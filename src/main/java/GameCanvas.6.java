import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布 - 核心游戏循环、渲染、输入处理
 * 管理游戏各阶段画面切换，处理用户输入，驱动游戏主循环
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
   static int lastScreen;
   static int auxState;
   private static boolean soundReady;
   static final Font font;
   private int scrollX;
   private int scrollY;
   private int screenId;
   private static int difficulty;
   private int depthIndex;
   private int bonusStep;
   private Random random;
   private int tickCount;
   private static boolean confirmPending;
   private int frame;
   private int gameTick;
   private int timeLeft;
   private int timeLimit;
   private int levelCounter;
   private byte[] menuOrder;
   private String[] textPages;
   private String[] menuTexts;
   private String[] infoLines;
   private String[] messageLines;
   private Image backgroundImage;
   private Image titleImage;
   private static int bestScore;
   private static int coinCount;
   private static int lastTotal;
   static Actor[] animSprites;
   private int introPhase;
   private int introPos;
   private int animFrame;
   private static int backgroundType;
   private static Image[] hudImages;
   private static Image arrowImage;
   private static int optionIndex;
   private static int optionCount;
   private boolean paused;
   private static int energy;
   private boolean dialogOpen2;
   private int collectedScore;
   public static int chosenSpeed;
   private boolean flashing;
   private int baseRate;
   private boolean recovering;
   private Actor player;
   private int gameState;
   private int playerX;
   private int playerY;
   static boolean jumpHeld;
   static boolean attackHeld;
   static boolean dashHeld;
   static boolean boostHeld;
   boolean dialogOpen;
   private boolean flagB;
   private int backgroundFrame;
   private int countLow;
   private int countMid;
   private int countHigh;
   private int countRare;
   private int[] itemCounts;
   private Effect[] effects;
   private int countSpecial;
   private int countExtra;
   private static boolean hitFlash;
   private static int buttonTimer;
   private String[] spriteNameBuffer;
   private static int[] unlockFlags;
   private static boolean bonusActive;
   private int nextMode;
   private Sprite[] enemies;
   private static int[] enemyTypeIdx;
   private int[] enemyX;
   private int[] enemyY;
   private boolean[] enemyActive;
   private boolean spawnBlocked;
   private int activeCount;
   private boolean boostActive;
   private boolean bossMode;
   private int boostTimer;
   private int bossTimer;
   private static byte[] dataBlockA;
   private static byte[] dataBlockB;
   private static byte[] dataSizesA;
   private static byte[] dataSizesB;
   private static int[] goalScores;
   private static int[] bonusScores;
   private static int[] extraScores;
   private static int[] itemLimits;
   private static int[] spawnIntervals;
   private static int[] stageLimits;
   private static String[] stageDataA;
   private static String[] stageDataB;
   private static String[] stageHints;
   private static String[] itemData;
   private static String[] percentData;
   private static String[] waveIndexData;
   private static int[] enemyKind;
   private static int[] enemyWidth;
   private static int[] enemyHeight;
   private static int[] enemyHp;
   private static int[] enemyMoveType;
   private static int[] enemyAttack;
   private static int[] enemyDrop;
   private static String[] npcNameA;
   private static String[] npcNameB;
   private int pageIndex;
   static int highlightIndex;
   private Image leftMenuImage;
   static int cursorButton;
   SoundPlayer audio;
   boolean musicOn;
   private int menuOffset;

   public void loadStage(int stage) {
      // Both counters start at the same value, scaled by 3600; a stage limit of 2 gives 7200.
      this.timeLeft = this.timeLimit = stageLimits[stage] * 3600;
      difficulty = goalScores[stage] + bonusScores[stage] + extraScores[stage];
      this.backgroundFrame = itemLimits[stage];

      // Stage strings are '/'-separated numeric fields; too few fields or a non-number makes the
      // parse below throw.
      itemData = splitFields(stageDataA[stage], 200, '/');
      percentData = splitFields(stageDataB[stage], 200, '/');

      // The length of itemCounts decides how many leading item fields are read.
      for (int i = 0; i < this.itemCounts.length; ++i) {
         this.itemCounts[i] = Integer.parseInt(itemData[i]);
      }

      // Only the first six percent fields are used here, and backgroundFrame is replaced by the
      // rounded-down total, so the effect pool below is sized from that total, not the raw limit.
      this.computeItemCounts(0);
      // A total of zero falls back to twelve effects; drawParticles makes the same choice, so the
      // two must stay in step.
      if (this.backgroundFrame == 0) {
         this.effects = new Effect[12];
      } else {
         this.effects = new Effect[this.backgroundFrame];
      }

      for (int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = new Effect();
      }

   }

   /**
    * Each count is backgroundFrame * percent / 100, rounded down, reading percentData[stage*6] to
    * [stage*6+5]. With 10 and 25/25/25/25/0/0, each share is 2 and backgroundFrame becomes 8.
    */
   private void computeItemCounts(int stage) {
      this.countLow = this.backgroundFrame * Integer.parseInt(percentData[stage * 6 + 0]) / 100;
      this.countMid = this.backgroundFrame * Integer.parseInt(percentData[stage * 6 + 1]) / 100;
      this.countHigh = this.backgroundFrame * Integer.parseInt(percentData[stage * 6 + 2]) / 100;
      this.countRare = this.backgroundFrame * Integer.parseInt(percentData[stage * 6 + 3]) / 100;
      this.countSpecial = this.backgroundFrame * Integer.parseInt(percentData[stage * 6 + 4]) / 100;
      this.countExtra = this.backgroundFrame * Integer.parseInt(percentData[stage * 6 + 5]) / 100;
      this.backgroundFrame = this.countLow + this.countMid + this.countHigh + this.countRare + this.countSpecial + this.countExtra;
   }

   /**
    * Builds ten enemy slots; the first four hint fields pick one type for each pair of slots 0-1,
    * 2-3, 4-5 and 6-7.
    */
   public void initEnemies(int stage) {
      this.enemies = new Sprite[10];

      int i;
      for (i = 0; i < 10; ++i) {
         this.enemies[i] = new Sprite();
      }

      this.enemyX = new int[10];
      this.enemyY = new int[10];
      this.enemyActive = new boolean[10];
      waveIndexData = splitFields(stageHints[stage], 200, '/');

      for (i = 0; i < 4; ++i) {
         enemyTypeIdx[i] = Integer.parseInt(waveIndexData[i]);
      }

      // Start positions lie outside the top-left edge, so idle slots are not on screen.
      for (i = 0; i < 9; ++i) {
         this.enemyX[i] = -40;
         this.enemyY[i] = -39;
      }

      // each enemy type fills two adjacent slots
      for (i = 0; i < 8; i += 2) {
         this.spriteNameBuffer[0] = npcNameA[enemyTypeIdx[i / 2]];
         // Both slots of a pair share the type data and the start position of the even slot.
         this.enemies[i].init(enemyKind[enemyTypeIdx[i / 2]], enemyWidth[enemyTypeIdx[i / 2]], enemyHeight[enemyTypeIdx[i / 2]],
               enemyHp[enemyTypeIdx[i / 2]], enemyMoveType[enemyTypeIdx[i / 2]], enemyAttack[enemyTypeIdx[i / 2]],
               enemyDrop[enemyTypeIdx[i / 2]], this.spriteNameBuffer, npcNameB[enemyTypeIdx[i / 2]], this.enemyX[i], this.enemyY[i]);
         this.enemies[i + 1].init(enemyKind[enemyTypeIdx[i / 2]], enemyWidth[enemyTypeIdx[i / 2]], enemyHeight[enemyTypeIdx[i / 2]],
               enemyHp[enemyTypeIdx[i / 2]], enemyMoveType[enemyTypeIdx[i / 2]], enemyAttack[enemyTypeIdx[i / 2]],
               enemyDrop[enemyTypeIdx[i / 2]], this.spriteNameBuffer, npcNameB[enemyTypeIdx[i / 2]], this.enemyX[i], this.enemyY[i]);
      }

   }

   /**
    * A failing sprite draw is ignored and the loop goes on. Types 19 to 23, once hit, are
    * respawned when their animation reaches its last frame.
    */
   public void drawEnemies(Graphics g) {
      for (int i = 0; i < 9; ++i) {
         if (this.enemyActive[i]) {
            try {
               this.enemies[i].draw(g);
            } catch (Exception e) {
            }

            if ((this.enemies[i].type == 19 || this.enemies[i].type == 20 || this.enemies[i].type == 22 ||
                 this.enemies[i].type == 23 || this.enemies[i].type == 21) &&
                 this.enemies[i].hit && this.enemies[i].anim.frameIndex >= this.enemies[i].anim.sequence.frames.length - 1) {
               this.respawnItem(i);
            }
         }
      }

   }

   /**
    * Runs only on frames that are a multiple of the stage interval, so the interval must not be
    * zero. At most one slot is tried per such frame, and a pick that lands on an active slot
    * spawns nothing.
    */
   public void spawnEnemy() {
      if (this.frame % spawnIntervals[this.depthIndex] == 0) {
         if (!this.spawnBlocked) {
            // The remainder lies in -8..8, so the slot is 0..8; slot 8 is then refused, leaving
            // slots 0..7.
            int slot = Math.abs(this.random.nextInt() % 9);
            if (!this.enemyActive[slot] && slot != 8 && this.enemies[slot].type != 0) {
               // With baseRate 0 at depth 1, types 17 and 18 never spawn.
               if (this.baseRate == 0 && this.depthIndex == 1) {
                  if (this.enemies[slot].type != 17 && this.enemies[slot].type != 18) {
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
         // Every frame between spawn frames resets these.
         this.activeCount = 0;
         this.spawnBlocked = false;
      }
   }

   /**
    * Screen positions are refreshed for every slot, active or not, so collision tests use current
    * values. Movement stops while the bonus is active or the slot is hit.
    */
   public void updateEnemies() {
      int i;
      for (i = 0; i < 9; ++i) {
         this.enemies[i].screenX = this.enemyX[i] - this.scrollX;
         this.enemies[i].screenY = this.enemyY[i] - this.scrollY;
         if (this.enemyActive[i] && !this.enemies[i].hit) {
            if (!bonusActive) {
               switch (enemyMoveType[this.enemies[i].type]) {
                  case 0:
                     this.enemyX[i] += 0;
                     this.enemyY[i] += 0;
                     break;
                  case 1:
                  case 2:
                     // Even slots walk right and odd slots walk left, so each type pair covers
                     // both directions.
                     if (i % 2 == 0) {
                        this.enemies[i].anim.setAction(1);
                        this.enemyX[i] += this.enemies[i].speed;
                        // Leaving the range -40..400 on the moving axis frees the slot and
                        // respawns it.
                        if (this.enemyX[i] > 400) {
                           this.enemyActive[i] = false;
                           this.respawnItem(i);
                        }
                     } else {
                        this.enemies[i].anim.setAction(0);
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
         // The hit flag blocks a second collision from the same slot until it is respawned.
         if (this.playerCollidesItem(i) && !this.enemies[i].hit && this.enemyActive[i]) {
            switch (this.enemies[i].type) {
               case 14:
               case 25:
                  // While recovering, these are ignored; otherwise boss mode lasts 50 ticks.
                  if (!this.recovering) {
                     this.bossMode = true;
                     this.bossTimer = 50;
                     this.enemyActive[i] = false;
                     this.respawnItem(i);
                  }
                  break;
               case 15:
                  // effects is indexed by slot number, so it needs at least nine entries.
                  this.effects[i].originX = this.effects[i].x = this.enemies[i].screenX;
                  this.effects[i].originY = this.effects[i].y = this.enemies[i].screenY;
                  this.effects[i].active = true;
                  this.effects[i].type = this.enemies[i].effectType;
                  this.collectedScore += this.enemies[i].scoreValue;
                  this.respawnItem(i);
                  break;
               case 17:
               case 18:
                  hitFlash = true;
                  this.respawnItem(i);
                  break;
               case 19:
               case 20:
               case 24:
                  // Triggers only once, while the slot is still in action 0.
                  if (this.enemies[i].anim.action == 0) {
                     this.enemies[i].anim.setAction(1);
                     this.enemies[i].hit = true;
                     this.effects[i].originX = this.effects[i].x = this.enemies[i].screenX;
                     this.effects[i].originY = this.effects[i].y = this.enemies[i].screenY;
                     this.effects[i].active = true;
                     this.effects[i].type = this.enemies[i].effectType;
                  }
                  break;
               case 21:
                  this.boostActive = true;
                  this.boostTimer = 100;
                  this.enemies[i].anim.setAction(1);
                  this.enemies[i].hit = true;
                  break;
               case 22:
               case 23:
                  if (!this.recovering) {
                     this.enemies[i].anim.setAction(1);
                     this.enemies[i].hit = true;
                     // Energy is saved at once; at zero the run ends in the flashing state instead
                     // of respawning the player.
                     --energy;
                     this.paused = true;
                     saveSettings();
                     if (energy <= 0) {
                        this.bossMode = false;
                        this.flashing = true;
                     } else {
                        this.recovering = true;
                        // The player is put back at screen x 120, y 160, and all held inputs are
                        // cleared so no stale key keeps acting.
                        this.playerX = 120 + this.scrollX;
                        this.playerY = 160;
                        this.bossMode = false;
                        this.flagB = false;
                        boostHeld = false;
                        dashHeld = false;
                        attackHeld = false;
                        jumpHeld = false;
                     }
                  }
            }

            // Called after every collision, even when the case above changed nothing.
            this.showMenu();
         }
      }

      // The flash is cleared on the 61st update after it started.
      if (hitFlash) {
         ++buttonTimer;
         if (buttonTimer > 60) {
            hitFlash = false;
            buttonTimer = 0;
         }
      }

   }

   /**
    * Phases run 1, 2, 3 and then switch screen. Phase 1 steps by 6 until 70, then by 12 until 320;
    * phase 2 steps back by 14; phase 3 climbs by 14 from -140, so 440/14 gives 32 ticks.
    * Exceptions from missing sprites are ignored.
    */
   private void updateIntroAnimation() {
      switch (this.introPhase) {
         case 1:
            if (this.introPos >= 70) {
               try {
                  animSprites[0].setAction(1);
                  animSprites[2].setAction(5);
                  this.animFrame += 10;
                  this.introPos += 12;
                  if (this.introPos >= 320) {
                     this.animFrame = 295;
                     this.introPos = 400;
                     this.introPhase = 2;
                  }
               } catch (Exception e) {
               }
            } else {
               try {
                  animSprites[0].setAction(0);
                  animSprites[2].setAction(1);
                  this.animFrame -= 6;
                  this.introPos += 6;
               } catch (Exception e) {
               }
            }
            break;
         case 2:
            if (this.animFrame > -80) {
               try {
                  animSprites[1].setAction(4);
                  animSprites[2].setAction(0);
                  this.animFrame -= 14;
                  this.introPos -= 14;
               } catch (Exception e) {
               }
            } else {
               this.animFrame = -20;
               this.introPos = -140;
               this.introPhase = 3;
            }
            break;
         case 3:
            try {
               animSprites[3].setAction(1);
               animSprites[1].setAction(1);
               this.animFrame += 14;
               this.introPos += 14;
               if (this.introPos >= 300) {
                  this.changeScreen(16, 1, false);
               }
            } catch (Exception e) {
            }
      }

   }

   public void drawParticles(Graphics g) {
      int i;
      if (this.backgroundFrame == 0) {
         for (i = 0; i < 12; ++i) {
            if (this.effects[i].active) {
               this.effects[i].draw(g, hudImages[11]);
            }
         }
      } else {
         for (i = 0; i < this.backgroundFrame; ++i) {
            if (this.effects[i].active) {
               this.effects[i].draw(g, hudImages[11]);
            }
         }
      }

   }

   /**
    * With goal 100 and bonus 50, nextMode is set once at 150 or more. With baseRate 0 the finish
    * pose starts for scores 100..149; with baseRate 1 it starts only at 150 or more.
    */
   private void checkScoreGoal() {
      if (this.collectedScore >= goalScores[this.depthIndex] + bonusScores[this.depthIndex] && this.nextMode == 0) {
         this.nextMode = 1;
      }

      if (this.collectedScore >= goalScores[this.depthIndex] && this.collectedScore < goalScores[this.depthIndex] + bonusScores[this.depthIndex] && this.baseRate == 0) {
         // Even states map to 10 and odd to 11, so parity must match between state and pose.
         if (this.gameState % 2 == 0) {
            this.gameState = 10;
            this.player.setAction(10);
         } else {
            this.gameState = 11;
            this.player.setAction(11);
         }

         this.dialogOpen2 = true;
      }

      if (this.collectedScore >= goalScores[this.depthIndex] + bonusScores[this.depthIndex] && this.baseRate == 1) {
         if (this.gameState % 2 == 0) {
            this.gameState = 10;
            this.player.setAction(10);
         } else {
            this.gameState = 11;
            this.player.setAction(11);
         }

         this.dialogOpen2 = true;
      }

   }

   // Reads a 1- or 2-byte field of a fixed-size record; records start after a 2-byte header.
   public static int readDataA(int index, int field) {
      int fieldOffset = 0;
      int recordSize = 0;
      int spare = 0;

      // Record size is the sum of all field widths; the offset is the sum of the widths before the
      // field. With widths {1,2,1}, record 3, field 2 sits at 3*4 + 3 + 2 = 17.
      for (int k = 0; k < dataSizesA.length; ++k) {
         recordSize += dataSizesA[k];
      }

      for (int k = 0; k < field; ++k) {
         fieldOffset += dataSizesA[k];
      }

      int pos = index * recordSize + fieldOffset + 2;
      if (pos >= 0 && pos <= dataBlockA.length) {
         // Two-byte fields are big-endian with a sign-extended high byte; one-byte fields are
         // signed.
         int value = dataSizesA[field] == 2 ? (dataBlockA[pos] << 8 | dataBlockA[pos + 1] & 255) : dataBlockA[pos];
         return value;
      } else {
         return 0;
      }
   }

   // Reads a 1- or 2-byte field of a fixed-size record; records start after a 2-byte header.
   public static int readDataB(int index, int field) {
      int fieldOffset = 0;
      int recordSize = 0;
      int spare = 0;

      for (int k = 0; k < dataSizesB.length; ++k) {
         recordSize += dataSizesB[k];
      }

      for (int k = 0; k < field; ++k) {
         fieldOffset += dataSizesB[k];
      }

      int pos = index * recordSize + fieldOffset + 2;
      if (pos >= 0 && pos <= dataBlockB.length) {
         int value = dataSizesB[field] == 2 ? (dataBlockB[pos] << 8 | dataBlockB[pos + 1] & 255) : dataBlockB[pos];
         return value;
      } else {
         return 0;
      }
   }

   /**
    * Only the play screen reacts to a release.
    */
   public void pointerReleased(int x, int y) {
      switch (this.screenId) {
         case 21:
            this.flagB = true;
            return;
         default:
            return;
      }
   }

   public void pointerPressed(int x, int y) {
      int touchX = x;
      int touchY = y;
      // The bottom corner soft keys are checked first and take the touch on every screen; the
      // layout assumes 240x320.
      if (touchY > 320 - arrowImage.getHeight()) {
         if (touchX < arrowImage.getWidth()) {
            this.keyPressed(6);
            return;
         }
         if (touchX > 240 - arrowImage.getWidth()) {
            this.keyPressed(7);
            this.pageIndex = 0;
            return;
         }
      }

      switch (this.screenId) {
         case 1: {
            // The up/down arrows sit in a narrow column; bounds are exclusive, so edge pixels do
            // nothing.
            if (touchX > 106 && touchX < 134) {
               if (touchY > 152 && touchY < 176) {
                  this.keyPressed(1);
               } else if (touchY > 295) {
                  this.keyPressed(2);
               }
            }

            // Four 22-pixel rows start at y 193; menuOffset turns the visible row into a menu
            // index, and -1 means no row.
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
                     saveSettings2();
                     this.changeScreen(1, 2, false);
                  } else if (unlockFlags[4] == 1) {
                     this.changeScreen(1, 2, false);
                  } else {
                     lastScreen = this.screenId;
                     this.changeScreen(1, 7, false);
                  }
                  break;
               case 1:
                  soundReady = false;
                  chosenSpeed = lastTotal;
                  // Continue needs a saved best score and a coin count other than 2; otherwise
                  // screen 18 is shown.
                  if (bestScore != 0 && coinCount != 2) {
                     if (confirmPending) {
                        confirmPending = false;
                        saveSettings2();
                        chosenSpeed = lastTotal;
                        backgroundType = coinCount;
                        this.depthIndex = bestScore;
                        this.changeScreen(1, 4, true);
                     } else if (unlockFlags[4] == 1) {
                        if (energy <= 0) {
                           lastScreen = this.screenId;
                           this.changeScreen(1, 8, false);
                        } else {
                           chosenSpeed = lastTotal;
                           backgroundType = coinCount;
                           this.depthIndex = bestScore;
                           switch (backgroundType) {
                              // Type 0 stores a combined number: 32 gives bonusStep 2 and depth 2.
                              case 0:
                                 this.bonusStep = this.depthIndex / 15;
                                 this.depthIndex %= 15;
                                 break;
                              case 1:
                                 // Type 1 above 25 drops 10 and sets bonusStep 1: 30 gives 20.
                                 if (this.depthIndex > 25) {
                                    this.bonusStep = 1;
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
                        lastScreen = this.screenId;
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
                     // The entry in menuOrder doubles as the on/off label.
                     this.menuOrder[3] = 4;
                     this.audio.play(false);
                  } else {
                     this.menuOrder[3] = 5;
                     this.audio.stop();
                  }
                  break;
               case 4:
                  lastScreen = 1;
                  this.changeScreen(1, 14, false);
                  break;
               case 5:
                  this.changeScreen(1, 15, false);
                  break;
               case 6:
                  // Audio is released before saving and leaving.
                  if (this.audio != null) {
                     this.audio.stop();
                     this.audio.close();
                  }

                  saveSettings();
                  if (SaveData.exitPrompt) {
                     this.changeScreen(1, 28, false);
                  } else {
                     XMIDlet.instance.quitApp();
                  }
            }
            break;
         }
         case 2:
            // Rows are centred on y 80, 160 and 240, ±50; they overlap, and the later row wins, so
            // y 120 picks type 1.
            for (int row = 1; row < 4; ++row) {
               if (touchX > 70 && touchX < 170 && touchY > 80 * row - 50 && touchY < 80 * row + 50) {
                  backgroundType = row - 1;
               }
            }
            break;
         case 11:
            // A touch outside all four buttons keeps the previous cursor.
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
            if (touchY > 231 && touchY < 258) {
               if (touchX > 46 && touchX < 76) {
                  this.keyPressed(3);
               } else if (touchX > 166 && touchX < 194) {
                  this.keyPressed(4);
               }
            }
            break;
         case 17:
            this.keyPressed(3);
            break;
         case 19: {
            int width = leftMenuImage.getWidth();
            int rowHeight = leftMenuImage.getHeight() >> 2;

            for (int row = 1; row < 4; ++row) {
               // Shift binds looser than minus, so the left edge is (240 - width) / 2. With image
               // height 80, rowHeight is 20 and row 1 spans y 120..140.
               if (touchX > 240 - width >> 1 && touchX < (240 - width >> 1) + width && touchY > 80 + row * rowHeight * 2 && touchY < 80 + row * rowHeight * 2 + rowHeight) {
                  highlightIndex = row;
               }
            }
            break;
         }
         case 21: {
            int playerScreenX = this.playerX - this.scrollX + this.player.bounds.x;
            int playerScreenY = this.playerY - this.scrollY + this.player.bounds.y;
            short boxWidth = this.player.bounds.width;
            short boxHeight = this.player.bounds.height;
            int dx = Math.abs(this.playerX - this.scrollX - touchX);
            int dy = Math.abs(this.playerY - this.scrollY - touchY);
            // With a dialog open, only its button area is live.
            if (this.dialogOpen) {
               if (touchX > 78 && touchY > 256 && touchX < 160 && touchY < 276) {
                  this.keyPressed(42);
               }
            } else if (touchX > playerScreenX && touchX < playerScreenX + boxWidth && touchY > playerScreenY && touchY < playerScreenY + boxHeight) {
               this.keyPressed(53);
            } else if (touchY < 286) {
               // The dominant axis from the player picks the direction, and ties go vertical. A
               // touch level with the player on that axis sends nothing, and y exactly 286 is
               // ignored.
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
                  this.keyPressed(49);
               } else if (touchX > 120 && touchX < 158) {
                  this.keyPressed(51);
               }
            }
            break;
         }
         default:
            break;
      }

   }
}
