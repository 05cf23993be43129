import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    private static final int screenHeight=320;
    private static final int screenWidth=240;

    static int tick;
    static final Font font;
    private int cameraX;
    private int cameraY;
    private int timer;
    private static int menuIndex;
    private int level;
    private int lap;
    private Random random;
    private int recoverTimer;
    private Image[] introImages;
    private int selectedIndex;
    private String[] menuTexts;
    private String[] settingTexts;
    private String[] pauseTexts;
    private String[] confirmTexts;
    private String[] resultTexts;
    private String[] shopTexts;
    private int menuCursor;
    private static int savedLevel;
    private static int savedLap;
    static MenuItem[] introSprites;
    private int introScene;
    private int introX1;
    private int introX2;
    private int introY1;
    private int introY2;
    private static int bg;
    private Image mapImage;
    private Image doneMarkLarge;
    private Image todoMarkLarge;
    private Image doneMark;
    private Image todoMark;
    private Image timeLabel;
    private int[][] pos;
    private Image[] sceneImages;
    private int[] bubbleX;
    private int[] bubbleY;
    public static Vector bubbles;
    private static Image[] icons;
    private static int imageWidth;
    private static int imageHeight;
    private static Image dashBar;
    private static Image backImage;
    private static int backImageWidth;
    private static int backImageHeight;
    private static int loadStep;
    private boolean targetHidden;
    private boolean frozen;
    private int hitCount;
    private boolean finished;
    private int form;
    private boolean attacking;
    private boolean recovering;
    public int speed;
    private int dashPower;
    private MenuItem player;
    private int action;
    private MenuItem hint;
    private int hintX;
    private int hintY;
    private int playerX;
    private int playerY;
    private String[] smallFrames;
    private String[] mediumFrames;
    private String[] largeFrames;
    private String[] formImageNames;
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean dashing;
    static boolean firePressed;
    static boolean specialPressed;
    boolean entering;
    boolean firstMapIntro;
    boolean secondMapIntro;
    private boolean slowing;
    private static boolean showMarks;
    private static int markCount;
    private static boolean warning;
    private boolean transforming;
    private int transformTimer;
    private int nextForm;
    private int warningTimer;
    private boolean boosting;
    private boolean showHint;
    private int boostTimer;
    private int hintTimer;
    private String[] lines;
    private String text;
    private StringBuffer textBuffer;
    private int linesPerPage;
    private int page;
    private int lastPage;
    int firstLine;
    int endLine;
    static String aboutText;

    /**
     * Draws the marker above the player only during the recovery window and while targetHidden is
     * false. The offsets (+15, -55) are in screen space, after the camera is subtracted.
     */
    public void drawTarget(Graphics g)
    {
        if(recovering&&!targetHidden)
        {
            switch(form)
            {
                // Form 0 shows no marker on bg 2. Forms 1 and 2 always show theirs, and any other
                // form shows nothing.
                case 0:
                    if(bg!=2)
                    {
                        g.drawImage(icons[6], (playerX-cameraX+15), (playerY-cameraY - 55), 0);
                    }
                    break;
                case 1:
                    g.drawImage(icons[4], (playerX -cameraX+15), (playerY - cameraY - 55), 0);
                    break;
                case 2:
                    g.drawImage(icons[13], (playerX-cameraX+15), (playerY-cameraY - 55), 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Map screen shown between stages. On bg 2 it is a text page instead of a map. Otherwise every
     * stage point is drawn as done or to-do, then the stage number and the time are drawn.
     */
    public void drawScene2(Graphics g) {
        int j=0;
        int k=0;
        
        if (bg != 2)
            g.drawImage(mapImage, 0, 0, 0);
        
        if (bg == 2) {
            g.setColor(0x0B94C5);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            text = "    这里是亡者的国度，遍布着恐怖的骷髅鱼。他们会从四面八方向你攻击，看看你能在骨鱼海中坚持多久，为了生存，为了胜利，是男人就坚持30分钟吧!\n\n注意：大嘴鱼对骷髅鱼无效!";
            lines = TextUtil.wrap(text, 180);
            textBuffer.delete(0, textBuffer.length());
            g.setColor(0xffffff);
            g.setFont(font);
            
            for (int i = 0; i < lines.length; i++) {
                int m = (screenWidth - font.stringWidth(lines[i])) / 2;
                int n = (i ) * font.getHeight() + 25;
                g.drawString(lines[i], m, n, 0);
            }
        } else if (bg == 1) {
            // On bg 1 the current point index is level-16+10*lap: 10 points per lap, starting at
            // level 16. For example, level 18 on lap 1 gives index 12. Points before it are done.
            for (int a = 0; a < level-16+10*lap; a++) {
                // Every fourth point (index 0, 4, 8, ...) uses the large mark.
                if (a % 4 == 0)
                    g.drawImage(doneMarkLarge, pos[a][0], pos[a][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, pos[a][0], pos[a][1], 0x1 | 0x2);
            }
            
            // the current point blinks
            if (timer % 3 == 0) {
                // The current point shows the done mark on one tick in three and the to-do mark
                // otherwise, which makes it blink.
                if ((level-16+10*lap) % 4 == 0)
                    g.drawImage(doneMarkLarge, pos[level-16+10*lap][0], pos[level-16+10*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, pos[level-16+10*lap][0], pos[level-16+10*lap][1], 0x1 | 0x2);
            } else {
                if ((level-16+10*lap) % 4 == 0)
                    g.drawImage(todoMarkLarge, pos[level-16+10*lap][0], pos[level-16+10*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, pos[level-16+10*lap][0], pos[level-16+10*lap][1], 0x1 | 0x2);
            }
            
            // Starts one past the current index, so the current point is not drawn twice.
            for (int a = level-15+10*lap; a < pos.length; a++) {
                if (a % 4 == 0)
                    g.drawImage(todoMarkLarge, pos[a][0], pos[a][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, pos[a][0], pos[a][1], 0x1 | 0x2);
            }
            
            // level-15+10*lap is the current index plus one, i.e. the 1-based stage number. Digits
            // are 12x17 cells in icons[11], and digit d starts at x = d*12. One digit is drawn at
            // x 128. Two digits are drawn at x 122 and 134, for example 12 -> "1" then "2".
            if(level-15+10*lap<10){
                g.drawRegion(icons[11], (level-15+10*lap)*12, 0, 12, 17, 0, 128+j, 182-k, 0);
            }
            else{
                g.drawRegion(icons[11], (level-15+10*lap)/10*12, 0, 12, 17, 0, 122+j, 184-k, 0);
                g.drawRegion(icons[11], (level-15+10*lap)%10*12, 0, 12, 17, 0, 134+j, 184-k, 0);
            }
        } else {
            // On the other map the index is level-1+15*lap, so there are 15 points per lap
            // starting at level 1.
            for (int a = 0; a < level-1+15*lap; a++) {
                if (a % 4 == 0)
                    g.drawImage(doneMarkLarge, pos[a][0], pos[a][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, pos[a][0], pos[a][1], 0x1 | 0x2);
            }
            
            // the current point blinks
            if (timer % 3 == 0) {
                if ((level-1+15*lap) % 4 == 0)
                    g.drawImage(doneMarkLarge, pos[level-1+15*lap][0], pos[level-1+15*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(doneMark, pos[level-1+15*lap][0], pos[level-1+15*lap][1], 0x1 | 0x2);
            } else {
                if ((level-1+15*lap) % 4 == 0)
                    g.drawImage(todoMarkLarge, pos[level-1+15*lap][0], pos[level-1+15*lap][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, pos[level-1+15*lap][0], pos[level-1+15*lap][1], 0x1 | 0x2);
            }
            
            for (int a = level+15*lap; a < pos.length; a++) {
                if (a % 4 == 0)
                    g.drawImage(todoMarkLarge, pos[a][0], pos[a][1], 0x1 | 0x2);
                else
                    g.drawImage(todoMark, pos[a][0], pos[a][1], 0x1 | 0x2);
            }
            
            // level+15*lap is the 1-based stage number for this map. The layout is the same as the
            // bg 1 branch.
            if(level+15*lap<10){
                g.drawRegion(icons[11], (level+15*lap)*12, 0, 12, 17, 0, 128+j, 182-k, 0);
            }
            else{
                g.drawRegion(icons[11], (level+15*lap)/10*12, 0, 12, 17, 0, 122+j, 184-k, 0);
                g.drawRegion(icons[11], (level+15*lap)%10*12, 0, 12, 17, 0, 134+j, 184-k, 0);
            }
        }
        int panelOffset = 130;
        g.drawImage(timeLabel, (panelOffset), 280, 0);
        // Shows timer*2 with leading zeros suppressed. For example, timer 57 gives 114: hundreds
        // digit at x 94, tens at 106, units at 118.
        if(timer*2>=100){
            g.drawRegion(icons[11], timer*2/100*12, 0, 12, 17, 0, (panelOffset-36), 280, 0);
        }
        if(timer*2>=10){
            g.drawRegion(icons[11], timer*2%100/10*12, 0, 12, 17, 0, (panelOffset-24), 280, 0);
        }
        g.drawRegion(icons[11], timer*2%10*12, 0, 12, 17, 0, (panelOffset-12), 280, 0);
        
    }

    /**
     * Starts a round. The player starts at x -10, left of the screen, and entering makes update()
     * slide it in to x 120. recovering opens the window that tickCounter() closes.
     */
    public void reset() {
        transformTimer = 0;
        cameraX = 0;
        cameraY = 0;
        playerX = -10;
        playerY = 160;
        entering = true;
        finished = false;
        recovering = true;
        hitCount = 0;
        form = 0;
        speed = 1;
        dashPower = 0;
        player = new MenuItem(smallFrames, formImageNames[0], null);
        action = 1;
        attacking = false;
        // All key flags are cleared so keys held during the previous round do not move the new
        // one.
        specialPressed = false;
        firePressed = false;
        dashing = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
    }

    /**
     * Advances the player animation once per call, so each call is one animation step.
     */
    public void drawSprites(Graphics g) {
        player.setAction(action);
        player.nextFrame();
        if(transforming)
        {
            // bar shrinks as the transformation time runs out
            g.setClip(playerX -cameraX-20, playerY - cameraY + 23, (35*transformTimer)/150, 11);
            g.drawImage(dashBar, playerX - cameraX-20, playerY - cameraY + 23 , 0);
        }
        player.paint(g, playerX - cameraX, playerY - cameraY);
        if (showHint) {
            hint.nextFrame();
            hint.paint(g, hintX, hintY);
        }

        if(showMarks)
        {
            // The clip is reset before the marks, because the transform bar may have narrowed it.
            g.setClip(0,0,screenWidth,screenHeight);

            // markCount at or above 0, 6 and 12 shows 1, 3 and 4 marks.
            if(markCount>=0)
                g.drawImage(icons[3],10,55,0);
            if(markCount>=6)
            {
                g.drawImage(icons[3],100,140,0);
                g.drawImage(icons[3],170,158,0);
            }
            if(markCount>=12)
                g.drawImage(icons[3],30,200,0);
        }
    }

    public void update() {

        // While entering, the player also moves automatically toward x 120, on top of any key
        // input below.
        if(entering)
        	moveToTarget(120);
        
        // half height of the player for each form
        int top = 7;
        if (form == 0) {
            top = 7;
        } else if (form == 1) {
            top = 10;
        } else if (form == 2) {
            top = 15;
        }

        // Each held direction raises speed by 3 while it is at most 7, so speed goes 1 -> 4 -> 7
        // -> 10 and stops there. slowing stops the ramp.
        if (upPressed && !frozen && !dashing) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            // y 42 is the top bound. Vertical moves add dashPower, horizontal ones do not.
            if (playerY - top > 42)
                playerY -= speed + dashPower;
        }
        if (downPressed && !frozen && !dashing) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            // The bottom and right bounds come from sceneImages[0] on bg 0 and from sceneImages[4]
            // on every other bg.
            if (bg==0) {
                if (playerY + top < sceneImages[0].getHeight())
                    playerY += speed + dashPower;
            } else {
                if (playerY + top < sceneImages[4].getHeight())
                    playerY += speed + dashPower;
            }

        }

        if (leftPressed && !dashing && !frozen) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            if (playerX > 0) {
                playerX -= speed;
                if (playerX < 0)
                    playerX = 0;
            }

            // Actions 2 to 5 are never replaced by plain movement, so an action already set is
            // kept until something else changes it.
            if (action != 2 && action != 3 && action != 4 && action != 5) {
                // Restarts the attack animation from frame 0 in the new direction.
                if (attacking) {
                    player.frame = 0;
                    player.setAction(3);
                    action = 3;
                } else {
                    player.setAction(0);
                    action = 0;
                }
            }
        }

        if (rightPressed && !dashing && !frozen) {
            if (speed <= 7 && !slowing) {
                speed += 3;
            }
            if (bg== 0) {
                if (playerX < sceneImages[0].getWidth() - 20) {
                    playerX += speed;
                    if (playerX > sceneImages[0].getWidth() - 20)
                        playerX = sceneImages[0].getWidth() - 20;
                }
            } else {
                if (playerX < sceneImages[4].getWidth() - 20) {
                    playerX += speed;
                    if (playerX > sceneImages[4].getWidth() - 20)
                        playerX = sceneImages[4].getWidth() - 20;
                }
            }

            if (action != 2 && action != 3 && action != 4 && action != 5) {
                if (attacking) {
                    player.frame = 0;
                    player.setAction(2);
                    action = 2;
                } else {
                    player.setAction(1);
                    action = 1;
                }
            }
        }

        // A dash moves by speed+dashPower in a direction taken from the current action. Actions 0,
        // 3 and 4 go left; 1, 2 and 5 go right.
        if (dashing && !frozen) {
            switch (action) {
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
                    if (bg== 0) {
                        if (playerX < (sceneImages[0].getWidth() - player.bounds.width / 2)) {
                            playerX += speed + dashPower;
                            // The right clamp during a dash is the full image width. Normal
                            // walking stops 20 px short of it.
                            if (playerX > (sceneImages[0].getWidth()))
                                playerX = sceneImages[0].getWidth();
                        }
                    } else {
                        if (playerX < (sceneImages[4].getWidth() - player.bounds.width / 2)) {
                            playerX += speed + dashPower;
                            if (playerX > (sceneImages[4].getWidth()))
                                playerX = sceneImages[4].getWidth();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (firePressed && !frozen) {

        }

        if (specialPressed && !frozen) {

        }

        scrollCamera();
        advanceStage3();
        // dashPower drops by 2 per update, and dashing ends once it reaches 0 or below.
        if (dashPower > 0) {
            dashPower -= 2;
            // nextInt() can be negative, so each remainder here lies in -99..99, not 0..99.
            if (dashPower > 5 && random.nextInt() % 100 <= 20) {
                Bubble ball = new Bubble();
                if (random.nextInt() % 100 > 30) {
                    ball.init(playerX, playerY, sceneImages[2]);
                } else {
                    ball.init(playerX, playerY, sceneImages[3]);
                }
                bubbles.addElement(ball);
            }
            if (dashPower <= 0) {
                dashing = false;
            }
        }
    }

    /**
     * When the transform countdown ends, the form switches and the sprite is rebuilt with that
     * form's frames. Any nextForm other than 0 or 1 gets the large frames. checkScoreGoal() runs
     * only after the new form is set.
     */
    private void advanceStage() {
        transformTimer--;
        if (transformTimer <= 0) {
            transforming = false;
            form = nextForm;
            switch (nextForm) {
                case 0:
                    player = new MenuItem(smallFrames, formImageNames[0], null);
                    break;
                case 1:
                    player = new MenuItem(mediumFrames, formImageNames[1], null);
                    break;
                default:
                    player = new MenuItem(largeFrames, formImageNames[2], null);
                    break;
            }
            checkScoreGoal();
        }
    }

    private void updateWarning() {
        warningTimer--;
        if (warningTimer <= 0) {
            warning = false;
        }
    }

    private void updateBoost() {
        // Pins speed at 14 on every tick of the boost, above the walking cap of 10.
        speed = 14;
        boostTimer--;
        if (boostTimer <= 0) {
            boosting = false;
        }
    }

    /**
     * Keeps the hint next to the player's current bounds on the side chosen by action, 10 px above
     * the top of those bounds. It hides when hintTimer runs out.
     */
    private void updateHint() {
        switch (action) {
            case 0:
            case 2:
            case 4:
                hintX = playerX - cameraX + player.bounds.x + 7;
                break;
            case 1:
            case 3:
            case 5:
                hintX = playerX - cameraX + player.bounds.x + player.bounds.width - 5;
                break;
            default:
                break;
        }
        hintY = playerY - cameraY + player.bounds.y - 10;
        hintTimer--;
        if (hintTimer <= 0) {
            showHint = false;
        }
    }

    /**
     * Moves 8 px per call. From x -10 this reaches 120 after 17 calls (-10 + 17*8 = 126).
     */
    private void moveToTarget(int targetX) {
        speed = 8;
        playerX += speed;
        if (playerX >= targetX) {
            entering = false;
            // The map intro flags are set only on lap 0 of the first level of each map, level 1 or
            // level 16.
            if (level == 1 && lap == 0 || level == 16 && lap == 0) {
                if (bg == 0) {
                    firstMapIntro = true;
                } else if (bg == 1) {
                    secondMapIntro = true;
                }
            }
            speed = 1;
        }
    }
   
    private void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
	
        g.setFont(font);
        
        g.setColor(0xffffff);
        g.drawString("Bạn có muốn bật âm thanh?", (screenWidth - font.stringWidth("Bạn có muốn bật âm thanh?")) / 2, 106, 0);
        
        g.drawString("Có", 10, 310 - font.getHeight(), 0);
        g.drawString("Không", (screenWidth - font.stringWidth("Không") - 10), 310 - font.getHeight(), 0);
    }

    private void drawSkipScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Only the middle half of the screen (y 80 to 240) is drawn.
        g.setClip(0,screenHeight/4,screenWidth,screenHeight/2);
		
        g.setColor(0xffffff);
        g.drawImage(introImages[0], 0, 0, 0);
	
        // Assumes bubbleX and bubbleY hold at least 20 entries.
        for(int i=0;i<20;i++)
        {
            g.drawImage(sceneImages[2],bubbleX[i]-cameraX,bubbleY[i]-cameraY,0);
        }
	
        // Every intro sprite advances its frame, even those not painted in this scene.
        for(int i=0;i<introSprites.length;i++)
        {
            introSprites[i].nextFrame();
        }

        switch(introScene)
        {
            case 1:
                introSprites[2].paint(g, introX1, introY1);
                introSprites[0].paint(g, introX2, introY2);
                break;
            case 2:
                introSprites[1].paint(g, introX1, introY1);
                introSprites[2].paint(g, introX2, introY2);
                break;
            case 3:
                introSprites[3].paint(g, introX1, introY1);
                introSprites[1].paint(g, introX2, introY2);
                break;
            default:
                break;
        }
        g.drawString("Bỏ qua",240-font.stringWidth("Bỏ qua")-20,320-font.getHeight()-5,0);
    }

    private void drawAboutPage(Graphics g) {
        lines = TextUtil.wrap(aboutText, 180);
        // Pages hold 280/fontHeight lines. lastPage is 0-based. For example, 30 lines at 14 per
        // page gives 30/14 = 2. 28 lines also gives 2, which the exact-fit check lowers to 1.
        linesPerPage = 280 / font.getHeight();
        lastPage = lines.length / linesPerPage;
        
        if (lines.length % linesPerPage == 0)
            lastPage--;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setFont(font);
        
        g.setColor(0xffffff);
        firstLine = page * linesPerPage;
        endLine = page * linesPerPage + linesPerPage;
        
        for (int a = firstLine; a < endLine; a++) {
            // Clamps the end on the first pass, so a short last page stops at the last line.
            if (endLine > lines.length)
                endLine = lines.length;
            
            int i = (screenWidth - font.stringWidth(lines[a])) / 2;
            int n = 15 + (a % linesPerPage) * font.getHeight();
            g.drawString(lines[a], i, n, 0);
        }
        
        g.setClip(0,0,screenWidth,screenHeight);
        // Shown 1-based, e.g. "←1/3→".
        String t1 = "←" + (page+1) + "/" + "" + (lastPage+1) + "→";
        g.setColor(0xff0000);
        g.drawString(t1,(screenWidth-font.stringWidth(t1)) / 2,screenHeight-backImageHeight,0);
        g.drawImage(backImage,screenWidth-backImageWidth,screenHeight-backImageHeight,0);
    }

    private void drawHelpPage(Graphics g) {
        lines = TextUtil.wrap(GameText.helpText, 180);
        linesPerPage = 280 / font.getHeight();
        lastPage = lines.length / linesPerPage;
        
        if (lines.length % linesPerPage == 0)
            lastPage--;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setFont(font);
        
        g.setColor(0xffffff);
        firstLine = page * linesPerPage;
        endLine = page * linesPerPage + linesPerPage;
        
        for (int a = firstLine; a < endLine; a++) {
            if (endLine > lines.length)
                endLine = lines.length;
            
            int i = (screenWidth - font.stringWidth(lines[a])) / 2;
            int n = 15 + (a % linesPerPage) * font.getHeight();
            g.drawString(lines[a], i, n, 0);
        }
        
        g.setClip(0,0,screenWidth,screenHeight);
        String t1 = "←" + (page+1) + "/" + "" + (lastPage+1) + "→";
        g.setColor(0xff0000);
        g.drawString(t1,(screenWidth-font.stringWidth(t1)) / 2,screenHeight-backImageHeight,0);
        g.drawImage(backImage,screenWidth-backImageWidth,screenHeight-backImageHeight,0);
    }

    public void decayBoost() {
        // Runs only while slowing. A boost clears the direction keys at once. Otherwise speed
        // drops by 3 per call (10 -> 7 -> 4 -> 1), and the keys are cleared only when speed lands
        // exactly on 1.
        if (slowing) {
            if (boosting) {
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
     * Recovery lasts until recoverTimer passes 80, i.e. 81 calls after it starts from 0. The
     * counter is then set back to 0 for the next time.
     */
    public void tickCounter() {
        if (recovering) {
            recoverTimer++;
            if (recoverTimer > 80) {
                recoverTimer = 0;
                recovering = false;
            }
        }
    }

}
