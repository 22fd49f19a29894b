/*
 * Tests that drive the game by key presses through Phone and check GameCanvas's screen and switch
 * fields after each step. Before each test, newPlayer returns to screen 4 with fresh save data.
 * Screen 21 is the card table that freePlayTable waits for.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
  @Before
  public void mainMenu() {
    Phone.newPlayer();
  }

  @Test
  public void soundQuestionLeadsToTitleAndMainMenu() {
    // goTo sets the pending screen directly instead of reaching it by keys.
    Phone.goTo(2);
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(3, GameCanvas.currentScreen);
    assertFalse(GameCanvas.soundOn);
    Phone.press(Phone.FIRE);
    assertEquals(4, GameCanvas.currentScreen);
  }

  @Test
  public void mainMenuEntriesOpenAndComeBack() {
    int[] screens = {5, 7, 6};
    for (int i = 0; i < screens.length; i++) {
      // Entry i needs i + 2 DOWN presses, and RIGHT_SOFT must bring back screen 4 before the next
      // entry is tried.
      for (int k = 0; k < i + 2; k++) {
        Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      assertEquals(screens[i], GameCanvas.currentScreen);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(4, GameCanvas.currentScreen);
    }
    // The options' second entry switches vibration, the switch that gates it in play.
    boolean vibrate = GameCanvas.vibrateOn;
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(!vibrate, GameCanvas.vibrateOn);
  }

  @Test
  public void exitAsksThenEndsTheMidlet() {
    Phone.press(Phone.UP, Phone.FIRE);
    assertTrue(GameCanvas.dialogOpen);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameCanvas.dialogOpen);
    assertEquals(4, GameCanvas.currentScreen);
    Phone.press(Phone.FIRE, Phone.FIRE);
    assertNull(BWMidlet.gameScreen);
    // Confirming exit leaves gameScreen null. start runs the host only in that case, so this call
    // relaunches the game for the tests that follow in the same JVM.
    Phone.start();
  }

  @Test
  public void pauseMenuEntriesOpenAndComeBack() {
    Phone.freePlayTable();
    int[] screens = {15, 13};
    for (int i = 0; i < screens.length; i++) {
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(12, GameCanvas.currentScreen);
      for (int k = 0; k < i + 2; k++) {
        Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      assertEquals(screens[i], GameCanvas.currentScreen);
      // RIGHT_SOFT leaves the entry and FIRE resumes the table, screen 21.
      Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
      assertEquals(21, GameCanvas.currentScreen);
    }
    Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
    assertTrue(GameCanvas.dialogOpen);
    Phone.press(Phone.FIRE);
    assertEquals(4, GameCanvas.currentScreen);
  }
}
