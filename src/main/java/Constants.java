/**
 * Shared tables of unlock scores, mark positions and text box heights, available to every
 * implementing class.
 */
public interface Constants {
  int[] mapUnlockScores = {0, 150, 200, 250, 300, 350, 500};
  int[] winnerMarkPositions = {15, 21, 160, 222, 295, 21};
  int[] seatMarkPositions = {34, 84, 140, 148, 237, 84};
  int[] textBoxHeights = createTextBoxHeights();

  static int[] createTextBoxHeights() {
    return new int[] { 35, 50, 70 };
  }
}
