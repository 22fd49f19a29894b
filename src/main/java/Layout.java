final class Layout implements Constants {
  int raisedCount;
  Slot[] centerHandSlots = new Slot[20];
  Slot[] middleLeftSlots = new Slot[20];
  Slot[] centerPlaySlots = new Slot[20];

  Slot[] leftHandSlots = new Slot[20];
  Slot[] leftInner = new Slot[20];
  Slot[] leftPlaySlots = new Slot[20];

  Slot[] rightHandSlots = new Slot[20];
  Slot[] rightInner = new Slot[20];
  Slot[] rightPlaySlots = new Slot[20];

  Slot[] bottomTileSlots = new Slot[3];
  Slot cursor = new Slot();

  /**
   * Each row holds 20 slots. Rows step 11 pixels right from x 55 or 160, so centerHandSlots 19 is
   * at x 264. Columns step 5 or 9 pixels down from y 84, and only the hand columns start face down.
   */
  Layout() {
    for (int i = 0; i < 20; i++) {
      centerHandSlots[i] = new Slot(55 + (i * 11), 188, false);
      middleLeftSlots[i] = new Slot(55 + (i * 11), 151, false);
      centerPlaySlots[i] = new Slot(160 + (i * 11), 151, false);
      leftHandSlots[i] = new Slot(5, 84 + (i * 5), true);
      leftInner[i] = new Slot(63, 84 + (i * 9), false);
      leftPlaySlots[i] = new Slot(34, 84 + (i * 9), false);
      rightHandSlots[i] = new Slot(291, 84 + (i * 5), true);
      rightInner[i] = new Slot(248, 84 + (i * 9), false);
      rightPlaySlots[i] = new Slot(262, 84 + (i * 9), false);
    }
    // The middle tab is at 148, with neighbours 27 pixels to either side.
    bottomTileSlots[0] = new Slot(148, 25, true);
    bottomTileSlots[1] = new Slot(121, 25, true);
    bottomTileSlots[2] = new Slot(175, 25, true);
  }
}
