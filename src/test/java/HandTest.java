/*
 * Unit tests that call Hand directly, with no emulator. The hand helper builds a hand from a list
 * of ranks, and raiseAll passes every tile to countPlayable so shape recognition can be checked.
 * Further tests cover countBeats' weakest answer and stepping through hints, countGroups followed
 * by takeGroup and sortHand, and bid points and stake doubling. Each test builds its own Hand
 * objects, so the tests share no state.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HandTest {
  /** A hand holding these ranks; repeated ranks take suits 0, 1, 2, 3 in turn. */
  private static Hand hand(int[] ranks) {
    Hand h = new Hand();
    int[] seen = new int[17];
    for (int i = 0; i < ranks.length; i++) {
      // The suit is how many tiles of that rank came before, so {16, 16} gives suits 0 and 1, the
      // lower and the higher top tile.
      h.tiles[i] = new Tile(seen[ranks[i]]++, ranks[i]);
    }
    h.count = ranks.length;
    h.refreshCounts();
    return h;
  }

  private static Combination play(int kind, int value, int suit) {
    Combination c = new Combination();
    c.kind = kind;
    c.value = value;
    c.suit = suit;
    return c;
  }

  /** Raises every tile of the hand and returns countPlayable. */
  private static int raiseAll(Hand h) {
    for (int i = 0; i < h.count; i++) {
      // leadTiles holds the hand's own Tile objects, and leadTiles[0].suit becomes the suit of a
      // lone tile.
      h.leadTiles[i] = h.tiles[i];
    }
    h.leadCount = h.count;
    return h.countPlayable();
  }

  private static void assertShape(int[] ranks, int kind, int value) {
    Hand h = hand(ranks);
    assertTrue(raiseAll(h) > 0);
    assertEquals(kind, h.best.kind);
    assertEquals(value, h.best.value);
  }

  private static void assertBest(Hand h, int kind, int value) {
    assertEquals(kind, h.best.kind);
    assertEquals(value, h.best.value);
  }

  @Test
  public void countPlayableRecognisesEachShape() {
    assertShape(new int[] {9}, 1, 9);
    assertShape(new int[] {7, 7}, 2, 7);
    assertShape(new int[] {16, 16}, 2, 16);
    assertShape(new int[] {11, 11, 11}, 3, 11);
    assertShape(new int[] {4, 4, 4, 4}, 4, 4);
    // Three 6s plus a lone 3 give most 3 and n 4, so kind 31, valued by the triple's rank.
    assertShape(new int[] {6, 6, 6, 3}, 31, 6);
    assertShape(new int[] {6, 6, 6, 13, 13}, 32, 6);
    assertShape(new int[] {8, 8, 8, 8, 3, 5}, 41, 8);
    // Six singles from 3 to 8: per is 1 and there are 6 ranks, so the kind is 1000 + 6 and the
    // value is the top rank, 8.
    assertShape(new int[] {3, 4, 5, 6, 7, 8}, 1006, 8);
    assertShape(new int[] {3, 3, 4, 4, 5, 5}, 2003, 5);
    assertShape(new int[] {9, 9, 9, 10, 10, 10}, 3020, 10);
    // Eight tiles are not a plain run. With single wings k is 8 / 4 = 2, and h scans down from 14
    // until the block {9, 10} holds triples, giving 3000 + 20 + 1 at value 10.
    assertShape(new int[] {9, 9, 9, 10, 10, 10, 3, 4}, 3021, 10);

    assertEquals(0, raiseAll(hand(new int[] {3, 4})));
    assertEquals(0, raiseAll(hand(new int[] {3, 4, 5, 6})));
    // Rank 15 makes hi greater than 14, so the run rule rejects it and nothing else matches.
    assertEquals(0, raiseAll(hand(new int[] {11, 12, 13, 14, 15})));
    // Six tiles divide by neither 4 nor 5, so no triple run with wings fits.
    assertEquals(0, raiseAll(hand(new int[] {3, 3, 4, 5, 5, 5})));
    // With leadCount 0 the method returns before it reads any tile.
    assertEquals(0, new Hand().countPlayable());
  }

  @Test
  public void countBeatsFindsTheWeakestAnswer() {
    Hand h = hand(new int[] {4, 9, 10, 10, 12, 12});
    // Ranks 9, 10 and 12 each beat a single 8, which makes 3 ways with no bombs. The first found,
    // 9, is the suggestion.
    assertEquals(3, h.countBeats(play(1, 8, 0)));
    assertBest(h, 1, 9);
    assertEquals(1, h.suggestedCounts[9]);
    assertEquals(1, h.playedCount);

    assertEquals(2, h.countBeats(play(2, 5, 0)));
    assertBest(h, 2, 10);
    assertEquals(2, h.playedCount);

    h = hand(new int[] {3, 6, 6, 6, 6});
    // No pair above 14 can be built, because pairs stop at rank 15, so the bomb of four 6s is the
    // only answer.
    assertEquals(1, h.countBeats(play(2, 14, 0)));
    assertBest(h, 4, 6);
    assertEquals(4, h.suggestedCounts[6]);

    h = hand(new int[] {5, 16, 16});
    assertEquals(1, h.countBeats(play(4, 9, 0)));
    assertBest(h, 2, 16);
    // The rank-16 pair returns 0 before any search.
    assertEquals(0, h.countBeats(play(2, 16, 0)));

    // The higher rank-16 single beats the lower one, and never the other way round.
    h = hand(new int[] {16, 16});
    h.tiles[0].suit = 1;
    // With count at 1, refreshCounts inside countBeats sees one rank-16 tile, not a pair, and
    // holds finds only the suit-1 tile.
    h.count = 1;
    assertEquals(1, h.countBeats(play(1, 16, 0)));
    assertEquals(1, h.best.suit);
    h.tiles[0].suit = 0;
    assertEquals(0, h.countBeats(play(1, 16, 1)));

    h = hand(new int[] {3, 4, 5, 7, 7});
    // Only rank 16 could beat a single 15. best falls back to a pass and playedCount to 0.
    assertEquals(0, h.countBeats(play(1, 15, 0)));
    assertEquals(0, h.best.kind);
    assertEquals(0, h.playedCount);
  }

  @Test
  public void hintsStepUpToTheNextStrongerAnswer() {
    Hand h = hand(new int[] {3, 3, 3, 3, 5, 9, 16});
    // Singles 5, 9 and 16 plus the bomb of 3s make 4 ways. Passing h.best back works because
    // countBeats copies its fields into locals before it replaces best.
    assertEquals(4, h.countBeats(play(1, 4, 0)));
    assertBest(h, 1, 5);
    h.countBeats(h.best);
    assertBest(h, 1, 9);
    h.countBeats(h.best);
    assertBest(h, 1, 16);
    assertEquals(0, h.best.suit);
    // The only 16 has suit 0, so it cannot top itself, and the bomb of 3s comes next.
    h.countBeats(h.best);
    assertBest(h, 4, 3);
    assertEquals(0, h.countBeats(h.best));
  }

  @Test
  public void takenTilesAreCopiedToPlayedTilesAndLeaveTheHand() {
    Hand h = hand(new int[] {12, 5, 9, 5});
    // The key rank * 8 + suit orders the tiles 5 (suit 0), 5 (suit 1), 9, 12.
    h.sortHand();
    assertEquals(5, h.tiles[0].rank);
    assertEquals(12, h.tiles[3].rank);

    // Leading from the lowest rank plays the pair of 5s.
    assertTrue(h.countGroups() > 0);
    assertBest(h, 2, 5);
    Tile first = h.tiles[0];
    h.takeGroup();
    assertEquals(2, h.playedCount);
    assertEquals(5, h.playedTiles[0].rank);
    assertEquals(5, h.playedTiles[1].rank);
    assertNotSame(first, h.playedTiles[0]);
    assertEquals(17, first.rank);
    assertEquals(4, first.suit);

    // Played tiles have rank 17, so sortHand drops them, count goes from 4 to 2 and rankCounts is
    // refreshed.
    h.sortHand();
    assertEquals(2, h.count);
    assertEquals(9, h.tiles[0].rank);
    assertEquals(12, h.tiles[1].rank);
    assertEquals(0, h.rankCounts[5]);
  }

  @Test
  public void bombsDoubleTheStakeAndTopTilesBidThree() {
    Hand h = hand(new int[] {16, 16, 15, 15, 15, 15, 8, 8, 8, 8, 3, 5, 6, 10, 11, 12, 13});
    // 25 + 30 for the 16s and 10 for their pair, 40 for four 15s and 30 for each of the bombs at 8
    // and 15 make 165. The next hand scores only 10 + 3.
    assertTrue(h.handPoints() >= 100);
    assertTrue(hand(new int[] {3, 3, 4, 5, 6, 7, 7, 8, 9, 9, 10, 10, 11, 12, 13, 14, 15})
        .handPoints() < 100);

    h = hand(new int[] {16, 16});
    raiseAll(h);
    assertTrue(h.doublesStake());
    // The rank-16 pair scores 120 and a bomb of 8s scores 96 + 8.
    assertTrue(Hand.strength(h.best) >= 99);
    h = hand(new int[] {8, 8, 8, 8});
    raiseAll(h);
    assertTrue(h.doublesStake());
    assertTrue(Hand.strength(h.best) >= 99);
    h = hand(new int[] {14});
    raiseAll(h);
    assertFalse(h.doublesStake());
  }
}
