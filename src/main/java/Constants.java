public interface Constants {
  int[] stepOffsets = {0, 150, 200, 250, 300, 350, 500};
  int[] anchorsX = {15, 21, 160, 222, 295, 21};
  int[] anchorsY = {34, 84, 140, 148, 237, 84};
  /**
   * This is filled once when the interface is initialised and holds three values.
   */
  int[] spawnPoints = createSpawnPoints();

  static int[] createSpawnPoints() {
    return new int[] { 35, 50, 70 };
  }
}
