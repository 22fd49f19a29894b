/*
 * Tests that walk through purchase prompts, screen 31, by keys, with Billing.service swapped. With
 * the default service set by newPlayer, they expect purchaseData to stay all zero. With
 * PayingBilling, they expect the prompt's slot byte to become 1. Each test first checks
 * purchaseSlot, which says which slot the prompt is for.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ShopTest {
  static class PayingBilling extends Billing {
    /**
     * Answers every charge with true, so the paid path runs.
     */
    boolean charge(int slot) {
      return true;
    }
  }

  @Before
  public void mainMenu() {
    Phone.newPlayer();
  }

  /** Answers yes to the purchase prompt and reads its answer. */
  static void buy() {
    // Checking the screen first makes a test fail at the prompt instead of pressing FIRE somewhere
    // else.
    assertEquals(31, GameCanvas.currentScreen);
    Phone.press(Phone.FIRE, Phone.FIRE);
  }

  @Test
  public void unpaidLockedLevelChangesNothing() {
    // A snapshot of progressData, compared at the end to show that the unpaid attempt wrote
    // nothing.
    byte[] progress = GameCanvas.progressData.clone();
    Phone.press(Phone.FIRE);
    Phone.waitFor("the loading screen's end", () -> GameCanvas.currentScreen == 14);
    Phone.press(Phone.FIRE, Phone.RIGHT);
    Phone.waitFor("girl 1", () -> WorldMapScreen.selectedIndex == 1);
    Phone.press(Phone.FIRE);
    assertEquals(1, GameCanvas.purchaseSlot);
    buy();
    assertEquals(11, GameCanvas.currentScreen);
    assertEquals(3, GameCanvas.mapState);
    assertArrayEquals(new byte[8], GameCanvas.purchaseData);
    assertArrayEquals(progress, GameCanvas.progressData);
  }

  @Test
  public void nodeGateAsksUntilPaid() {
    // Seeds girl 1's save slot and writes it out before the map loads. The checks below expect
    // node 51 and purchase slot 5 from this state.
    int slot = GameCanvas.slotOffset(1);
    GameCanvas.writeByte(GameCanvas.progressData, 11, 1);
    GameCanvas.writeShort(GameCanvas.progressData, 2, (short) 1);
    GameCanvas.writeShort(GameCanvas.progressData, slot, (short) 5);
    GameCanvas.writeShort(GameCanvas.progressData, slot + 2, (short) 4);
    GameCanvas.writeShort(GameCanvas.progressData, slot + 4, (short) 51);
    GameCanvas.writeShort(GameCanvas.progressData, slot + 100, (short) 7);
    GameCanvas.writeProgress(true);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the loading screen's end", () -> GameCanvas.currentScreen == 14);
    Phone.press(Phone.FIRE, Phone.RIGHT);
    Phone.waitFor("girl 1", () -> WorldMapScreen.selectedIndex == 1);
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(51, WorldMapScreen.targetNode);
    Phone.pressUntil(Phone.FIRE, "the purchase prompt", () -> GameCanvas.currentScreen == 31);
    assertEquals(5, GameCanvas.purchaseSlot);
    buy();
    // After the default answer, FIRE brings the prompt back and byte 5 is still 0.
    Phone.pressUntil(Phone.FIRE, "the prompt again", () -> GameCanvas.currentScreen == 31);
    assertEquals(0, GameCanvas.readByte(GameCanvas.purchaseData, 5));
    // The service is swapped mid-test. newPlayer puts a plain Billing back for the next test.
    Billing.service = new PayingBilling();
    buy();
    assertEquals(1, GameCanvas.readByte(GameCanvas.purchaseData, 5));
    Phone.pressUntil(Phone.FIRE, "the node past its gate", () -> WorldMapScreen.nodeStep > 3 || GameCanvas.currentScreen != 11);
    assertNotEquals(31, GameCanvas.currentScreen);
  }

  @Test
  public void gameOverPromptLeadsBackToTheMenu() {
    Phone.freePlayTable();
    Phone.bidAndLead();
    Phone.endHandByTestKey();
    Phone.pressUntil(Phone.FIRE, "the scores", () -> GameScreen.screenState == 4);
    // A negative centre total is set before leaving the scores, and the checks then expect the
    // prompt for slot 4.
    GameScreen.centerScore.total = -1;
    Phone.press(Phone.FIRE, Phone.FIRE);
    assertEquals(4, GameCanvas.purchaseSlot);
    buy();
    assertEquals(4, GameCanvas.currentScreen);
    assertArrayEquals(new byte[8], GameCanvas.purchaseData);
  }

  @Test
  public void paidShopItemReachesTheTable() {
    Billing.service = new PayingBilling();
    Phone.freePlayTable();
    Phone.bidAndLead();
    Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(2, GameCanvas.purchaseSlot);
    buy();
    assertEquals(30, GameCanvas.currentScreen);
    assertEquals(1, GameCanvas.readByte(GameCanvas.purchaseData, 2));
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(21, GameCanvas.currentScreen);
    assertEquals(10, GameCanvas.dialogState);
    assertTrue(GameCanvas.dialogOpen);
    Phone.press(Phone.FIRE);
    // The redeal bought here is used up once the dialog is confirmed.
    assertEquals(0, GameScreen.pendingRedeals);
    Phone.waitFor("the redeal", () -> GameScreen.screenState == 8 || GameScreen.screenState == 9);
    // the lucky deal hands the centre every tile of two ranks
    int sets = 0;
    for (int rank = 3; rank <= 16; rank++) {
      int n = 0;
      for (int i = 0; i < GameScreen.centerHand.count; i++) {
        n += GameScreen.centerHand.tiles[i].rank == rank ? 1 : 0;
      }
      // A full set means four tiles of a rank from 3 to 15, or both rank-16 tiles.
      sets += n == (rank == 16 ? 2 : 4) ? 1 : 0;
    }
    assertTrue(sets >= 2);
  }
}
