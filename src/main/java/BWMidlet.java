/*
 * Entry point that builds the GameCanvas once, shows it and starts it. It keeps static references
 * to itself, the canvas and the Display for use by other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BWMidlet extends MIDlet {
  public static BWMidlet instance = null;
  public static GameCanvas gameScreen = null;
  public static Display display;

  public BWMidlet() {
    instance = this;
  }

  public final void startApp() {
    // Resuming after pauseApp reuses the existing canvas.
    if (gameScreen == null) {
      gameScreen = new GameCanvas();
      display = Display.getDisplay(this);
      display.setCurrent(gameScreen);
      gameScreen.start();
    }

  }

  public final void pauseApp() {
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    gameScreen = null;
    instance = null;
  }
}
