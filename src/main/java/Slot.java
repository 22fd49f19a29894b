final class Slot implements Constants {
  int x;
  int y;
  boolean visible;
  boolean faceDown;

  /**
   * The default slot sits at 148,88, visible and face up. Layout's cursor uses it.
   */
  Slot() {
    x = 148;
    y = 88;
    visible = true;
  }

  Slot(int x, int y, boolean faceDown) {
    this.x = x;
    this.y = y;
    visible = true;
    this.faceDown = faceDown;
  }
}
