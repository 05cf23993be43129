import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

  static int defaultState;
  private int posY;
  private int posZ;
  private String[] textLines;
  private int uiState;
  private static String[] decodedStrings;
  private static byte[] data;
  private static boolean smsFlag;
  public static int roundCount;
  boolean musicPlaying;
  private int audioChoice;
  private static boolean musicDefault;
  MidiPlayer audio;
  private static boolean needsTimeInit;
  private static boolean timeStarted;
  private static long startMillis;
  private byte loadState = 2;
  private final byte[] sbox = new byte[256];
  private int sboxI;
  private int lastFrame;
  private int hash0;
  private int hash1;
  private int hash2;
  private int hash3;
  private int hash4;
  private long byteCount;
  private int bufferLength;
  private byte[] buffer;
  private int[] wordBuffer;
  Image splashImage;
  int splashTicks;
  int splashEndTick;
  private static MIDlet midlet;
  private Image logoImage;
  private static long elapsedTime;
  private long blockSize;
  private int screenId;

  private static int initState;

  /**
   * Reads an int then a boolean from record 1, the same order saveSettingsEntry2 writes. On any
   * failure the fields keep their values.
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
      smsFlag = dis.readBoolean();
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

  public static void saveSettingsEntry2() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(roundCount);
      dos.writeBoolean(smsFlag);
      RecordStore rs = RecordStore.openRecordStore("SMS", true);
      // Record 1 is overwritten once it exists, so the store holds one record.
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

  private static int readIntBE(byte[] arr, int off) {
    return (arr[off] & 0xFF) << 24 |
        (arr[off+1] & 0xFF) << 16 |
        (arr[off+2] & 0xFF) << 8 |
        (arr[off+3] & 0xFF);
  }

  /**
   * Each char has 1 subtracted and is XORed with its index. Example: 0x62 at index 1 becomes 0x61
   * ^ 1 = 0x60.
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
   * Keeps i and j in fields, so consecutive calls continue one keystream. sbox bytes are signed,
   * and masking with 0xFF turns each sum into an index from 0 to 255.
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
   * SHA-1 initial state. byteCount holds bits, not bytes: processBlock adds 512 per 64-byte block.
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

  private static void writeIntBE(byte[] b, int off, int i) {
    b[off] = (byte)(i >>> 24);
    b[off + 1] = (byte)(i >>> 16);
    b[off + 2] = (byte)(i >>> 8);
    b[off + 3] = (byte)i;
  }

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
   * Pads with 0x80, zeros and the 64-bit bit length. If more than 56 bytes are in use, an extra
   * block is needed. It then drops the buffers, so a later update fails until resetDigest runs.
   */
  private final void finishDigest(byte[] out, int off) {
    byte[] buf = buffer;
    if (buf != null) {
      int bufLen = bufferLength;
      int i = bufLen;
      // Example: 8 leftover bytes after one full block give 512 + 64 = 576 bits.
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

  private final byte[] digest() {
    byte[] digestBytes = new byte[20];
    finishDigest(digestBytes, 0);
    return digestBytes;
  }

  /**
   * Fills a partial buffer first, then hashes whole blocks straight from src and keeps at most 63
   * bytes for later.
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
   * An empty key throws ArithmeticException from the modulo.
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
   * Layout of enc: byte 0 must equal loadState, bytes 1..7 are mixed with xorKey through SHA-1 to
   * make the RC4 key, and the rest is ciphertext. 36 is the least that fits 8 header bytes, an
   * 8-byte inner header and a 20-byte hash.
   */
  private byte[] decryptResource(byte[] xorKey, byte[] enc) {
    int size = enc.length;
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

    // The trailing 20 decrypted bytes must equal SHA-1 over the 8 header bytes plus the plaintext
    // before them, so a wrong key and altered data are both rejected.
    resetDigest();
    updateDigest(enc, 0, 8);
    updateDigest(decrypted, 0, decrypted.length - 20);
    byte[] hash = digest();

    for (int i = 0; i < 20; i++) {
      if (hash[i] != decrypted[decrypted.length - 20 + i]) {
        throw new IllegalArgumentException();
      }
    }
    // Inner header is the result length, then -1. headerSize must be at least decrypted.length -
    // 28, or the copy below throws.
    int headerSize = readIntBE(decrypted, 0);
    int magic = readIntBE(decrypted, 4);
    byte[] result = new byte[headerSize];
    if (magic == -1) {
      System.arraycopy(decrypted, 8, result, 0, decrypted.length - 28);
      return result;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Key is 16 bytes, 8 from each string. Any failure, including a string under 8 bytes, gives
   * null.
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
   * Takes one big-endian int per decodedStrings slot from the start of the data and stores its
   * decimal text. The image starts at offset 80. Any failure ends the MIDlet.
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
   * Null until initState reaches 1.
   */
  public static Displayable currentDisplayable() {
    Displayable test =
        Display.getDisplay(midlet).getCurrent() == null ? null : initState < 1 ? null
        : Display.getDisplay(midlet).getCurrent() ;
    return test;
  }

  public GameCanvas(MIDlet m) {

    audioChoice = 64;
    blockSize = 2048L;

    elapsedTime = 0L;

    midlet = m;

    // Runs before the canvas is shown. On failure notifyDestroyed has already been called.
    loadResources();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);

  }

  private void advanceStage2() {
    ++initState;
  }

  /**
   * Each enabled splash loads once and stays 15 ticks. Clearing its flag keeps it from reloading.
   * After the last one, screen 12 follows.
   */
  private void advanceSplash() {
    splashTicks++;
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
      else if(  !(splashTicks >= splashEndTick)  ){
      }
      else {
        Config.showSplash2 = false;
        splashEndTick += 15;
        splashImage = Image.createImage("/sp1.png");
      }
      if(  !Config.showLogo  ){
      }
      else if(  !(splashTicks >= splashEndTick)  ){
      }
      else {
        Config.showLogo = false;
        splashEndTick += 15;
        splashImage = Image.createImage("/HKN.png");
      }
    }
    catch (IOException ex) {
    }
    if(  !(splashTicks >= splashEndTick)  ){
    }
    else {
      screenId = 12;
      splashImage = null;
    }
  }

  /**
   * Draws black copies one pixel up, left, right and down, then white on top, for an outline. 20
   * is TOP | LEFT.
   */
  private static final void DrawEffect(Graphics g, String text, int x, int y) {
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

  public void launchGame() throws Exception {
    ((XMIDlet) midlet).prepareLaunch();
    ((XMIDlet) midlet).launch();
  }

  private void placeholder() {}

  /**
   * The first hide at initState 1 only advances the state. Later hides remember the screen and
   * whether music was playing, then switch to screen 17 unless already there.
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
        defaultState = screenId;
        if(  !(audio != null) ) {
        }
        else {
          if(  !musicPlaying ){
            musicDefault = false;
          }
          else {
            musicDefault = true;
            audio.pause();
          }
          musicPlaying = false;
        }
        screenId = 17;
      }
      // Makes the next showNotify restart the clock.
      needsTimeInit = true;
    }
  }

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

  private static long checkHash7 = 1430561264L;
  private static int checkHash4 = -2060640601;
  private static long checkHash9 = 1438022863L;

  /**
   * Returns null before initState reaches 1. With no class, a relative name gets a leading slash
   * so it resolves from the root.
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
   * Returns 0 until initState reaches 1.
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
   * Folds bytes from last to first, starting at 147. An empty string gives 147.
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
