final class Cursor {
  int left;
  int top;
  int kind;
  int count;
  int phase;

  Cursor(int offset, int kind) {
    left = 19 + offset;
    top = 110 + offset;
    // An offset of 5 would give a top of 115, so that case is moved to 120.
    if (top == 115) {
      top = 120;
    }
    this.kind = kind;
    phase = 0;
  }
}
