/**
 * A play. kind 0 is a pass. 1 single, 2 pair, 3 triple, 4 bomb, 31 triple with a single, 32 triple
 * with a pair, 41 four with two singles, 42 four with two pairs. Runs use ranks 3 to 14 only:
 * 1000+n is a run of n singles (n >= 5), 2000+n a run of n pairs (n >= 3), and 3000+10*n a run of
 * n triples (n >= 2), plus 1 with n single wings or 2 with n pair wings. The two rank-16 tiles are
 * the pair of value 16, which beats everything.
 */
final class Combination {
  int kind;
  /** The rank that ranks the play: the triple's rank, a run's highest rank, and so on. */
  int value;
  /** Only used by a single rank-16 tile, to tell which of the two it is. */
  int suit;

  Combination() {
  }
}
