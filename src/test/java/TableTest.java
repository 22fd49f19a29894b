/*
 * Checks the card table's rules by calling GameScreen's private static steps through reflection,
 * on a round that the @Before method starts with fixed seat orders and a fixed bid winner. deal
 * fills a hand, play makes a bare Combination for a seat's last play, and raiseAndPlay selects
 * centre tiles by moving a slot's y from 188 to 181 before the centre's turn is played.
 */
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The card table's rules, through GameScreen's own steps while the game waits on the main menu. */
public class TableTest {
  /**
   * Matches by name only and invokes the first declared method with that name on a null receiver,
   * so only static methods work; an unknown name fails the test.
   */
  static Object call(String name, Object... args) throws Exception {
    for (Method m : GameScreen.class.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new AssertionError(name);
  }

  /** Gives the hand these ranks; repeated ranks take suits 0, 1, 2, 3. */
  static void deal(Hand hand, int... ranks) {
    // Per-rank suit counters: deal(hand, 7, 7, 7, 7) gives the 7s suits 0, 1, 2 and 3.
    int[] suits = new int[17];
    hand.count = ranks.length;
    for (int i = 0; i < ranks.length; i++) {
      hand.tiles[i] = new Tile(suits[ranks[i]]++, ranks[i]);
    }
    hand.sortHand();
    hand.refreshCounts();
  }

  static Combination play(int kind, int value) {
    Combination c = new Combination();
    c.kind = kind;
    c.value = value;
    return c;
  }

  /** Raises the centre's tiles of these ranks, one tile per rank given, and plays them. */
  static int raiseAndPlay(int... ranks) throws Exception {
    for (int rank : ranks) {
      for (int i = 0; i < GameScreen.centerHand.count; i++) {
        // Only a lowered tile (y 188) matches, so a rank given twice raises two different tiles.
        if (GameScreen.centerHand.tiles[i].rank == rank && GameScreen.table.centerHandSlots[i].y == 188) {
          GameScreen.table.centerHandSlots[i].y = 181;
          GameScreen.table.raisedCount++;
          break;
        }
      }
    }
    return (Integer) call("playCenterTurn");
  }

  @Before
  public void table() throws Exception {
    Phone.newPlayer();
    GameCanvas.playMode = 1;
    GameScreen.setScores(0, 3);
    GameScreen.init();
    call("startRound");
    // These are set after startRound, so every test has the same bid winner and the order right,
    // left, centre.
    GameScreen.bidWinner = 2;
    GameScreen.leftHand.order = 1;
    GameScreen.centerHand.order = 2;
    GameScreen.rightHand.order = 0;
  }

  @Test
  public void centrePlayIsPutBackUnlessItBeatsAndABombDoubles() throws Exception {
    deal(GameScreen.centerHand, 5, 5, 10, 10, 7, 7, 7, 7, 12);
    call("layoutCenter");
    GameScreen.leftHand.best = play(2, 9);
    // Left's last play is kind 2, value 9. A pair of 5s doesn't beat it and a 5 with a 10 is no
    // match, so both return 0 and leave all nine tiles. The pair of 10s returns 1 and leaves 7
    // tiles.
    assertEquals(0, raiseAndPlay(5, 5));
    assertEquals(0, raiseAndPlay(5, 10));
    assertEquals(9, GameScreen.centerHand.count);
    assertEquals(0, GameScreen.table.raisedCount);
    assertEquals(1, raiseAndPlay(10, 10));
    assertEquals(7, GameScreen.centerHand.count);
    assertEquals(1, GameScreen.multiplier);
    GameScreen.leftHand.best = play(2, 14);
    // The four 7s beat kind 2, value 14. They double the multiplier from 1 to 2 and leave 3 tiles.
    assertEquals(1, raiseAndPlay(7, 7, 7, 7));
    assertEquals(2, GameScreen.multiplier);
    assertEquals(3, GameScreen.centerHand.count);
  }

  @Test
  public void computerSeatPassesWhenItCannotBeatOrWillNotCoverItsPartner() throws Exception {
    deal(GameScreen.leftHand, 3, 4, 6, 8, 8, 8, 8, 9);
    deal(GameScreen.centerHand, 5, 6);
    GameScreen.rightHand.best = play(4, 14);
    call("playLeftTurn");
    assertTrue(GameScreen.seatPassed[0]);
    assertEquals(0, GameScreen.leftHand.best.kind);
    assertEquals(8, GameScreen.leftHand.count);
    // with the centre as bid winner, left leaves its partner's strong play alone though it could beat it
    GameScreen.bidWinner = 1;
    GameScreen.seatPassed[0] = false;
    GameScreen.rightHand.best = play(3, 15);
    call("playLeftTurn");
    assertTrue(GameScreen.seatPassed[0]);
    assertEquals(8, GameScreen.leftHand.count);
  }

  @Test
  public void hintRaisesTheWeakestAnswerThenTheNext() throws Exception {
    deal(GameScreen.centerHand, 5, 8, 9, 12);
    call("layoutCenter");
    GameScreen.leftHand.best = play(1, 6);
    int[] hints = {8, 9, 12, 8};
    for (int rank : hints) {
      call("hintPlay");
      int raised = -1;
      for (int i = 0; i < GameScreen.centerHand.count; i++) {
        if (GameScreen.table.centerHandSlots[i].y == 181) {
          assertEquals(-1, raised);
          raised = GameScreen.centerHand.tiles[i].rank;
        }
      }
      assertEquals(rank, raised);
    }
  }

  @Test
  public void settlementMovesTheScoresByStakeBidAndDoublings() throws Exception {
    GameScreen.bidWinner = 1;
    GameScreen.baseStake = 30;
    GameScreen.multiplier = 2;
    // The centre won with stake 30 and multiplier 2, so each other seat pays 30 × 2 = 60 out of
    // 100 and the centre gains 120.
    call("settleScores", 1);
    assertEquals(100 + 120, GameScreen.centerScore.total);
    assertEquals(100 - 60, GameScreen.leftScore.total);
    assertEquals(100 - 60, GameScreen.rightScore.total);
    // bought double winnings: the centre's share doubles, but halves when it won the bid and lost
    GameCanvas.writeByte(GameCanvas.purchaseData, 4, 1);
    // The centre lost, so 60 moves from the centre to left: 220 becomes 160 and 40 becomes 100.
    call("settleScores", 0);
    assertEquals(220 - 60, GameScreen.centerScore.total);
    assertEquals(40 + 60, GameScreen.leftScore.total);
  }

  @Test
  public void aWholeHandPlaysOutByKeys() {
    Phone.freePlayTable();
    Phone.bidAndLead();
    long end = System.currentTimeMillis() + 240000;
    while (GameScreen.screenState == 2 && System.currentTimeMillis() < end) {
      // Keys go in only on the centre's turn, once delayUntil has passed; otherwise one frame
      // runs.
      if (GameScreen.centerTurn && GameScreen.delayUntil < System.currentTimeMillis()) {
        if (!GameScreen.selecting) {
          Phone.press(Phone.FIRE);
        } else if (GameScreen.leftHand.best.kind == 0 && GameScreen.rightHand.best.kind == 0) {
          Phone.press(Phone.FIRE, '1');
        } else {
          Phone.press(Phone.UP, Phone.FIRE);
          Phone.press(GameScreen.table.raisedCount > 0 ? '1' : '3');
        }
      } else {
        Phone.frames(1);
      }
    }
    assertEquals(15, GameScreen.screenState);
    assertTrue(GameScreen.leftHand.count == 0 || GameScreen.centerHand.count == 0 || GameScreen.rightHand.count == 0);
    Phone.pressUntil(Phone.FIRE, "the settlement", () -> GameScreen.screenState == 3);
    // the bid winner's gain is what the two others pay
    assertEquals(300, GameScreen.centerScore.total + GameScreen.leftScore.total + GameScreen.rightScore.total);
  }
}
