import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen. It also listens for the name-entry commands and keeps settings and rankings in
 * RMS.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int flag;
    static final Font smallFont;
    private int scrollX;
    private int scrollY;
    private Random random;
    Image bgImage;
    private int frames;
    private int bonusTimer;
    private int menuOffsetW;
    private Image bgImage2;
    private int collectedScore;
    private Image boatImage;
    private String[] menuLabels2;
    private int[] lanes;
    private Image hookImage;
    private Image splashImage;
    /**
     * Nine entries as three best-first tables of three; names holds the matching player for each
     * index.
     */
    private static int[] thresholds;
    private static String[] names;
    private static Command cmdBack;
    private static Command backCommand;
    private static TextField nameField;
    private static int bestScore;
    private static int coinCount;
    private static int lastTotal;
    private static int rankType;
    private static int backgroundType;
    private static int energy;
    private int score;
    public static int chosenSpeed;
    private MenuItem player;
    private int gameState;
    private int halfWidth;
    private int halfHeight;
    private int playerX;
    private int playerY;
    private int[] fishX;
    private int[] fishY;
    private int[] fishState;
    private Sprite[] sprites;
    /**
     * Five values, each stored as a single byte.
     */
    private static int[] unlockFlags;
    private Image digitsImage;
    private Sprite[] enemies;
    private int[] enemyX;
    private int[] enemyY;
    private boolean[] enemyActive;
    static PakFile resourcePak;
    MidiPlayer audio;
    boolean musicOn;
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
        // The column count is taken from the first null array, so columns must be passed in order
        // with no gaps.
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
        // Only text followed by '|' is stored, so every field including the last must end with
        // '|'. For example "a|b|c|d|" with two columns gives val0 = {a, c} and val1 = {b, d}.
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
                // After the last column the row index advances, so every array passed in needs at
                // least as many slots as there are rows, or the write throws
                // ArrayIndexOutOfBoundsException.
                if (++line >= fieldCount) {
                    line = 0;
                    ++extra;
                }
                start = i + 1;
            }
        }
    }
    
    /**
     * Record layout: int energy, five single bytes of unlockFlags, then ints coinCount, bestScore
     * and lastTotal, 21 bytes in all. loadSettings reads the same order, so both must change
     * together.
     */
    public static void saveSettings() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameCanvas.energy);
            // writeByte keeps only the low 8 bits and readByte gives them back signed, so each
            // flag survives only within -128..127.
            dataOutputStream.writeByte(GameCanvas.unlockFlags[0]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[1]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[2]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[3]);
            dataOutputStream.writeByte(GameCanvas.unlockFlags[4]);
            dataOutputStream.writeInt(GameCanvas.coinCount);
            dataOutputStream.writeInt(GameCanvas.bestScore);
            dataOutputStream.writeInt(GameCanvas.lastTotal);
            final RecordStore openRecordStore = RecordStore.openRecordStore("FishSMS", true);
            // Only record id 1 is used: it is added on the first save and overwritten after that.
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
        Object o = null;
        Object o2 = null;
    }
    
    public static void loadSettings() {
        byte[] record = null;
        Object o = null;
        Object o2 = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("FishSMS", true);
            // With no record stored, getRecord below throws and the empty catch keeps these
            // defaults; nothing is written to the store here.
            if (openRecordStore.getNumRecords() <= 0) {
                GameCanvas.energy = 3;
                GameCanvas.unlockFlags[1] = (GameCanvas.unlockFlags[0] = 3);
                GameCanvas.unlockFlags[2] = 1;
                GameCanvas.unlockFlags[3] = 1;
                GameCanvas.unlockFlags[4] = 1;
                GameCanvas.coinCount = 0;
                GameCanvas.bestScore = 0;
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
            GameCanvas.coinCount = dataInputStream.readInt();
            GameCanvas.bestScore = dataInputStream.readInt();
            GameCanvas.lastTotal = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
            o = null;
            o2 = null;
            openRecordStore.closeRecordStore();
            record = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws unlockFlags[0] at x 85 and unlockFlags[1] at x 125 (y 308), one 10-px glyph per digit.
     * Digit d is taken from x = d*10 in digitsImage. For example, 123 draws glyphs 1, 2, 3 at x
     * 85, 95, 105.
     */
    private void drawScore(final Graphics graphics) {
        // The clip is reset so a clip left by earlier drawing cannot cut off the digits.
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
    
    private void resetMenuItems() {
        // The loop stops one short, so the last cache slot is kept while the counters are reset.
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
     * Nine scores, then nine names in the same order. Entries 0-2, 3-5 and 6-8 are three separate
     * best-first tables.
     */
    private void loadRanking() {
        byte[] record = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("fishRank", true);
            if (openRecordStore.getNumRecords() <= 0) {
                GameCanvas.thresholds[0] = 30000;
                GameCanvas.thresholds[1] = 10000;
                GameCanvas.thresholds[2] = 3000;
                GameCanvas.thresholds[3] = 30000;
                GameCanvas.thresholds[4] = 10000;
                GameCanvas.thresholds[5] = 3000;
                GameCanvas.thresholds[6] = 60;
                GameCanvas.thresholds[7] = 40;
                GameCanvas.thresholds[8] = 20;
                for (int i = 0; i < GameCanvas.names.length; ++i) {
                    GameCanvas.names[i] = "Vô danh";
                }
                // The defaults are written at once so the next load finds a record.
                this.saveRanking();
                for (int j = 0; j < GameCanvas.thresholds.length; ++j) {
                    System.out.println(new StringBuffer().append("RANK_SCORE[").append(j).append("]").append(GameCanvas.thresholds[j]).toString());
                }
                openRecordStore.closeRecordStore();
                return;
            }
            record = openRecordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            GameCanvas.thresholds[0] = dataInputStream.readInt();
            GameCanvas.thresholds[1] = dataInputStream.readInt();
            GameCanvas.thresholds[2] = dataInputStream.readInt();
            GameCanvas.thresholds[3] = dataInputStream.readInt();
            GameCanvas.thresholds[4] = dataInputStream.readInt();
            GameCanvas.thresholds[5] = dataInputStream.readInt();
            GameCanvas.thresholds[6] = dataInputStream.readInt();
            GameCanvas.thresholds[7] = dataInputStream.readInt();
            GameCanvas.thresholds[8] = dataInputStream.readInt();
            GameCanvas.names[0] = dataInputStream.readUTF();
            GameCanvas.names[1] = dataInputStream.readUTF();
            GameCanvas.names[2] = dataInputStream.readUTF();
            GameCanvas.names[3] = dataInputStream.readUTF();
            GameCanvas.names[4] = dataInputStream.readUTF();
            GameCanvas.names[5] = dataInputStream.readUTF();
            GameCanvas.names[6] = dataInputStream.readUTF();
            GameCanvas.names[7] = dataInputStream.readUTF();
            GameCanvas.names[8] = dataInputStream.readUTF();
            dataInputStream.close();
            final byte[] array = null;
            record = null;
            openRecordStore.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Must write the same field order that loadRanking reads. Every name must be non-null, or
     * writeUTF throws and the catch skips the whole save.
     */
    private void saveRanking() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameCanvas.thresholds[0]);
            dataOutputStream.writeInt(GameCanvas.thresholds[1]);
            dataOutputStream.writeInt(GameCanvas.thresholds[2]);
            dataOutputStream.writeInt(GameCanvas.thresholds[3]);
            dataOutputStream.writeInt(GameCanvas.thresholds[4]);
            dataOutputStream.writeInt(GameCanvas.thresholds[5]);
            dataOutputStream.writeInt(GameCanvas.thresholds[6]);
            dataOutputStream.writeInt(GameCanvas.thresholds[7]);
            dataOutputStream.writeInt(GameCanvas.thresholds[8]);
            dataOutputStream.writeUTF(GameCanvas.names[0]);
            dataOutputStream.writeUTF(GameCanvas.names[1]);
            dataOutputStream.writeUTF(GameCanvas.names[2]);
            dataOutputStream.writeUTF(GameCanvas.names[3]);
            dataOutputStream.writeUTF(GameCanvas.names[4]);
            dataOutputStream.writeUTF(GameCanvas.names[5]);
            dataOutputStream.writeUTF(GameCanvas.names[6]);
            dataOutputStream.writeUTF(GameCanvas.names[7]);
            dataOutputStream.writeUTF(GameCanvas.names[8]);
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
        Object o = null;
        Object o2 = null;
    }
    
    public static String[] wrapText(final String text, final int maxWidth, final char separator) {
        final Vector vector = new Vector();
        int lineCount = 0;
        int lineStart = 0;
        int lineWidth = 0;
        // The appended separator makes the last line flush inside the loop. For example "ab|c"
        // with '|' gives {"ab", "c"}, and "a||b" gives {"a", "", "b"}.
        final String padded = new StringBuffer().append(text).append(separator).toString();
        for (int i = 0; i < padded.length(); ++i) {
            lineWidth += GameCanvas.smallFont.charWidth(padded.charAt(i));
            // A line ends when its measured width reaches maxWidth or at a separator. On a width
            // break the character at i is not part of the finished line; it starts the next one,
            // and its width is not counted again there.
            if (lineWidth >= maxWidth || padded.charAt(i) == separator) {
                vector.addElement(new String(padded.substring(lineStart, i)));
                lineStart = i;
                if (padded.charAt(i) == separator) {
                    ++lineStart;
                }
                ++lineCount;
                lineWidth = 0;
            }
        }
        final String[] lines = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            lines[j] = (String)vector.elementAt(j);
        }
        vector.removeAllElements();
        Object o = null;
        // The result and the padded text are also kept in statics, so each call replaces what the
        // previous call left there.
        GameCanvas.wrappedLines2 = lines;
        GameCanvas.wrappedText = padded;
        return lines;
    }
    
    /**
     * States 4 and 5 are transitions and are not restarted. States 0 and 3 go to animation 4,
     * states 1 and 2 go to animation 5, and any other state is ignored.
     */
    public void showMenu() {
        if (this.gameState == 4 || this.gameState == 5) {
            return;
        }
        if (this.gameState == 0 || this.gameState == 3) {
            // The frame is cleared before the animation is switched so the new animation starts
            // from its beginning.
            this.player.frame = 0;
            this.player.setAnimation(4);
            this.gameState = 4;
            return;
        }
        if (this.gameState == 1 || this.gameState == 2) {
            this.player.frame = 0;
            this.player.setAnimation(5);
            this.gameState = 5;
        }
    }
    
    boolean collidesWithFish(final int index) {
        // The player box is centred on playerX/playerY with half extents and moved into screen
        // space by the scroll; the fish box is its sprite position plus bodyBox.
        return rectsOverlap(this.playerX - this.scrollX - this.halfWidth, this.playerY - this.scrollY - this.halfHeight, 2 * this.halfWidth, 2 * this.halfHeight, this.sprites[index].x + this.sprites[index].animation.bodyBox.x, this.sprites[index].y + this.sprites[index].animation.bodyBox.y, this.sprites[index].animation.bodyBox.width, this.sprites[index].animation.bodyBox.height);
    }
    
    public void respawnFish(final int index, final int slot) {
        // Fish use the same state transitions as the player's in showMenu.
        if (this.fishState[index] == 0 || this.fishState[index] == 3) {
            this.sprites[index].animation.frame = 0;
            this.sprites[index].animation.setAnimation(4);
            this.fishState[index] = 4;
        }
        else if (this.fishState[index] == 1 || this.fishState[index] == 2) {
            this.sprites[index].animation.frame = 0;
            this.sprites[index].animation.setAnimation(5);
            this.fishState[index] = 5;
        }
        // Repositioning waits for animation frame 1. A fish whose state just changed has frame 0
        // here, so it moves on a later call. The position is written to slot, not index.
        if (this.sprites[index].animation.frame == 1) {
            // Half the time the fish starts beyond the left edge at -70, otherwise beyond the
            // right edge at 550, with y in 0..399.
            if (Math.abs(this.random.nextInt() % 100) < 50) {
                this.fishX[slot] = -70;
            }
            else {
                this.fishX[slot] = 550;
            }
            this.fishY[slot] = Math.abs(this.random.nextInt() % 400);
        }
    }
    
    public void respawnItem(final int index) {
        // Types come back in from the bottom (y 410, x 20..499), from the sides (even index from
        // the left at -30, odd from the right at 510) or from the top (y -30). Other types keep
        // their position.
        switch (this.enemies[index].type) {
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
        // Every item is deactivated and its animation restarted from frame 0, whatever its type.
        this.enemies[index].active = false;
        this.enemies[index].animation.setAnimation(0);
        this.enemies[index].animation.frame = 0;
        this.enemyActive[index] = false;
    }
    
    /**
     * Compares the current-frame hitBox of the first fish with the bodyBox of the second. Any
     * exception, such as a frame with no hit box, counts as no collision.
     */
    boolean fishCollidesWithFish(final int index, final int otherIndex) {
        try {
            return rectsOverlap(this.sprites[index].x + this.sprites[index].animation.currentFrame.hitBox.x, this.sprites[index].y + this.sprites[index].animation.currentFrame.hitBox.y, this.sprites[index].animation.currentFrame.hitBox.width, this.sprites[index].animation.currentFrame.hitBox.height, this.sprites[otherIndex].x + this.sprites[otherIndex].animation.bodyBox.x, this.sprites[otherIndex].y + this.sprites[otherIndex].animation.bodyBox.y, this.sprites[otherIndex].animation.bodyBox.width, this.sprites[otherIndex].animation.bodyBox.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    boolean playerCollidesFish(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.bodyBox.x, this.playerY - this.scrollY + this.player.bodyBox.y, this.player.bodyBox.width, this.player.bodyBox.height, this.sprites[index].x + this.sprites[index].animation.bodyBox.x, this.sprites[index].y + this.sprites[index].animation.bodyBox.y, this.sprites[index].animation.bodyBox.width, this.sprites[index].animation.bodyBox.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    boolean hookCollidesFish(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.currentFrame.hitBox.x, this.playerY - this.scrollY + this.player.currentFrame.hitBox.y, this.player.currentFrame.hitBox.width, this.player.currentFrame.hitBox.height, this.sprites[index].x + this.sprites[index].animation.bodyBox.x, this.sprites[index].y + this.sprites[index].animation.bodyBox.y, this.sprites[index].animation.bodyBox.width, this.sprites[index].animation.bodyBox.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Compares the player's bodyBox with the fish's current-frame hitBox, the reverse of
     * hookCollidesFish.
     */
    boolean fishCollidesHook(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.bodyBox.x, this.playerY - this.scrollY + this.player.bodyBox.y, this.player.bodyBox.width, this.player.bodyBox.height, this.sprites[index].x + this.sprites[index].animation.currentFrame.hitBox.x, this.sprites[index].y + this.sprites[index].animation.currentFrame.hitBox.y, this.sprites[index].animation.currentFrame.hitBox.width, this.sprites[index].animation.currentFrame.hitBox.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    boolean playerCollidesItem(final int index) {
        try {
            return rectsOverlap(this.playerX - this.scrollX + this.player.bodyBox.x, this.playerY - this.scrollY + this.player.bodyBox.y, this.player.bodyBox.width, this.player.bodyBox.height, this.enemies[index].x + this.enemies[index].animation.bodyBox.x, this.enemies[index].y + this.enemies[index].animation.bodyBox.y, this.enemies[index].animation.bodyBox.width, this.enemies[index].animation.bodyBox.height);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: (0,0,10,10) and
     * (10,0,5,5) give true.
     */
    public static final boolean rectsOverlap(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return x2 <= x1 + width1 && y2 <= y1 + height1 && x2 + width2 >= x1 && y2 + height2 >= y1;
    }
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // Insert the entered name into the matching ranking table and shift lower entries down.
            switch (rankType) {
                case 0:
                    // A score equal to an existing entry goes below it, so ties keep the older
                    // name higher.
                    if (chosenSpeed > thresholds[2] && chosenSpeed <= thresholds[1]) {
                        names[2] = nameField.getString();
                        // An empty name is stored as the default player label, which keeps
                        // writeUTF from receiving a name the player left blank.
                        if (names[2].compareTo("") == 0) {
                            names[2] = "Người chơi";
                        }
                        thresholds[2] = chosenSpeed;
                        break;
                    }
                    if (chosenSpeed > thresholds[1] && chosenSpeed <= thresholds[0]) {
                        names[2] = names[1];
                        names[1] = nameField.getString();
                        if (names[1].compareTo("") == 0) {
                            names[1] = "Người chơi";
                        }
                        thresholds[2] = thresholds[1];
                        thresholds[1] = chosenSpeed;
                        break;
                    }
                    names[2] = names[1];
                    names[1] = names[0];
                    names[0] = nameField.getString();
                    if (names[0].compareTo("") == 0) {
                        names[0] = "Người chơi";
                    }
                    thresholds[2] = thresholds[1];
                    thresholds[1] = thresholds[0];
                    thresholds[0] = chosenSpeed;
                    break;
                case 1:
                    if (chosenSpeed > thresholds[5] && chosenSpeed <= thresholds[4]) {
                        names[5] = nameField.getString();
                        if (names[5].compareTo("") == 0) {
                            names[5] = "Người chơi";
                        }
                        thresholds[5] = chosenSpeed;
                        break;
                    }
                    if (chosenSpeed > thresholds[4] && chosenSpeed <= thresholds[3]) {
                        names[5] = names[4];
                        names[4] = nameField.getString();
                        if (names[4].compareTo("") == 0) {
                            names[4] = "Người chơi";
                        }
                        thresholds[5] = thresholds[4];
                        thresholds[4] = chosenSpeed;
                        break;
                    }
                    names[5] = names[4];
                    names[4] = names[3];
                    names[3] = nameField.getString();
                    if (names[3].compareTo("") == 0) {
                        names[3] = "Người chơi";
                    }
                    thresholds[5] = thresholds[4];
                    thresholds[4] = thresholds[3];
                    thresholds[3] = chosenSpeed;
                    break;
                case 2:
                    // The third table ranks collectedScore; the first two rank chosenSpeed.
                    if (collectedScore > thresholds[8] && collectedScore <= thresholds[7]) {
                        names[8] = nameField.getString();
                        if (names[8].compareTo("") == 0) {
                            names[8] = "Người chơi";
                        }
                        thresholds[8] = collectedScore;
                        break;
                    }
                    if (collectedScore > thresholds[7] && collectedScore <= thresholds[6]) {
                        names[8] = names[7];
                        names[7] = nameField.getString();
                        if (names[7].compareTo("") == 0) {
                            names[7] = "Người chơi";
                        }
                        thresholds[8] = thresholds[7];
                        thresholds[7] = collectedScore;
                        break;
                    }
                    names[8] = names[7];
                    names[7] = names[6];
                    names[6] = nameField.getString();
                    if (names[6].compareTo("") == 0) {
                        names[6] = "Người chơi";
                    }
                    thresholds[8] = thresholds[7];
                    thresholds[7] = thresholds[6];
                    thresholds[6] = collectedScore;
                    break;
                default:
                    break;
            }
            // The ranking is written before leaving the entry screen, so it is saved whichever
            // screen comes next.
            saveRanking();
            XMIDlet.instance.display.setCurrent(XMIDlet.instance.canvas);
            setScreen(3, 13, false);
            // Music is created only when first needed and played only while musicOn is set.
            if (audio == null) {
                audio = new MidiPlayer("/bg.mid", "audio/midi", true);
            }
            if (musicOn) {
                audio.play(false);
            }
            repaint();
            // The screen is painted at once instead of waiting for the next paint cycle.
            serviceRepaints();
        }
        // Leaving this way returns to the game screen without changing the ranking.
        if (command == cmdBack) {
            XMIDlet.instance.display.setCurrent(XMIDlet.instance.canvas);
            setScreen(3, 1, false);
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
}
