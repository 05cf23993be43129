import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose key handling is dispatched on screenId, one case per screen; changeScreen takes the
 * screen being left, the screen to enter and a flag.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int prevScreen;
    static int startScreen;
    private static boolean actionPending;
    private int tickCount;
    private int screenId;
    private int depthIndex;
    private int bonusStep;
    private static boolean confirmPending;
    private int loadProgress;
    private int score;
    private boolean ascending;
    private int cursorRow;
    /**
     * Entry 3 is the music item of the main menu, set to 4 when music is on and 5 when it is off;
     * the main menu and the sound prompt both keep it in step with musicOn.
     */
    private byte[] menuOrder;
    private String[] textLines;
    /**
     * Read at indices 2, 5 and 8, one limit each for background types 0, 1 and 2.
     */
    private static int[] thresholds;
    private int optionIndex;
    private static int lastBestScore;
    private static int coinCount;
    private static int lastTotal;
    private int introPos;
    private int introOffset;
    private int menuMinY;
    private MenuItem[] modeButtons;
    private static int backgroundType;
    boolean[] buttonActive;
    private Image challengeImage;
    private Image dialogImage;
    private boolean paused;
    private static int energy;
    private boolean dialogOpen2;
    public static int chosenSpeed;
    private boolean flashing;
    private int progress;
    private boolean gunActive;
    private boolean recovering;
    public int gunUpgraded;
    private int starFrame;
    private MenuItem boostEffect;
    private int gameState;
    private String[] boostFrames;
    private String[] effectNames;
    static boolean jumpHeld;
    static boolean downHeld;
    static boolean starPowerActive;
    static boolean gunPermanent;
    static boolean firePressed;
    static boolean leftSoftHeld;
    static boolean rightSoftHeld;
    boolean playing;
    boolean dialogOpen;
    boolean inputBlocked;
    private boolean flagF;
    /**
     * Index 0 and 1 are item counts spent by KEY_NUM1 and KEY_NUM3 in play; indices 2 and 3 are 1
     * once the second and third modes are unlocked; index 4 is 1 once the full game is unlocked.
     */
    private static int[] unlockFlags;
    private static boolean flagD;
    private boolean flagG;
    private int durationB;
    private int baseRate;
    private int durationA;
    public static int roundCount;
    private boolean bossMode;
    private int pageIndex;
    private int pageCount;
    static int highlightIndex;
    static int cursorButton;
    boolean[] buttonAnimating;
    MidiPlayer audio;
    boolean musicOn;
    private int menuOffset;
    private static boolean itemVisible;

    public void keyPressed(int keyCode) {
        // Negative key codes fold onto their positive value, so -6 and 6 take the same branch
        // everywhere below except screen 25.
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
                        // The cursor row plus the scroll offset gives the absolute menu entry, so
                        // entries keep their meaning when the list is scrolled.
                        switch (cursorRow + menuOffset) {
                            case 0:
                                if (confirmPending) {
                                    confirmPending = false;
                                    saveSettings2();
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
                                // Continuing reloads the stored total into chosenSpeed, so any
                                // spend in between must also lower lastTotal or the cost comes
                                // back.
                                chosenSpeed = lastTotal;
                                // A saved game exists only when lastBestScore is nonzero and
                                // coinCount is not 2; otherwise screen 18 is shown.
                                if (lastBestScore != 0 && coinCount != 2) {
                                    if (unlockFlags[4] == 1) {
                                        if (energy > 0) {
                                            backgroundType = coinCount;
                                            depthIndex = lastBestScore;
                                            switch (backgroundType) {
                                                // Type 0 splits the saved depth into steps of 15,
                                                // for example 37 gives bonusStep 2 and depthIndex 7;
                                                // type 1 above 25 takes off 10, so 30 gives
                                                // bonusStep 1 and depthIndex 20.
                                                case 0: bonusStep = depthIndex / 15; depthIndex %= 15; break;
                                                case 1: if (depthIndex > 25) { bonusStep = 1; depthIndex -= 10; } break;
                                                default: break;
                                            }
                                            changeScreen(1, 4, true);
                                            // This break leaves the menu switch, so the energy
                                            // shop below is reached only when energy is 0 or less.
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
                                musicOn = !musicOn;
                                if (musicOn) { menuOrder[3] = 4; audio.start(false); }
                                else { menuOrder[3] = 5; audio.stop(); }
                                break;
                            case 4:
                                prevScreen = 1;
                                changeScreen(1, 14, false);
                                break;
                            case 5:
                                changeScreen(1, 15, false);
                                break;
                            case 6: { // Exit game
                                if (audio != null) { audio.stop(); audio.close(); }
                                saveSettings();
                                if (SaveData.exitLinkEnabled) changeScreen(1, 28, false);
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
                // While any mode button is animating, every key on this screen is dropped, so a
                // second choice cannot start over the first.
                if (buttonActive[0] || buttonActive[1] || buttonActive[2]) break; // Ignore during animation
                switch (key) {
                    case 1: case KEY_NUM2:
                        // backgroundType wraps within 0..2 in both directions.
                        backgroundType--;
                        if (backgroundType < 0) backgroundType = 2;
                        break;
                    case 2: case KEY_NUM8:
                        backgroundType++;
                        if (backgroundType > 2) backgroundType = 0;
                        break;
                    case 5: case 6: case KEY_NUM5:
                        // Starting any mode raises energy to at least 3 but never lowers it.
                        if (energy < 3) energy = 3;
                        if (!buttonActive[0] && !buttonActive[1] && !buttonActive[2]) {
                            switch (backgroundType) {
                                case 0:
                                    depthIndex = 1;
                                    buttonActive[0] = true;
                                    // All three modes start introPos at 60; menuMinY is 80, 160 or
                                    // 240 for modes 0, 1 and 2.
                                    introPos = 60;
                                    menuMinY = 80;
                                    modeButtons[0].frame = 0;
                                    break;
                                case 1:
                                    if (unlockFlags[2] == 1) {
                                        // depthIndex is set to 16 on both paths, so it already
                                        // holds the second mode's start when the unlock screen
                                        // hands control back.
                                        resetProgress();
                                        depthIndex = 16;
                                        buttonActive[1] = true;
                                        introPos = 60;
                                        menuMinY = 160;
                                        modeButtons[1].frame = 0;
                                    } else {
                                        resetProgress();
                                        depthIndex = 16;
                                        changeScreen(2, 5, false);
                                    }
                                    break;
                                case 2:
                                    // The timer is reset before the unlock check, so it is reset
                                    // even when the locked path leads to the unlock screen.
                                    resetTimer();
                                    depthIndex = 26;
                                    if (unlockFlags[3] == 1) {
                                        buttonActive[2] = true;
                                        introPos = 60;
                                        menuMinY = 240;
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
                        // pageIndex stays within 0..pageCount inclusive, so there are pageCount +
                        // 1 pages; the same bound holds on every shop and info screen.
                        if (pageIndex < pageCount) pageIndex++;
                        break;
                    case 6:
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
                            ascending = true;
                            // Unlike the second mode, this unlock sets ascending and passes true
                            // to changeScreen before saving.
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
                            // Each accepted request adds one to roundCount and saves it first, so
                            // the count survives a restart; the unlock takes effect only on the
                            // second one, and until then the screen stays open with the page
                            // reset.
                            roundCount++;
                            saveSettings2();
                            if (roundCount >= 2) {
                                unlockFlags[4] = 1;
                                // The full unlock also grants 5 energy and 5 of each item.
                                energy += 5;
                                unlockFlags[0] += 5;
                                unlockFlags[1] += 5;
                                saveSettings();
                                if (prevScreen == 1) {
                                    changeScreen(7, 1, false);
                                } else if (prevScreen == 21) {
                                    // Back in play, screenId is set directly instead of going
                                    // through changeScreen.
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
                        // A refill costs 3000; lastTotal drops by the same amount so a later
                        // continue from the main menu cannot restore the spent 3000.
                        if (chosenSpeed >= 3000) {
                            chosenSpeed -= 3000;
                            lastTotal -= 3000;
                            energy = 3;
                            recovering = true;
                            bossMode = false;
                            if (prevScreen == 1) {
                                changeScreen(8, 1, false);
                            } else {
                                screenId = 21;
                            }
                            saveSettings();
                        } else {
                            // When the balance is short, the screen stays open with actionPending
                            // and flashing set.
                            actionPending = true;
                            bossMode = false;
                            flashing = true;
                        }
                        break;
                    case 7: // Return
                        if (prevScreen == 1) {
                            changeScreen(8, 1, false);
                        } else {
                            switch (backgroundType) {
                                case 0:
                                    // Leaving the shop during play checks the mode's limit: above
                                    // it the music is dropped and screen 3 follows, otherwise play
                                    // resumes paused; mode 2 compares score rather than
                                    // chosenSpeed.
                                    if (chosenSpeed > thresholds[2]) {
                                        if (prevScreen == 1) screenId = 1;
                                        else {
                                            // audio is set to null after stopping, so screen 17
                                            // builds a new player before music can start again.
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
                                    if (chosenSpeed > thresholds[5]) {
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
                                    if (score > thresholds[8]) {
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
                        // 5000 buys 10 of item 1; screen 10 below sells item 0 on the same terms.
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
                        cursorButton--;
                        if (cursorButton < 0) cursorButton = 3;
                        break;
                    case 2: case KEY_NUM8:
                        cursorButton++;
                        if (cursorButton > 3) cursorButton = 0;
                        break;
                    case 5: case 6: case KEY_NUM5:
                        switch (cursorButton) {
                            // Selecting only starts the button's animation; the button's action is
                            // not run here.
                            case 0: buttonAnimating[0] = true; break;
                            case 1: prevScreen = 11;
                                    buttonAnimating[1] = true;
                                    break;
                            case 2: // Music toggle
                                buttonAnimating[2] = true;
                                musicOn = !musicOn;
                                // The music flag flips together with its animation, so sound
                                // changes at once.
                                if (musicOn) { audio.start(false); }
                                else { audio.stop(); }
                                break;
                            case 3: buttonAnimating[3] = true; break;
                            default: break;
                        }
                        break;
                    case 7: // Return
                        // Leaving the in-game menu drops the challenge image.
                        challengeImage = null;
                        screenId = 21;
                        break;
                    default: break;
                }
                break;

            case 12: // Sound prompt
                switch (key) {
                    case 6: // Music on
                        musicOn = true;
                        menuOrder[3] = 4;
                        audio.start(false);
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

            case 13: // Help pages
                switch (key) {
                    case 3:
                        optionIndex--;
                        // The help page index wraps within 0..2.
                        if (optionIndex < 0) optionIndex = 2;
                        break;
                    case 4:
                        optionIndex++;
                        if (optionIndex > 2) optionIndex = 0;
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
                        // Goes back to whichever screen last set prevScreen: 1 from the main menu,
                        // 11 from the in-game menu.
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
                        changeScreen(14, 1, false);
                        break;
                    default: break;
                }
                break;

            case 16:
                switch (key) {
                    case 7:
                        changeScreen(16, 1, false);
                        break;
                    default: break;
                }
                break;

            case 17: // Resume after interruption
                // Any key except 11 resumes, putting back the music setting held in itemVisible
                // and the screen held in startScreen.
                if (key != 11) {
                    if (audio == null) audio = new MidiPlayer("/bg.mid", "audio/midi", true);
                    musicOn = itemVisible;
                    if (musicOn) audio.start(false);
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
                        // highlightIndex wraps within 1..3, so the entry for 0 runs only when it
                        // holds 0 on arrival.
                        if (highlightIndex < 1) highlightIndex = 3;
                        break;
                    case 2: case KEY_NUM8:
                        highlightIndex++;
                        if (highlightIndex > 3) highlightIndex = 1;
                        break;
                    case 5: case 6: case KEY_NUM5:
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
                // Keys are ignored while playing is true.
                if (!playing) {
                    // inputBlocked swallows exactly one key press, then clears itself.
                    if (inputBlocked) {
                        inputBlocked = false;
                        break;
                    }
                    // Dialog is open, only '*' closes it
                    if (dialogOpen) {
                        // While the dialog is open, every key except '*' is dropped; '*' also
                        // releases the dialog image.
                        if (key == KEY_STAR) {
                            dialogOpen = false;
                            dialogImage = null;
                        }
                        break;
                    }

                    // Directions are mirrored while bossMode is set
                    switch (key) {
                        case 1: case KEY_NUM2:
                            if (bossMode) { gunUpgraded = 1; flagF = false; downHeld = true; starPowerActive = false; gunPermanent = false; jumpHeld = false; }
                            else { gunUpgraded = 1; jumpHeld = true; starPowerActive = false; gunPermanent = false; downHeld = false; flagF = false; }
                            break;
                        case 2: case KEY_NUM8:
                            if (bossMode) { gunUpgraded = 1; jumpHeld = true; starPowerActive = false; gunPermanent = false; downHeld = false; flagF = false; }
                            else { gunUpgraded = 1; flagF = false; downHeld = true; starPowerActive = false; gunPermanent = false; jumpHeld = false; }
                            break;
                        case 3: case KEY_NUM4:
                            // gunActive goes with the held flag, not the key: gunPermanent pairs
                            // with gameState 0 and starPowerActive with gameState 1, whichever key
                            // set them.
                            if (bossMode) { flagF = false; gunPermanent = true; starPowerActive = false; downHeld = false; jumpHeld = false; gunUpgraded = 1;
                                if (gameState == 0) gunActive = true; }
                            else { flagF = false; starPowerActive = true; gunPermanent = false; downHeld = false; jumpHeld = false; gunUpgraded = 1;
                                if (gameState == 1) gunActive = true; }
                            break;
                        case 4: case KEY_NUM6:
                            if (bossMode) { flagF = false; starPowerActive = true; gunPermanent = false; downHeld = false; jumpHeld = false; gunUpgraded = 1;
                                if (gameState == 1) gunActive = true; }
                            else { flagF = false; gunPermanent = true; starPowerActive = false; downHeld = false; jumpHeld = false; gunUpgraded = 1;
                                if (gameState == 0) gunActive = true; }
                            break;
                        case 5: case KEY_NUM5:
                            // Fire sets firePressed and resets starFrame to 20.
                            starFrame = 20;
                            firePressed = true;
                            break;
                        case 6:
                            actionPending = false;
                            changeScreen(21, 19, false);
                            break;
                        case 7:
                            changeScreen(21, 11, false);
                            break;
                        case KEY_NUM1:
                            actionPending = false;
                            // Item 0 is used only when neither flagD nor dialogOpen2 is set; with
                            // none left, its shop opens instead.
                            if (!flagD && !dialogOpen2) {
                                if (unlockFlags[0] > 0) {
                                    flagD = true;
                                    durationA = 100;
                                    unlockFlags[0]--;
                                    break;
                                }
                                changeScreen(21, 10, false);
                            }
                            break;
                        case KEY_NUM3:
                            actionPending = false;
                            if (!flagG && !dialogOpen2) {
                                if (unlockFlags[1] > 0) {
                                    // progress is kept in baseRate before being forced to 5 while
                                    // the boost runs.
                                    baseRate = progress;
                                    unlockFlags[1]--;
                                    durationB = 150;
                                    flagG = true;
                                    boostEffect = new MenuItem(boostFrames, effectNames[3], null);
                                    progress = 5;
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
                // The raw keyCode is compared here, so only a positive 6 is accepted on this
                // screen.
                if (keyCode == 6) {
                    switch (backgroundType) {
                        case 0:
                            // Mode 0 clears the saved depth, which ends the main menu's continue;
                            // mode 1 resets it to 16, its start; mode 2 leaves it as is.
                            lastBestScore = 0;
                            if (chosenSpeed > thresholds[2]) {
                                if (audio != null) { audio.stop(); audio = null; }
                                // Above the mode's limit the music is dropped and screen 3
                                // follows; otherwise the main menu.
                                screenId = 3;
                                break;
                            }
                            changeScreen(25, 1, false);
                            break;
                        case 1:
                            lastBestScore = 16;
                            if (chosenSpeed > thresholds[5]) {
                                if (audio != null) { audio.stop(); audio = null; }
                                screenId = 3;
                                break;
                            }
                            changeScreen(25, 1, false);
                            break;
                        case 2:
                            if (score > thresholds[8]) {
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
                        if (SaveData.requestUnlock(0)) {
                            // The pack gives 8 of each item and 3 energy; play resumes whether or
                            // not the request succeeds.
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
                        // 3000 buys 5 energy on top of what is held; only the screen 8 refill also
                        // lowers lastTotal.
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
                    // The link is opened before quitting, so it is requested even though the
                    // application ends.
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
     * Release handling does not depend on screenId. A released direction sets flagF only when its
     * own held flag is still set, with the same bossMode swap as keyPressed; the held flags stay
     * set until the next press.
     */
    public void keyReleased(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1: case KEY_NUM2:
                if (bossMode) { if (downHeld) flagF = true; }
                else { if (jumpHeld) flagF = true; }
                break;

            case 2: case KEY_NUM8:
                if (bossMode) { if (jumpHeld) flagF = true; }
                else { if (downHeld) flagF = true; }
                break;

            case 3: case KEY_NUM4:
                if (bossMode) { if (gunPermanent) flagF = true; }
                else { if (starPowerActive) flagF = true; }
                break;

            case 4: case KEY_NUM6:
                if (bossMode) { if (starPowerActive) flagF = true; }
                else { if (gunPermanent) flagF = true; }
                break;

            case 6:
                // Soft keys clear their own held flags here; nothing in keyPressed sets them.
                leftSoftHeld = false;
                break;

            case 7:
                rightSoftHeld = false;
                break;

            default:
                break;
        }
    }
}
