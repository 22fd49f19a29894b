final class Tile {
  /** Suits 0 to 3; a played tile is marked with suit 4 and rank 17. */
  int suit;
  /** Ranks 3 to 15, and 16 for the two top tiles (suit 0 is the lower one). */
  int rank;

  Tile() {
  }

  Tile(int suit, int rank) {
    this.suit = suit;
    this.rank = rank;
  }

  boolean matchesSlot(Tile t) {
    return t != null && suit == t.suit && rank == t.rank;
  }
}
