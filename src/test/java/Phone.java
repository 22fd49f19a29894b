import org.microemu.MIDletBridge;

/**
 * Starts the game once in MicroEmulator's headless host, in this JVM, and drives it by key codes
 * as a player would.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int STAR = 42, POUND = 35;

  interface Condition {
    boolean holds();
  }

  static synchronized void start() {
    if (BWMidlet.gameScreen == null) {
      org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system",
          "--rms", "memory", "--resizableDevice", "320", "240", "BWMidlet"});
      waitFor("the game", () -> BWMidlet.gameScreen != null && GameCanvas.currentScreen > 0);
    }
  }

  /** Presses and releases each key, letting three frames pass after each. */
  static void press(int... codes) {
    for (int code : codes) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      frames(3);
    }
  }

  static void frames(int n) {
    int end = GameCanvas.animationTick + n;
    waitFor(n + " frames", () -> GameCanvas.animationTick >= end || BWMidlet.gameScreen == null);
  }

  static void waitFor(String what, Condition condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.currentScreen
            + ", map state " + GameCanvas.mapState + ", table state " + GameScreen.screenState + ")");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Presses the key until the condition holds. */
  static void pressUntil(int code, String what, Condition condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out pressing for " + what + " (screen " + GameCanvas.currentScreen
            + ", map state " + GameCanvas.mapState + ", table state " + GameScreen.screenState + ")");
      }
      press(code);
    }
  }

  static void goTo(int screen) {
    GameCanvas.pendingScreen = screen;
    GameCanvas.changeRequested = true;
    waitFor("screen " + screen, () -> GameCanvas.currentScreen == screen && !GameCanvas.changeRequested);
    frames(1);
  }

  /** From the main menu to free play's card table, with girl 0 on map 0. */
  static void freePlayTable() {
    press(DOWN, FIRE);
    waitFor("the loading screen's end", () -> GameCanvas.currentScreen == 14);
    press(FIRE, FIRE, FIRE, FIRE);
    waitFor("the card table", () -> GameCanvas.currentScreen == 21);
  }

  /** Deals, bids 3 from the centre when its turn to bid comes, and waits for the centre's turn to play. */
  static void bidAndLead() {
    waitFor("the bidding", () -> GameScreen.screenState == 9);
    pressUntil(RIGHT, "the centre's bid of 3", () -> GameScreen.screenState != 9
        || GameScreen.turnOwner == 1 && GameScreen.cursorChoice == 2);
    press(FIRE);
    waitFor("the centre's turn", () -> GameScreen.screenState == 2 && GameScreen.centerTurn);
  }

  /** Types up, down, left, up, down in the pause menu once, then ends the hand with the star key. */
  static void endHandByTestKey() {
    if (!WorldMapScreen.testKeysOn) {
      // the last key of the sequence is used up by it, so the cursor stays on the last entry
      press(RIGHT_SOFT, UP, DOWN, LEFT, UP, DOWN, DOWN, FIRE);
    }
    press(STAR);
    waitFor("the hand's end", () -> GameScreen.screenState == 15);
  }

  /** Back on the main menu with a fresh save, as a new player. */
  static void newPlayer() {
    start();
    goTo(4);
    GameCanvas.purchaseData = new byte[8];
    GameCanvas.progressData = new byte[700];
    GameCanvas.writeShort(GameCanvas.progressData, 0, (short) -1);
    GameCanvas.writePurchases(true);
    GameCanvas.writeProgress(true);
    WorldMapScreen.clearMapState();
    Billing.service = new Billing();
    GameScreen.pendingRedeals = GameScreen.pendingPeeks = GameScreen.pendingDoubles = 0;
    frames(2);
  }
}
