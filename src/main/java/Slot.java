final class Slot implements Constants {
  int x;
  int y;
  boolean visible;
  boolean active;

  /**
   * The default slot sits at 148,88, visible and inactive. Layout's cursor uses it.
   */
  Slot() {
    x = 148;
    y = 88;
    visible = true;
  }

  Slot(int x, int y, boolean active) {
    this.x = x;
    this.y = y;
    visible = true;
    this.active = active;
  }
}
