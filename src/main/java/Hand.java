/**
 * One seat's tiles and the card rules: recognising a play, finding answers that beat a play, and
 * choosing a lead for the computer seats. Kind codes are listed on Combination.
 */
final class Hand {
  Tile[] tiles = new Tile[20];
  int count;
  /** The last play, or the current suggestion. Never null; kind 0 is a pass. */
  Combination best = new Combination();
  /** Copies of the tiles of the last play. */
  Tile[] playedTiles = new Tile[20];
  /** Tiles in playedTiles, or the size of the current suggestion. */
  int playedCount;
  Tile[] discardPile = new Tile[20];
  int discardIndex;
  /** The centre seat's raised tiles. */
  Tile[] leadTiles = new Tile[20];
  int leadCount;
  /** Per rank, the tiles the current suggestion uses. */
  int[] suggestedCounts = new int[17];
  /** Per rank, the tiles in the hand. */
  int[] rankCounts = new int[17];
  /** Play order counted from the bid winner, which has order 0. */
  int order;
  int seat;
  int playCount;
  int flags;
  /** Estimated number of plays needed to empty the hand. */
  int playsNeeded;
  int style;

  private final int[] use = new int[17];
  private final int[] work = new int[17];

  /** Sorts by rank then suit, dropping played tiles (suit 4, rank 17) and lowering count. */
  void sortHand() {
    int n = 0;
    for (int i = 0; i < count; i++) {
      Tile t = tiles[i];
      if (t == null || t.rank > 16) {
        continue;
      }
      int j = n++;
      while (j > 0 && key(tiles[j - 1]) > key(t)) {
        tiles[j] = tiles[j - 1];
        j--;
      }
      tiles[j] = t;
    }
    for (int i = n; i < count; i++) {
      tiles[i] = null;
    }
    count = n;
    refreshCounts();
  }

  private static int key(Tile t) {
    return t.rank * 8 + t.suit;
  }

  void refreshCounts() {
    for (int r = 0; r < 17; r++) {
      rankCounts[r] = 0;
    }
    for (int i = 0; i < count; i++) {
      if (tiles[i] != null && tiles[i].rank <= 16) {
        rankCounts[tiles[i].rank]++;
      }
    }
  }

  void clearCandidates() {
    for (int r = 0; r < 17; r++) {
      suggestedCounts[r] = 0;
    }
  }

  /** Sets best to the shape of the raised tiles and returns 1, or returns 0 when they form none. */
  int countPlayable() {
    if (leadCount < 1 || leadCount > 20) {
      return 0;
    }
    for (int r = 0; r < 17; r++) {
      work[r] = 0;
    }
    for (int i = 0; i < leadCount; i++) {
      Tile t = leadTiles[i];
      if (t == null || t.rank < 3 || t.rank > 16) {
        return 0;
      }
      work[t.rank]++;
    }
    Combination c = classify(work, leadCount, leadTiles[0].suit);
    if (c == null) {
      return 0;
    }
    best = c;
    return 1;
  }

  /**
   * Counts the ways to beat c and suggests the weakest: the same kind with the lowest higher
   * value, then the lowest bomb, then the rank-16 pair. c may be this hand's own best.
   */
  int countBeats(Combination c) {
    int kind = c.kind;
    int value = c.value;
    int suit = c.suit;
    refreshCounts();
    clearCandidates();
    best = new Combination();
    playedCount = 0;
    if (kind == 0 || (kind == 2 && value == 16)) {
      return 0;
    }
    int ways = 0;
    if (kind == 1 && value == 16) {
      // The lower rank-16 single is beaten only by the higher one.
      if (suit == 0 && holds(16, 1)) {
        clear(use);
        use[16] = 1;
        choose(1, 16, use);
        best.suit = 1;
        ways++;
      }
    } else if (kind != 4) {
      for (int v = value + 1; v <= 16; v++) {
        if (build(kind, v, use)) {
          if (ways++ == 0) {
            choose(kind, v, use);
          }
        }
      }
    }
    for (int v = 3; v <= 15; v++) {
      if (rankCounts[v] == 4 && (kind != 4 || v > value)) {
        if (ways++ == 0) {
          clear(use);
          use[v] = 4;
          choose(4, v, use);
        }
      }
    }
    if (rankCounts[16] == 2) {
      if (ways++ == 0) {
        clear(use);
        use[16] = 2;
        choose(2, 16, use);
      }
    }
    return ways;
  }

  /**
   * Chooses a lead for a computer seat and returns the number of ranks it could lead from. It goes
   * out at once when the whole hand is one play; with the partner on 1 tile (flag 64) it leads the
   * lowest single; otherwise it leads from the lowest rank not held as a bomb or the rank-16 pair,
   * taking the longest run, airplane, triple with a wing or pair there. With an opponent on 1 tile
   * (flag 32) it avoids singles, or leads its highest. Close to going out (flag 16) it leads the
   * largest group instead of the lowest.
   */
  int countGroups() {
    refreshCounts();
    clearCandidates();
    best = new Combination();
    playedCount = 0;
    int[] c = rankCounts;
    int groups = 0;
    for (int r = 3; r <= 16; r++) {
      if (c[r] > 0) {
        groups++;
      }
    }
    if (groups == 0) {
      return 0;
    }
    Combination all = classify(c, count, holds(16, 0) ? 0 : 1);
    if (all != null) {
      for (int r = 0; r < 17; r++) {
        use[r] = c[r];
      }
      choose(all.kind, all.value, use);
      return groups;
    }
    if ((flags & 64) != 0) {
      single(lowest());
      return groups;
    }
    boolean noSingles = (flags & 32) != 0;
    int from = 0;
    int size = 0;
    for (int r = 3; r <= 16; r++) {
      if (c[r] == 0 || locked(r)) {
        continue;
      }
      int kind = leadFrom(r, noSingles);
      int n = kind == 0 ? 0 : total(use);
      if (n > size) {
        from = r;
        size = n;
      }
      if (size > 0 && (flags & 16) == 0) {
        break;
      }
    }
    if (size > 0) {
      leadFrom(from, noSingles);
      return groups;
    }
    for (int r = 16; r >= 3; r--) {
      if (c[r] > 0 && !locked(r)) {
        single(r);
        return groups;
      }
    }
    // Only bombs and the rank-16 pair are left.
    clear(use);
    int r = lowest();
    use[r] = c[r];
    choose(r == 16 ? 2 : 4, r, use);
    return groups;
  }

  /** Plays the current suggestion: copies its tiles into playedTiles and marks the originals. */
  void takeGroup() {
    int n = 0;
    for (int r = 3; r <= 16; r++) {
      int left = suggestedCounts[r];
      for (int i = 0; i < count && left > 0; i++) {
        Tile t = tiles[i];
        if (t == null || t.rank != r) {
          continue;
        }
        if (r == 16 && best.kind == 1 && t.suit != best.suit) {
          continue;
        }
        playedTiles[n++] = new Tile(t.suit, t.rank);
        t.suit = 4;
        t.rank = 17;
        left--;
      }
    }
    playedCount = n;
  }

  boolean doublesStake() {
    return best.kind == 4 || (best.kind == 2 && best.value == 16);
  }

  /** Bid strength; 100 or more bids 3. */
  int handPoints() {
    int p = 0;
    for (int r = 0; r < 17; r++) {
      work[r] = 0;
    }
    for (int i = 0; i < count; i++) {
      Tile t = tiles[i];
      if (t == null || t.rank > 16) {
        continue;
      }
      work[t.rank]++;
      if (t.rank == 16) {
        p += t.suit == 1 ? 30 : 25;
      } else if (t.rank == 15) {
        p += 10;
      } else if (t.rank == 14) {
        p += 3;
      }
    }
    if (work[16] == 2) {
      p += 10;
    }
    for (int r = 3; r <= 15; r++) {
      if (work[r] == 4) {
        p += 30;
      }
    }
    return p;
  }

  /** 0 for a pass; bombs and the rank-16 pair score 99 or more, every other play at most 98. */
  static int strength(Combination c) {
    int k = c.kind;
    int v = c.value;
    if (k == 0) {
      return 0;
    }
    if (k == 2 && v == 16) {
      return 120;
    }
    if (k == 4) {
      return 96 + v;
    }
    if (k == 1 && v == 16) {
      return 85 + 5 * c.suit;
    }
    int s = (v - 3) * 6;
    if (k == 2) {
      s += 6;
    } else if (k == 3 || k == 31 || k == 32) {
      s += 12;
    } else if (k >= 41) {
      s += 20;
    }
    return s > 98 ? 98 : s;
  }

  /** Called at the start of each computer turn: clears the suggestion and re-rates the hand. */
  void reset() {
    clearCandidates();
    refreshCounts();
    playsNeeded = estimatePlays();
    if (playsNeeded <= 2) {
      style = 1;
    } else if (rankCounts[16] == 2 || hasBomb()) {
      style = 2;
    } else {
      style = 0;
    }
  }

  /**
   * Shape of n tiles with per-rank counts c, or null. singleSuit is the suit of a lone tile.
   */
  private static Combination classify(int[] c, int n, int singleSuit) {
    int ranks = 0;
    int lo = 0;
    int hi = 0;
    int most = 0;
    int top = 0;
    boolean even = true;
    for (int r = 3; r <= 16; r++) {
      if (c[r] == 0) {
        continue;
      }
      ranks++;
      if (lo == 0) {
        lo = r;
      }
      hi = r;
      if (c[r] >= most) {
        most = c[r];
        top = r;
      }
      if (c[r] % 2 != 0) {
        even = false;
      }
    }
    if (n == 2 && c[16] == 2) {
      return make(2, 16, 0);
    }
    if (ranks == 1 && n <= 4) {
      return make(n, top, n == 1 ? singleSuit : 0);
    }
    // The rank-16 pair is never used as a pair wing.
    if (most == 3 && n == 4) {
      return make(31, top, 0);
    }
    if (most == 3 && n == 5 && ranks == 2 && c[16] != 2) {
      return make(32, top, 0);
    }
    if (most == 4 && n == 6) {
      return make(41, top, 0);
    }
    if (most == 4 && n == 8 && even && c[16] != 2) {
      return make(42, top, 0);
    }
    // A plain run: every rank from lo to hi held the same number of times.
    int per = c[lo];
    for (int r = lo; r <= hi; r++) {
      if (c[r] != per) {
        per = 0;
      }
    }
    if (hi <= 14) {
      if (per == 1 && ranks >= 5) {
        return make(1000 + ranks, hi, 0);
      }
      if (per == 2 && ranks >= 3) {
        return make(2000 + ranks, hi, 0);
      }
      if (per == 3 && ranks >= 2) {
        return make(3000 + 10 * ranks, hi, 0);
      }
    }
    // A run of k triples with k single wings (4k tiles) or k pair wings (5k tiles).
    for (int w = 1; w <= 2; w++) {
      int k = n / (3 + w);
      if (n % (3 + w) != 0 || k < 2) {
        continue;
      }
      for (int h = 14; h >= 2 + k; h--) {
        boolean ok = true;
        for (int r = 3; r <= 16; r++) {
          boolean inBlock = r > h - k && r <= h;
          if (inBlock && c[r] < 3) {
            ok = false;
          }
          int rest = inBlock ? c[r] - 3 : c[r];
          if (w == 2 && (rest % 2 != 0 || (r == 16 && rest > 0))) {
            ok = false;
          }
        }
        if (ok) {
          return make(3000 + 10 * k + w, h, 0);
        }
      }
    }
    return null;
  }

  /**
   * Fills use with the tiles of a play of this kind ranked v, wings included. False when the hand
   * cannot make it.
   */
  private boolean build(int kind, int v, int[] use) {
    int[] c = rankCounts;
    clear(use);
    if (kind == 1) {
      if (v > 16 || c[v] < 1) {
        return false;
      }
      use[v] = 1;
      return true;
    }
    if (kind < 1000) {
      // 2, 3, 4 alone; 31 and 32 are a triple with one wing, 41 and 42 four with two wings.
      int need = kind < 10 ? kind : kind / 10;
      int wing = kind < 10 ? 0 : kind % 10;
      if (v > 15 || c[v] < need) {
        return false;
      }
      use[v] = need;
      return wing == 0 || pickWings(wing, need == 3 ? 1 : 2, use);
    }
    int len;
    int per;
    int wing = 0;
    if (kind < 2000) {
      len = kind - 1000;
      per = 1;
    } else if (kind < 3000) {
      len = kind - 2000;
      per = 2;
    } else {
      len = (kind - 3000) / 10;
      per = 3;
      wing = kind % 10;
    }
    int lo = v - len + 1;
    if (v > 14 || lo < 3) {
      return false;
    }
    for (int r = lo; r <= v; r++) {
      if (c[r] < per) {
        return false;
      }
      use[r] = per;
    }
    return wing == 0 || pickWings(wing, len, use);
  }

  /**
   * Adds wings of size tiles each from ranks not yet used: loose low tiles first, then loose high
   * ones, then split pairs or triples, and bombs or the rank-16 pair only as a last resort.
   */
  private boolean pickWings(int size, int wings, int[] use) {
    int[] c = rankCounts;
    for (int pass = 0; pass < 4 && wings > 0; pass++) {
      for (int r = 3; r <= 16 && wings > 0; r++) {
        if (use[r] > 0 || c[r] < size || (size == 2 && r == 16)) {
          continue;
        }
        if (pass < 2 && (c[r] != size || (pass == 0 && r > 13))) {
          continue;
        }
        if (pass == 2 && locked(r)) {
          continue;
        }
        use[r] = size;
        wings--;
      }
    }
    return wings == 0;
  }

  /** Fills use with the lead starting at rank r and returns its kind, or 0 when there is none. */
  private int leadFrom(int r, boolean noSingles) {
    int[] c = rankCounts;
    int len = 0;
    while (r + len <= 14 && c[r + len] > 0 && !locked(r + len)) {
      len++;
    }
    if (len >= 5 && build(1000 + len, r + len - 1, use)) {
      return lead(1000 + len, r + len - 1);
    }
    if (c[r] >= 2) {
      len = 0;
      while (r + len <= 14 && c[r + len] >= 2 && !locked(r + len)) {
        len++;
      }
      if (len >= 3 && build(2000 + len, r + len - 1, use)) {
        return lead(2000 + len, r + len - 1);
      }
    }
    if (c[r] == 3) {
      len = 0;
      while (r + len <= 14 && c[r + len] == 3) {
        len++;
      }
      int hi = r + len - 1;
      int plane = 3000 + 10 * len;
      if (len >= 2) {
        for (int w = 2; w >= 0; w--) {
          if (build(plane + w, hi, use)) {
            return lead(plane + w, hi);
          }
        }
      }
      if (build(32, r, use)) {
        return lead(32, r);
      }
      if (build(31, r, use)) {
        return lead(31, r);
      }
      build(3, r, use);
      return lead(3, r);
    }
    if (c[r] == 2) {
      build(2, r, use);
      return lead(2, r);
    }
    if (noSingles) {
      return 0;
    }
    build(1, r, use);
    return lead(1, r);
  }

  private int lead(int kind, int v) {
    choose(kind, v, use);
    return kind;
  }

  private void single(int r) {
    clear(use);
    use[r] = 1;
    choose(1, r, use);
  }

  /** Makes the play in use the suggestion. */
  private void choose(int kind, int v, int[] use) {
    best = make(kind, v, 0);
    if (kind == 1 && v == 16) {
      best.suit = holds(16, 0) ? 0 : 1;
    }
    playedCount = 0;
    for (int r = 0; r < 17; r++) {
      suggestedCounts[r] = use[r];
      playedCount += use[r];
    }
  }

  /**
   * Rough count of plays to go out: bombs and the rank-16 pair are one each, runs of five or more
   * one each, and each triple carries one leftover single or pair.
   */
  private int estimatePlays() {
    int[] c = work;
    for (int r = 0; r < 17; r++) {
      c[r] = rankCounts[r];
    }
    int plays = 0;
    if (c[16] == 2) {
      plays++;
      c[16] = 0;
    }
    for (int r = 3; r <= 15; r++) {
      if (c[r] == 4) {
        plays++;
        c[r] = 0;
      }
    }
    for (int r = 3; r <= 10; r++) {
      int len = 0;
      while (r + len <= 14 && c[r + len] > 0) {
        len++;
      }
      if (len >= 5) {
        for (int i = 0; i < len; i++) {
          c[r + i]--;
        }
        plays++;
        r--;
      }
    }
    int triples = 0;
    int small = 0;
    for (int r = 3; r <= 16; r++) {
      if (c[r] == 3) {
        triples++;
      } else if (c[r] > 0) {
        small++;
      }
    }
    return plays + triples + small - (triples < small ? triples : small);
  }

  /** A bomb or the rank-16 pair, kept out of leads and wings when possible. */
  private boolean locked(int r) {
    return rankCounts[r] == 4 || (r == 16 && rankCounts[16] == 2);
  }

  private boolean hasBomb() {
    for (int r = 3; r <= 15; r++) {
      if (rankCounts[r] == 4) {
        return true;
      }
    }
    return false;
  }

  private boolean holds(int r, int suit) {
    for (int i = 0; i < count; i++) {
      if (tiles[i] != null && tiles[i].rank == r && tiles[i].suit == suit) {
        return true;
      }
    }
    return false;
  }

  private int lowest() {
    for (int r = 3; r <= 16; r++) {
      if (rankCounts[r] > 0) {
        return r;
      }
    }
    return 0;
  }

  private static int total(int[] a) {
    int n = 0;
    for (int r = 0; r < 17; r++) {
      n += a[r];
    }
    return n;
  }

  private static void clear(int[] a) {
    for (int r = 0; r < 17; r++) {
      a[r] = 0;
    }
  }

  private static Combination make(int kind, int value, int suit) {
    Combination c = new Combination();
    c.kind = kind;
    c.value = value;
    c.suit = suit;
    return c;
  }
}
