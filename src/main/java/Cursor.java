final class Cursor {
  int faceFrame;
  int nameId;
  int total;
  int change;
  int netWins;

  Cursor(int offset, int total) {
    faceFrame = 19 + offset;
    nameId = 110 + offset;
    // An offset of 5 would give a nameId of 115, so that case is moved to 120.
    if (nameId == 115) {
      nameId = 120;
    }
    this.total = total;
    netWins = 0;
  }
}
