import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that runs the game: its thread steps the current screen once a frame,
 * and it holds what every screen shares (keys, drawing, text, dialogs, resources, save data and
 * sound). WorldMapScreen runs screens 10 to 24; the menus, the shop and the purchase prompt are
 * here.
 */
public class GameCanvas extends Canvas implements Runnable {
  static int currentScreen = -1;
  static int pendingScreen = 2;
  static int previousScreen = -1;
  static boolean changeRequested = true;
  static int screenTimer;
  static int animationTick;

  private static int keys;
  private static int keysLatched;
  private static int keysHeld;

  static Random random = new Random();
  static Font smallFont;
  static Font largeFont;
  static int lineHeight;
  static int textColor = 0xffffff;
  static int backColor = 5238;
  static final int mainBackdrop = 0;
  static final int gameBackdrop = 1;
  /** Inset of the result panel of the card table. */
  static int panelInset = 40;

  static Image screenImage;
  static Image offscreenImage;
  static Graphics screenGraphics;
  static Graphics offscreenGraphics;

  static String pageText;
  static String pageSource;
  static int pageIndex;
  static int pageCount;
  static boolean lastPage;
  static int pageSpeaker;
  static int dialogueTable = -1;
  static int dialogueEntry;
  static int dialoguePosition;

  static String typedText = "";
  private static int textX;
  private static int textY;
  private static int textW;
  private static int textAnchor;
  private static int textSpeed;
  static int textShown;
  static boolean textDone = true;

  static int dialogId;
  static int dialogState;
  static boolean dialogOpen;
  static int dialogCursor;
  static int purchaseSlot;
  private static String promptText;
  private static int promptReturn;
  private static boolean promptAnswered;
  private static int shopReturn;
  /** Text of the question dialogs 0 to 3: quit, back to the menu, quit, delete the save. */
  private static final int[] questionIds = {13, 14, 13, 19};

  static String[] menuStrings;
  static String[][] menuStringTable;
  static final int locationCount = 7;
  static final int[] helpPages = {144, 145, 146, 147, 148};

  static EffectSprite tableSprites;
  static EffectSprite symbolSprites;
  static EffectSprite menuSprites;
  static EffectSprite cursorSprite;
  static EffectSprite storyBackdrop;
  static EffectSprite mapCardSprites;
  static EffectSprite girlPicture;
  static EffectSprite backgroundSprite;
  static EffectSprite resultSprite;
  static EffectSprite popupSprite;
  static EffectSprite auxSprite;
  static EffectSprite panelSprite;
  static EffectSprite flagSprite;
  static EffectSprite coinSprite;
  static EffectSprite starSprite;
  static EffectSprite textBoxSprite;
  static byte[] pendingResource;
  static int loadStep;
  static int tipId;

  /** Purchases: byte n is set once slot n is paid. */
  static byte[] purchaseData = new byte[8];
  /** Progress; the layout is in README.md. */
  static byte[] progressData = new byte[700];
  static int saveSlots;
  static int savedMap;
  static int currentScore;

  static boolean soundOn;
  static boolean vibrateOn = true;
  static int mapTrack = -1;
  static int currentTrack;
  private static byte[][] soundData = new byte[16][];
  private static Player musicPlayer;
  private static Player sfxPlayer;

  /** 0 story map, 1 free play, 2 a card game started by the story. */
  static int playMode;
  static int mapState;
  static int paidSlot = -1;
  static int chosenGirl;
  static int chosenMap;
  static int leftGirl = -1;
  static int rightGirl = -1;
  static int targetScore;
  static int pictureSet = -1;
  static boolean cardGameRequested;
  static boolean restartPath;

  GameCanvas() {
    setFullScreenMode(true);
    screenImage = Image.createImage(320, 240);
    offscreenImage = Image.createImage(320, 240);
    screenGraphics = screenImage.getGraphics();
    offscreenGraphics = offscreenImage.getGraphics();
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    lineHeight = smallFont.getHeight();
    Animation.stepsPerTick = 1;
    menuStrings = loadStringTable("/strings");
    symbolSprites = loadSpriteBytes(readResourceBytes("/sprite", 1));
    menuSprites = loadSpriteBytes(readResourceBytes("/sprite", 3));
    cursorSprite = loadSpriteBytes(readResourceBytes("/sprite", 4));
    loadSaveData();
  }

  final void start() {
    new Thread(this).start();
  }

  public void run() {
    while (BWMidlet.gameScreen == this) {
      long begin = System.currentTimeMillis();
      try {
        synchronized (GameCanvas.class) {
          keys = keysLatched;
          keysLatched = 0;
        }
        if (changeRequested) {
          changeRequested = false;
          runScreen(3);
          previousScreen = currentScreen;
          currentScreen = pendingScreen;
          screenTimer = 0;
          dialogOpen = false;
          runScreen(0);
        }
        runScreen(2);
        runScreen(1);
        screenTimer++;
        animationTick++;
        if (BWMidlet.gameScreen == this) {
          repaint();
          serviceRepaints();
        }
        long rest = 66 - (System.currentTimeMillis() - begin);
        if (rest > 0) {
          Thread.sleep(rest);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  protected void paint(Graphics g) {
    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private static void runScreen(int phase) throws Exception {
    if (currentScreen >= 10 && currentScreen <= 24 && currentScreen != 17) {
      WorldMapScreen.runScreen(phase);
    } else {
      runMenuScreen(phase);
    }
  }

  /**
   * Screens 2 (sound question), 3 (title), 4 (main menu), 5 (help), 6 (about), 7 (options), 17
   * (continue or start again), 30 (shop) and 31 (purchase prompt).
   */
  private static void runMenuScreen(int phase) throws Exception {
    Graphics g = screenGraphics;
    int screen = currentScreen;
    int[] items = screen == 2 ? WorldMapScreen.soundQuestionItems : screen == 4 ? WorldMapScreen.mainMenuItems
        : screen == 7 ? WorldMapScreen.optionItems : screen == 17 ? WorldMapScreen.confirmItems
        : screen == 30 ? WorldMapScreen.shopItems : null;
    if (phase == 0) {
      WorldMapScreen.selectedIndex = 0;
      if (screen == 2) {
        dialogId = 15;
      } else if (screen == 4) {
        writeProgress(true);
        if (soundOn && musicPlayer == null) {
          playMusic(0);
        }
      } else if (screen == 5) {
        setText(getString(helpPages[0], menuStrings), 160, 117, 294, 150, 17, 1, false);
      } else if (screen == 6) {
        pageText = pageSource = getString(140, menuStrings);
        pageCount = WorldMapScreen.countTextPages(smallFont, 300);
        pageIndex = 0;
      } else if (screen == 30 && previousScreen != 31) {
        shopReturn = previousScreen;
      } else if (screen == 31) {
        promptReturn = previousScreen;
        promptAnswered = false;
        dialogCursor = 0;
      }
      return;
    }
    if (phase == 1) {
      drawBackdrop(g, mainBackdrop);
      if (screen == 2) {
        drawWrapped(g, getString(15, menuStrings), 160, 5, 17, textColor, largeFont, 300);
      } else if (screen == 3 && screenTimer % 10 < 5) {
        drawString(g, getString(28, menuStrings), 160, 200, 17, textColor, smallFont);
      } else if (screen == 5) {
        drawText(textColor);
        drawString(g, (WorldMapScreen.selectedIndex + 1) + " / " + helpPages.length, 160, 210, 3, textColor, smallFont);
      } else if (screen == 6) {
        drawPaged(g, 10, 10, lineHeight, textColor, smallFont, 300);
      } else if (screen == 31) {
        drawButton(g, 40, 40, 240, 160);
        drawWrapped(g, promptText, 160, 60, 17, textColor, smallFont, 220);
        if (!promptAnswered) {
          drawButtonHighlight(g, 40, 130 + dialogCursor * 30, 240, 42);
          menuSprites.drawFrame(g, 26, 160, 140, 0, 0, 0);
          menuSprites.drawFrame(g, 27, 160, 170, 0, 0, 0);
        }
      }
      if (items != null) {
        drawButtonHighlight(g, 80, 30 + WorldMapScreen.selectedIndex * 30, 160, 42);
        WorldMapScreen.drawMenuItems(items, 160, 40);
      }
      if (dialogOpen) {
        drawDialog(g);
      }
      WorldMapScreen.drawSoftKeys(g, screen == 3 || screen == 31 ? -1 : 0, screen == 2 || screen == 3 || screen == 4 ? 1 : -1);
      return;
    }
    if (phase != 2) {
      return;
    }
    if (dialogOpen) {
      handleDialogInput();
      return;
    }
    if (items != null) {
      WorldMapScreen.handleMenuInput(items, 2);
    }
    boolean back = isKeyDown(131072);
    if (screen == 3) {
      if (keys != 0) {
        pendingScreen = 4;
        changeRequested = true;
      }
    } else if (screen == 5) {
      advanceText();
      WorldMapScreen.handleMenuInput(helpPages, 1);
    } else if (screen == 6) {
      if (isKeyDown(262656)) {
        pageIndex = (pageIndex + 1) % pageCount;
      }
    } else if (screen == 30) {
      if (isKeyDown(262656)) {
        int slot = WorldMapScreen.shopItems[WorldMapScreen.selectedIndex] - 65;
        showPurchasePrompt(getString(49 + slot, menuStrings), slot);
        return;
      }
      if (back) {
        pendingScreen = shopReturn;
        changeRequested = true;
      }
      return;
    } else if (screen == 31) {
      if (!promptAnswered) {
        dialogCursor = isKeyDown(65) ? 0 : isKeyDown(4098) ? 1 : dialogCursor;
        if (isKeyDown(328192) && dialogCursor == 0) {
          promptAnswered = true;
          promptText = getString(purchase(purchaseSlot) ? 57 : 56, menuStrings);
          return;
        }
        if (!back && !isKeyDown(328192)) {
          return;
        }
      } else if (!isKeyDown(262656) && !back) {
        return;
      }
      // After the card table's game-over prompt the player goes back to the main menu.
      pendingScreen = promptReturn == 21 && GameScreen.screenState == 5 ? 4 : promptReturn;
      if (pendingScreen == 4) {
        WorldMapScreen.clearMapState();
      }
      changeRequested = true;
      return;
    }
    if (back && screen != 2 && screen != 3 && screen != 4) {
      pendingScreen = 4;
      changeRequested = true;
    }
  }

  /** Asks the billing service for a slot. Paid, it writes the slot's byte and the reward. */
  static boolean purchase(int slot) {
    if (!Billing.service.charge(slot)) {
      return false;
    }
    writeByte(purchaseData, slot, 1);
    writePurchases(true);
    paidSlot = slot;
    if (slot == 2) {
      GameScreen.pendingRedeals++;
    } else if (slot == 3) {
      GameScreen.pendingPeeks++;
    } else if (slot == 4) {
      GameScreen.pendingDoubles++;
    }
    return true;
  }

  protected void keyPressed(int keyCode) {
    synchronized (GameCanvas.class) {
      keysLatched |= keyBit(keyCode);
      keysHeld |= keyBit(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    synchronized (GameCanvas.class) {
      keysHeld &= ~keyBit(keyCode);
    }
  }

  /**
   * Up 0x1, down 0x2, left 0x4, right 0x8, digit n 1 << (4 + n), star 0x4000, pound 0x8000, the
   * left and right soft keys 0x10000 and 0x20000, FIRE 0x40000.
   */
  private static int keyBit(int keyCode) {
    if (keyCode >= 48 && keyCode <= 57) {
      return 1 << (keyCode - 44);
    }
    switch (keyCode) {
      case -1: return 0x1;
      case -2: return 0x2;
      case -3: return 0x4;
      case -4: return 0x8;
      case 42: return 0x4000;
      case 35: return 0x8000;
      case -6: return 0x10000;
      case -7: return 0x20000;
      case -5: return 0x40000;
      default: return 0;
    }
  }

  static boolean isKeyDown(int mask) {
    return (keys & mask) != 0;
  }

  static boolean anyKeyHeld() {
    return keysHeld != 0;
  }

  static void clearInputState() {
    keys = 0;
  }

  static void resetInput() {
    synchronized (GameCanvas.class) {
      keys = 0;
      keysLatched = 0;
      keysHeld = 0;
    }
  }

  /** From a to b, both included. */
  static int randomRange(int a, int b) {
    return a + (random.nextInt() >>> 1) % (b - a + 1);
  }

  static int charWidth(Font font) {
    return font.charWidth('n');
  }

  static void fillArea(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }

  /** Blends an ARGB colour over the area, then leaves the clip on the whole screen. */
  static void fillAreaWithClip(Graphics g, int x, int y, int w, int h, int argb) {
    g.setClip(x, y, w, h);
    int[] row = new int[w];
    for (int i = 0; i < w; i++) {
      row[i] = argb;
    }
    for (int i = 0; i < h; i++) {
      g.drawRGB(row, 0, w, x, y + i, w, 1, true);
    }
    g.setClip(0, 0, 320, 240);
  }

  /** drawString that also takes a vertical centre anchor. */
  static void drawString(Graphics g, String text, int x, int y, int anchor, int color, Font font) {
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= font.getHeight() / 2;
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
    }
    if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
      anchor |= Graphics.TOP;
    }
    if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
      anchor |= Graphics.LEFT;
    }
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /** Draws the text in lines of at most width pixels; a vertical centre anchor centres the block. */
  static void drawWrapped(Graphics g, String text, int x, int y, int anchor, int color, Font font, int width) {
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= countLines(text, font, width) * font.getHeight() / 2;
      anchor &= ~Graphics.VCENTER;
    }
    wrap(g, text, x, y, anchor, color, font, width);
  }

  static int countLines(String text, Font font, int width) {
    return wrap(null, text, 0, 0, 0, 0, font, width);
  }

  /** Breaks at spaces, or inside a word too long for a line; draws when g is set. */
  private static int wrap(Graphics g, String text, int x, int y, int anchor, int color, Font font, int width) {
    int lines = 0;
    int start = 0;
    while (start < text.length()) {
      int end = start + 1;
      int cut = -1;
      while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
        end++;
        if (text.charAt(end - 1) == ' ') {
          cut = end;
        }
      }
      if (end < text.length() && cut > start) {
        end = cut;
      }
      if (g != null) {
        drawString(g, text.substring(start, end).trim(), x, y + lines * font.getHeight(), anchor, color, font);
      }
      lines++;
      start = end;
    }
    return lines;
  }

  /**
   * Draws the current page of pageText: three lines a page, or a screenful for pageSource, each
   * line the fixed number of characters countTextPages counts with.
   */
  static void drawPaged(Graphics g, int x, int y, int lineStep, int color, Font font, int width) {
    if (pageText == null) {
      return;
    }
    int perLine = width / charWidth(font);
    int perPage = pageText == pageSource ? 240 / lineHeight - 2 : 3;
    for (int i = 0; i < perPage; i++) {
      int start = (pageIndex * perPage + i) * perLine;
      if (start >= pageText.length()) {
        return;
      }
      drawString(g, pageText.substring(start, Math.min(start + perLine, pageText.length())), x, y + i * lineStep, 0, color, font);
    }
  }

  /** The typed text box: speed characters a frame; instant shows it all at once. */
  static void setText(String text, int x, int y, int w, int h, int anchor, int speed, boolean instant) {
    typedText = text;
    textX = x;
    textY = y;
    textW = w;
    textAnchor = anchor;
    textSpeed = speed;
    textShown = instant ? text.length() : 0;
    textDone = instant;
  }

  /** Types on; FIRE shows the rest at once and is used up. */
  static void advanceText() {
    if (textDone) {
      return;
    }
    textShown += textSpeed;
    if (isKeyDown(262656)) {
      textShown = typedText.length();
      clearInputState();
    }
    if (textShown >= typedText.length()) {
      textShown = typedText.length();
      textDone = true;
    }
  }

  static void drawText(int color) {
    drawWrapped(screenGraphics, typedText.substring(0, textShown), textX, textY, textAnchor, color, smallFont, textW);
  }

  static void drawFrame(Graphics g, int x, int y, int w, int h) {
    fillAreaWithClip(g, x, y, w, h, 0x99000000);
    g.setColor(0xc782e7);
    g.drawRect(x, y, w - 1, h - 1);
  }

  static void drawFrame(Graphics g, int inset) {
    drawFrame(g, inset, inset, 320 - inset * 2, 240 - inset * 2);
  }

  /** The dialogue strip at the bottom of the screen from y down. */
  static void drawStrip(Graphics g, int y) {
    fillArea(g, 0, y, 320, 240 - y, 0xf4eefc);
    fillArea(g, 0, y, 320, 2, backColor);
  }

  /** The loading screen: the tip of tipId and a bar filled to percent. */
  static void drawMeter(Graphics g, int percent) {
    fillArea(g, 0, 0, 320, 240, 0);
    drawWrapped(g, getString(tipId, menuStrings), 160, 102, 17, textColor, smallFont, 294);
    g.setColor(textColor);
    g.drawRect(59, 189, 201, 9);
    fillArea(g, 60, 190, Math.min(percent, 100) * 2, 8, 0xc782e7);
  }

  static void drawButton(Graphics g, int x, int y, int w, int h) {
    g.setColor(textColor);
    g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
  }

  static void drawButtonHighlight(Graphics g, int x, int y, int w, int h) {
    fillAreaWithClip(g, x + 6, y, w - 12, h - 12, 0x80c782e7);
  }

  /** mainBackdrop covers the screen; gameBackdrop dims what is under it. */
  static void drawBackdrop(Graphics g, int backdrop) {
    if (backdrop == mainBackdrop) {
      fillArea(g, 0, 0, 320, 240, 0x24143c);
    } else {
      fillAreaWithClip(g, 0, 0, 320, 240, 0x66000000);
    }
  }

  static void drawOffscreenAt(Graphics g, int x, int y) {
    g.drawImage(offscreenImage, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Darkens part of the off-screen picture by alpha, to black, or to white when black is false. */
  static void drawOffscreen(int x, int y, int w, int h, int alpha, boolean black) {
    fillAreaWithClip(offscreenGraphics, x, y, w, h, (alpha << 24) | (black ? 0 : 0xffffff));
  }

  /** Opens dialog state n over the current screen; dialogId names its text where it has one. */
  static void setDialogState(int n) {
    dialogState = n;
    dialogCursor = 0;
    dialogOpen = true;
  }

  static void drawDialog(Graphics g) {
    boolean question = dialogState < 4 || dialogState >= 10;
    int text = dialogState >= 0 && dialogState < 4 ? questionIds[dialogState] : dialogId;
    fillAreaWithClip(g, 60, 50, 200, 140, 0xcc24143c);
    drawButton(g, 60, 50, 200, 140);
    drawWrapped(g, getString(text, menuStrings), 160, 60, 17, textColor, smallFont, 180);
    for (int i = 0; question && i < 2; i++) {
      if (i == dialogCursor) {
        drawButtonHighlight(g, 80, 120 + i * 30, 160, 42);
        menuSprites.drawFrame(g, 26 + i, 160, 130 + i * 30, 0, 0, 0);
      } else {
        menuSprites.drawFrame(g, 28 + i, 160, 130 + i * 30, 0, 0, 0);
      }
    }
  }

  /**
   * Keys of the open dialog. Up and down choose yes or no. State -1 only closes, and the map reads
   * dialogCursor and the key itself.
   */
  static void handleDialogInput() throws Exception {
    if (isKeyDown(65)) {
      dialogCursor = 0;
    } else if (isKeyDown(4098)) {
      dialogCursor = 1;
    }
    boolean back = isKeyDown(131072);
    if (!isKeyDown(328192) && !back) {
      return;
    }
    dialogOpen = false;
    boolean yes = !back && dialogCursor == 0;
    if (dialogState == 10 || dialogState == 11 || dialogState == 12) {
      answerReward(yes);
    } else if (!yes || dialogState == -1) {
      return;
    } else if (dialogState == 0 || dialogState == 2) {
      BWMidlet.instance.destroyApp(true);
    } else if (dialogState == 1) {
      stopSound();
      WorldMapScreen.clearMapState();
      pendingScreen = 4;
      changeRequested = true;
    } else if (dialogState == 3) {
      progressData = new byte[progressData.length];
      writeShort(progressData, 0, (short) -1);
      writeProgress(true);
    }
    clearInputState();
  }

  /**
   * The card table's reward dialogs: 10 a lucky redeal, 11 a look at the other hands, 12 a doubled
   * stake. Either answer marks the claim so the table goes on; yes uses one up.
   */
  private static void answerReward(boolean yes) {
    GameScreen.skipNext = true;
    if (dialogState == 10) {
      GameScreen.redealAsked = true;
      if (yes && GameScreen.pendingRedeals > 0) {
        GameScreen.pendingRedeals--;
        GameScreen.redealRequested = true;
        GameScreen.setState(16);
      }
    } else if (dialogState == 11) {
      GameScreen.peekAsked = true;
      if (yes && GameScreen.pendingPeeks > 0) {
        GameScreen.pendingPeeks--;
        GameScreen.buildSlots(false);
      }
    } else {
      GameScreen.doubleAsked = true;
      if (yes && GameScreen.pendingDoubles > 0) {
        GameScreen.pendingDoubles--;
        GameScreen.multiplier *= 2;
      }
    }
  }

  /** The purchase prompt for a slot: screen 31, which goes back where it came from. */
  static void showPurchasePrompt(String text, int slot) {
    promptText = text;
    purchaseSlot = slot;
    pendingScreen = 31;
    changeRequested = true;
  }

  static String getString(int id, String[] table) {
    return table[id];
  }

  /** A UTF-8 text resource, one string a line. */
  static String[] loadStringTable(String path) {
    try {
      String text = new String(readResource(path), "UTF-8");
      int count = 0;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '\n') {
          count++;
        }
      }
      String[] table = new String[count];
      int start = 0;
      for (int i = 0; i < count; i++) {
        int end = text.indexOf('\n', start);
        table[i] = text.substring(start, end);
        start = end + 1;
      }
      return table;
    } catch (java.io.UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  static byte[] readResourceBytes(String name, int index) {
    return readResource(name + index);
  }

  private static byte[] readResource(String path) {
    try {
      InputStream in = GameCanvas.class.getResourceAsStream(path);
      if (in == null) {
        throw new RuntimeException("missing resource " + path);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (java.io.IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  static EffectSprite loadSpriteBytes(byte[] data) {
    try {
      return new EffectSprite(data);
    } catch (java.io.IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** One PNG picture, path plus ".png", as a sheet of one frame. */
  static EffectSprite loadSprite(String path) {
    try {
      return new EffectSprite(Image.createImage(path + ".png"));
    } catch (java.io.IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  static int readByte(byte[] data, int offset) {
    return data[offset];
  }

  static void writeByte(byte[] data, int offset, int value) {
    data[offset] = (byte) value;
  }

  static int readShort(byte[] data, int offset) {
    return (short) ((data[offset] << 8) | (data[offset + 1] & 255));
  }

  static void writeShort(byte[] data, int offset, short value) {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  /** Purchases, to their record store. */
  static void writePurchases(boolean now) {
    store("purchases", purchaseData);
  }

  /** Progress, to its record store. */
  static void writeProgress(boolean now) {
    store("progress", progressData);
  }

  private static void store(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static byte[] fetch(String name, byte[] empty) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      byte[] data = rs.getNumRecords() == 0 ? empty : rs.getRecord(1);
      rs.closeRecordStore();
      return data;
    } catch (Exception e) {
      e.printStackTrace();
      return empty;
    }
  }

  /** Reads both record stores; with none yet no level is current. */
  static void loadSaveData() {
    byte[] fresh = new byte[progressData.length];
    writeShort(fresh, 0, (short) -1);
    purchaseData = fetch("purchases", new byte[purchaseData.length]);
    progressData = fetch("progress", fresh);
    WorldMapScreen.currentLevel = readShort(progressData, 0);
  }

  /**
   * A level's slot: short +0 visit count, +2 resume state, +4 target node, +100 path position,
   * +102 map; the byte at +6 + node id is 1 once that node is finished.
   */
  static int slotOffset(int level) {
    return 16 + level * 110;
  }

  /** The target saved is the node being played, or once that is finished the path's next. */
  static void saveSlot(int level) {
    int slot = slotOffset(level);
    int target = WorldMapScreen.targetNode;
    if (nodeFinished(level, target)) {
      target = WorldMapScreen.levelPaths[level][WorldMapScreen.pathIndex];
    }
    writeShort(progressData, 0, (short) level);
    writeShort(progressData, slot, (short) WorldMapScreen.visitCount);
    writeShort(progressData, slot + 4, (short) target);
    writeShort(progressData, slot + 100, (short) WorldMapScreen.pathIndex);
    writeShort(progressData, slot + 102, (short) WorldMapScreen.currentMapIndex);
    writeProgress(true);
  }

  static void loadSlot(int level) {
    int slot = slotOffset(level);
    WorldMapScreen.visitCount = readShort(progressData, slot);
    WorldMapScreen.savedState = readShort(progressData, slot + 2);
    WorldMapScreen.targetNode = readShort(progressData, slot + 4);
    WorldMapScreen.pathIndex = readShort(progressData, slot + 100);
    savedMap = readShort(progressData, slot + 102);
  }

  static boolean nodeFinished(int level, int node) {
    return readByte(progressData, slotOffset(level) + 6 + node) == 1;
  }

  static void markNodeFinished(int level, int node) {
    writeByte(progressData, slotOffset(level) + 6 + node, 1);
  }

  /** Level finished. */
  static boolean levelFinished(int level) {
    return readByte(progressData, 4 + level) > 0;
  }

  /** Level opened by play. */
  static boolean levelOpened(int level) {
    return readByte(progressData, 10 + level) > 0;
  }

  /** Girl opened for free play. */
  static boolean girlOpen(int level) {
    return readByte(progressData, 680 + level) > 0;
  }

  /** The free-play score carried from game to game. */
  static void saveScore() {
    writeShort(progressData, 694, (short) currentScore);
  }

  static void saveBestScore() {
    if (currentScore > readShort(progressData, 696)) {
      writeShort(progressData, 696, (short) currentScore);
    }
  }

  static void resetFreePlay() {
    currentScore = readShort(progressData, 694);
    chosenMap = 0;
  }

  /** The map flow starts clean for a story session. */
  static void initStoryData() {
    WorldMapScreen.newGame = false;
    WorldMapScreen.moveRequested = false;
    WorldMapScreen.backToPlaces = false;
    WorldMapScreen.mapChanged = false;
    WorldMapScreen.showingMapText = false;
    WorldMapScreen.pendingNode = -1;
    restartPath = false;
  }

  /** Track n is the MIDI resource /sound + n, read once. */
  private static byte[] soundBytes(int track) {
    if (soundData[track] == null) {
      soundData[track] = readResourceBytes("/sound", track);
    }
    return soundData[track];
  }

  private static Player player(int track, int loops) {
    try {
      Player p = Manager.createPlayer(new ByteArrayInputStream(soundBytes(track)), "audio/midi");
      p.realize();
      p.setLoopCount(loops);
      p.start();
      return p;
    } catch (Exception e) {
      return null;
    }
  }

  /** Reads the card table's tracks ahead. */
  static void loadSounds() {
    int[] tracks = {1, 2, 12};
    for (int i = 0; i < tracks.length; i++) {
      try {
        soundBytes(tracks[i]);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  static void playSound(int track, boolean loop) {
    stopMusic();
    currentTrack = track;
    if (soundOn) {
      musicPlayer = player(track, loop ? -1 : 1);
    }
  }

  static void playMusic(int track) {
    playSound(track, true);
  }

  static void playSfx(int id, int times) {
    if (soundOn) {
      stop(sfxPlayer);
      sfxPlayer = player(id, times);
    }
  }

  /** Stops all sound. */
  static void stopSound() {
    stop(sfxPlayer);
    sfxPlayer = null;
    stopMusic();
  }

  static void stopMusic() {
    stop(musicPlayer);
    musicPlayer = null;
  }

  private static void stop(Player p) {
    if (p != null) {
      p.close();
    }
  }
}
