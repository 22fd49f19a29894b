/*
 * Runs the game's menu screens, the story-mode map and the screens around the card table.
 * runScreen dispatches on currentScreen and a phase number, and asks for a new screen by setting
 * pendingScreen and changeRequested. The story map is a state machine kept in mapState:
 * updateMapState advances it and paintMapState draws the matching picture. Level resources are
 * parsed into levelNodes, one Command array per map, and the story follows
 * levelPaths[currentLevel] through pathIndex. Progress goes into the progressData buffer through
 * saveSlot and writeShort. Menus share selectedIndex: handleMenuInput moves it at once, while
 * moveMenuCursor and drawGirlRing slide it over to pendingIndex.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the class holds a single shared copy of this state. Unqualified names
 * such as screenGraphics, progressData, menuStrings and isKeyDown are static members reached
 * through the supertypes.
 */
public final class WorldMapScreen extends GameCanvas implements Action {
  /**
   * The committed cursor position shared by every menu here. On the ring screens it is also the
   * level or girl index, and on the map list it is the map index.
   */
  static int selectedIndex;
  /**
   * The index a ring slide is heading for. A slide is running only while it differs from
   * selectedIndex.
   */
  static int pendingIndex = -1;
  /**
   * Added to a ring slot number to find the slot an icon moves towards: 1 after a move back, -1
   * after a move forward, 0 when idle.
   */
  static int slideDirection = 0;
  /**
   * Starts at -1, so the first slide loads its portrait one frame later than later slides, which
   * start from 0 after the reset in drawGirlRing.
   */
  static int slideFrame = -1;
  /**
   * Number of frames in a ring slide. Icon offsets are scaled by slideFrame / slideSteps, so with
   * 6 an icon covers half its distance on frame 3.
   */
  static int slideSteps = 6;
  /**
   * Play time is added on screen 11 only while this is positive. Screen 16 sets it to 0 during
   * setup.
   */
  public static int timerState = -1;
  /**
   * Time of the previous screen 11 update. The gap to the next update is added to playTimeMs only
   * when it is under three seconds.
   */
  public static long lastTickTime = 0L;
  /**
   * Counted up once per paint of loading screen 16 and reset to 0 when that screen is set up.
   */
  static int frameCounter;
  /**
   * Story level being played. It indexes levelPaths and neighborTable, which have six rows. The
   * value -1, written to offset 0 of progressData, means no level is in progress.
   */
  static int currentLevel;
  /**
   * Number of nodes entered in the current level, capped at 100. It is stored at offset 0 of the
   * level's save slot, and a value above 0 means the level has been started.
   */
  static int visitCount;
  /**
   * The mapState to resume with, stored at offset 2 of the level's save slot. A stored 0 is read
   * back as state 1.
   */
  static int savedState;
  /**
   * The three girl sprites are painted by paintMap only when their matching id field is between 0
   * and 9. loadMap and clearMapState set all three to null.
   */
  static GirlSprite firstGirl;
  static GirlSprite secondGirl;
  static GirlSprite thirdGirl;
  /**
   * Each id is set to -1 whenever a new node is entered, which hides its sprite in paintMap until
   * something sets the id again.
   */
  static int firstGirlId;
  static int secondGirlId;
  static int thirdGirlId;
  /**
   * Eight rows, one per level resource, each holding that resource's kept records in file order. A
   * node's mapIndex is its row number.
   */
  static Command[][] levelNodes;
  /**
   * Row of levelNodes holding the active node, and the map to load. updateMapState compares it
   * with previousMapIndex to tell whether the map has changed.
   */
  static int currentMapIndex;
  static int previousMapIndex;
  /**
   * Id of the node being played. A new level starts at 58. paintMapState checks it against
   * darkMapNodes, and screen 21 checks it against bonusNodes.
   */
  static int targetNode;
  /**
   * A node id to jump to when above 0. updateMapState sets it to -1 once it finds a node with that
   * target.
   */
  static int pendingNode;
  /**
   * Passed to activeNode.execute on every update. Entering a node sets it to 1, and
   * prepareTargetNode sets it to 0.
   */
  static int nodeStep;
  static Command activeNode;
  /**
   * Map picked on the map list, or -1 when none is waiting. State 1 uses it once and then sets it
   * back to -1.
   */
  static int requestedMap;
  static int mapId = 0;
  /**
   * Position in levelPaths[currentLevel] of the next story node. It also drives the progress bars.
   */
  static int pathIndex;
  /**
   * Set when a level is started from the beginning. While it is set, state 1 skips its node search
   * and map-list handling.
   */
  static boolean newGame;
  static boolean placeHelpRead;
  /**
   * True while state 1 pages through a map's own text instead of running a node. Reading to the
   * last page and confirming sends the player back to the map list.
   */
  static boolean showingMapText;
  static boolean backToPlaces;
  static boolean moveRequested;
  /**
   * Raised when a node on another map is entered or a map's text is shown. State 1 then shows the
   * loading meter of state 5.
   */
  static boolean mapChanged;
  /**
   * Percentage of levelPaths covered, drawn as a bar 75 pixels wide. It is set back to 0 whenever
   * a level is entered or left from state 6.
   */
  static int progressPercent;
  /**
   * Index of the first map card on screen. It moves in steps of four, so the map list shows either
   * maps 0 to 3 or maps 4 to 6.
   */
  static int scrollOffset;
  /**
   * Bit 4 gates the bottom strip in paintMap and bit 8 gates the speaker and dialogue. paintMap
   * sets it to 14 when it ends, and markDirty only adds bits.
   */
  static int dirtyFlags;
  static int lastMapId;
  /**
   * Index of the shake pair used by paintMap, or -1 for no shake.
   */
  static int shakeStep;
  /**
   * Six (dx, dy) pairs used to shift the map picture while it shakes.
   */
  static int[] shakeOffsets = new int[]{
    3, 1, 1, 3, 4, 2, 2, 4, 3, 3, 1, 1};
  public static long playTimeMs = 0L;
  /**
   * Lowered by 3 on every screen 11 update.
   */
  public static int countdown = 0;
  /**
   * Node ids whose map is drawn through drawOffscreen with the value 119 while that node is
   * targetNode.
   */
  static final int[] darkMapNodes = new int[]{
    65, 69, 21, 67};
  /**
   * Node ids that make the card table play track 2 instead of track 1, when playMode is 2.
   */
  static final int[] bonusNodes = new int[]{
    11, 25, 42, 51, 63};
  /**
   * Menu ids. handleMenuInput acts on the first two entries by position and on the others by
   * value. drawMenuItems picks frames by position.
   */
  public static final int[] mainMenuItems = new int[]{
    4, 7, 9, 8, 10, 11};
  /**
   * Resume (2), dialog 14 (12), pause options (8), help (9) and dialog 13 (11) are recognised by
   * value in handleMenuInput.
   */
  public static final int[] pauseMenuItems = new int[]{
    2, 12, 9, 8, 11};
  /**
   * Position 0 leads to map state 6 and position 1 to map state 3, both through screen 10.
   */
  public static final int[] confirmItems = new int[]{
    5, 6};
  /**
   * Choosing the entry with value 26 turns sound on; any other entry turns it off. Either way the
   * game moves to screen 3.
   */
  public static final int[] soundQuestionItems = new int[]{
    26, 27};
  /**
   * drawMenuItems draws this list from frame 49 onward, two frames per entry.
   */
  public static final int[] shopItems = new int[]{
    65, 66, 67, 68, 69};
  /**
   * Sound, vibration and a third entry that opens dialog state 3. The first two also have on and
   * off frames.
   */
  public static final int[] optionItems = new int[]{
    17, 18, 19};
  /**
   * Same as optionItems without the third entry. Turning sound on from here starts music 12
   * instead of music 0.
   */
  public static final int[] pauseOptionItems = new int[]{
    17, 18};
  /**
   * Seven maps. Unlike the other lists, the cursor stops at both ends and scrollOffset follows it.
   */
  public static final int[] mapItems = new int[]{
    92, 93, 94, 95, 96, 97, 98};
  /**
   * Six entries. Only the length is used, to wrap pendingIndex on the ring.
   */
  public static final int[] girlItems = new int[]{
    110, 111, 112, 113, 114, 115};
  /**
   * Six (x, y) pairs for ring slots. Slots 0 to 4 are the five icons on screen, and slot 2 at
   * (160, 180) is the centre.
   */
  public static final int[] ringPositions = new int[]{
    60, 100, 100, 150, 160, 180, 220, 150, 260, 100, 60, 100};
  /**
   * Six (x, y) points around the centre slot, where frame 2 of flagSprite is drawn while the ring
   * is idle.
   */
  public static final int[] girlPositions = new int[]{
    150, 160, 145, 200, 170, 155, 180, 160, 175, 200, 150, 200};
  /**
   * Resource names of the per-location string tables, read at load step 60 for the first
   * locationCount entries.
   */
  public static final String[] locationPaths = new String[]{
    "/home", "/college", "/coffee_shop", "/mall", "/park", "/airport", "/Concert"};
  /**
   * Ordered story node ids for each level. For example, level 1 has eight entries, so pathIndex 3
   * gives (3 + 1) * 100 / 8 = 50 percent.
   */
  static final int[][] levelPaths = new int[][]{
    {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, {
    59, 46, 5, 47, 48, 49, 50, 51}, {
    60, 53, 61, 54, 62, 55, 63}, {
    70, 28, 29, 30, 31, 32, 33, 34}, {
    71, 73, 37, 38, 39, 40, 41, 42, 43, 44}, {
    72, 15, 16, 17, 18, 19, 65, 66, 20, 21, 22, 23, 24, 67, 68, 25, 69}};
  /**
   * Extra node ids per level that may be entered on a chosen map when the next path node is not on
   * it.
   */
  static final int[][] neighborTable = new int[][]{
    {
    57, 14, 27, 36}, {
    57, 14, 27, 36}, {
    57, 14, 36, 27}, {
    57, 14, 27, 36, 2}, {
    14, 27, 2, 5}, {
    57, 27, 36, 2, 5}};
  /**
   * One flag per map, set by hasOpenNode when state 1 sends the player to the map list. Only story
   * mode reads it.
   */
  static boolean[] openNodeMaps = new boolean[]{
    false, false, false, false, false, false, false};

  static boolean testKeysOn;
  /**
   * How many keys of testCodeKeys have been matched so far.
   */
  static int testCodeIndex = 0;
  static final int[] testCodeKeys = new int[]{
    1, 2, 4, 1, 2};

  /**
   * x and y place the first item, and rows are 30 pixels apart. Frame = firstFrame +
   * frameStep * i + stateOffset, plus selectedOffset for the selected row. Example: option list,
   * entry 1 selected with vibration off: 33 + 4 + 1 + 2 = 40.
   */
  static void drawMenuItems(int[] items, int x, int y) {
    // Lists are told apart by reference, so only these exact arrays choose other frames.
    // mainMenuItems and any other array start at frame 0.
    int firstFrame = 0;
    int frameStep = 2;
    if (items == pauseMenuItems) {
      firstFrame = 11;
      frameStep = 2;
    } else if (items == shopItems) {
      firstFrame = 49;
      frameStep = 2;
    } else if (items == optionItems || items == pauseOptionItems) {
      firstFrame = 33;
      frameStep = 4;
    }

    // Declared outside the loop. For lists other than the option lists it is never changed, so it
    // stays 0.
    int stateOffset = 0;
    for (int i = 0; i < items.length; i += 1) {
      int selectedOffset;
      if (items != optionItems && items != pauseOptionItems) {
        selectedOffset = 1;
      } else {
        // option entries have an on and an off frame
        selectedOffset = 2;
        if (i == 0) {
          if (!soundOn) {
            stateOffset = 1;
          } else {
            stateOffset = 0;
          }
        } else if (i == 1) {
          if (!vibrateOn) {
            stateOffset = 1;
          } else {
            stateOffset = 0;
          }
        } else {
          stateOffset = 0;
        }
      }

      if (i == selectedIndex) {
        // The cursor is always drawn at x = 100, whatever x the items use.
        menuSprites.drawFrame(screenGraphics, firstFrame + (frameStep * i + stateOffset) + selectedOffset, x, y + 30 * i, 0, 0, 0);
        cursorSprite.drawSequence(screenGraphics, 0, 100, y + 30 * i, 0, 0, 0, true);
      } else {
        menuSprites.drawFrame(screenGraphics, firstFrame + (frameStep * i + stateOffset), x, y + 30 * i, 0, 0, 0);
      }
    }
  }

  /**
   * Moves pendingIndex only, wrapping at both ends; drawGirlRing then slides selectedIndex over to
   * it. slideDirection is 1 when moving back and -1 when moving forward.
   */
  private static void moveMenuCursor(int[] items, int keyPairs) throws Exception {
    // keyPairs selects the key pairs the same way as in handleMenuInput. Only pendingIndex changes
    // here; selectedIndex keeps its value until the slide ends.
    if ((keyPairs & 2) != 0 && isKeyDown(65) || (keyPairs & 1) != 0 && isKeyDown(260)) {
      pendingIndex -= 1;
      slideDirection = 1;
      if (pendingIndex < 0) {
        pendingIndex = items.length - 1;
        return;
      }
    } else if ((keyPairs & 2) != 0 && isKeyDown(4098) || (keyPairs & 1) != 0 && isKeyDown(1032)) {
      pendingIndex += 1;
      slideDirection = -1;
      if (pendingIndex >= items.length) {
        pendingIndex = 0;
      }
    }
  }

  /**
   * Moves selectedIndex at once, with no slide, and acts on the confirm key for the given list.
   * Every list except mapItems wraps at both ends. The second confirm key counts only on screens
   * 4, 2 and 17. A confirm usually ends by setting pendingScreen with changeRequested, or by
   * opening a dialog state.
   */
  static void handleMenuInput(int[] items, int keyPairs) throws Exception {
    // Runs before the cursor moves, so the keys of the test sequence also move the cursor.
    updateTestCode();
    // Bit 2 of keyPairs enables one pair of up/down keys and bit 1 another pair; both bits may be
    // set.
    if ((keyPairs & 2) != 0 && isKeyDown(65) || (keyPairs & 1) != 0 && isKeyDown(260)) {
      selectedIndex -= 1;
      if (selectedIndex < 0) {
        if (items != mapItems) {
          selectedIndex = items.length - 1;
        } else {
          selectedIndex = 0;
        }
      }

      // Example: going up from 4 to 3 with scrollOffset 4 gives 3 < 4, so the list scrolls back to
      // 0. Going down from 3 to 4 with scrollOffset 0 gives 4 > 3, so it scrolls to 4.
      if (items == mapItems && selectedIndex < scrollOffset) {
        scrollOffset -= 4;
      }

      // On help pages the page text is loaded again for the new index, and the method returns
      // before the confirm checks.
      if (items == helpPages) {
        setText(getString(144 + selectedIndex, menuStrings), 160, 117, 294, 150, 17, 1, false);
        return;
      }
    } else if ((keyPairs & 2) != 0 && isKeyDown(4098) || (keyPairs & 1) != 0 && isKeyDown(1032)) {
      selectedIndex += 1;
      if (selectedIndex >= items.length) {
        if (items == mapItems) {
          selectedIndex = items.length - 1;
        } else {
          selectedIndex = 0;
        }
      }

      if (items == mapItems && selectedIndex > scrollOffset + 3) {
        scrollOffset += 4;
      }

      if (items == helpPages) {
        setText(getString(144 + selectedIndex, menuStrings), 160, 117, 294, 150, 17, 1, false);
        return;
      }
    } else if (isKeyDown(262656) || isKeyDown(65536) && (currentScreen == 4 || currentScreen == 2 || currentScreen == 17)) {
      // The sound question acts only while dialogId is 15. Any other dialog lets the confirm pass
      // with no effect.
      if (items == soundQuestionItems) {
        if (dialogId == 15) {
          if (items[selectedIndex] == 26) {
            soundOn = true;
          } else {
            soundOn = false;
          }
          pendingScreen = 3;
          changeRequested = true;
          return;
        }
      } else if (items != optionItems && items != pauseOptionItems) {
        if (items == confirmItems) {
          if (selectedIndex == 0) {
            mapState = 6;
          } else if (selectedIndex == 1) {
            mapState = 3;
          }
          pendingScreen = 10;
          changeRequested = true;
          return;
        }

        // The first entry continues the story. With a level in progress it resumes on screen 17;
        // otherwise it goes through screen 10 to the level panel of map state 6. playMode 0 marks
        // story mode.
        if (items == mainMenuItems) {
          if (selectedIndex == 0) {
            loadSaveData();
            if (currentLevel >= 0) {
              pendingScreen = 17;
            } else {
              pendingScreen = 10;
              mapState = 6;
            }
            playMode = 0;
            changeRequested = true;
            return;
          }

          // The second entry starts free play: resetFreePlay, then playMode 1 and loading through
          // screen 10.
          if (selectedIndex == 1) {
            resetFreePlay();
            pendingScreen = 10;
            playMode = 1;
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 9) {
            pendingScreen = 5;
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 8) {
            pendingScreen = 7;
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 10) {
            pendingScreen = 6;
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 11) {
            dialogId = 13;
            setDialogState(2);
            return;
          }
        } else if (items == pauseMenuItems) {
          if (items[selectedIndex] == 2) {
            if (playMode == 0) {
              pendingScreen = 11;
              GameCanvas.playSound(mapTrack, true);
            } else {
              pendingScreen = 21;
            }
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 12) {
            setDialogState(1);
            dialogId = 14;
            return;
          }

          if (items[selectedIndex] == 8) {
            pendingScreen = 13;
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 9) {
            pendingScreen = 15;
            changeRequested = true;
            return;
          }

          if (items[selectedIndex] == 11) {
            dialogId = 13;
            setDialogState(0);
          }
        }
      } else {
        // On the option lists, entry 0 toggles sound. Turning it on starts music 0 from the main
        // options and music 12 from the pause options; turning it off stops all sound.
        if (selectedIndex == 0) {
          soundOn = !soundOn;
          if (soundOn) {
            if (items == optionItems) {
              GameCanvas.playMusic(0);
              return;
            }
            GameCanvas.playMusic(12);
            return;
          }
          GameCanvas.stopSound();
          return;
        }

        if (selectedIndex == 1) {
          vibrateOn = !vibrateOn;
          if (vibrateOn) {
            // Turning vibration on vibrates for 500 ms at once as a sample.
            BWMidlet.display.vibrate(500);
            return;
          }
        } else if (selectedIndex == 2) {
          setDialogState(3);
          return;
        }
      }
    }
  }

  /**
   * The phase: 0 sets a screen up, 1 paints it, 2 handles input and timing. Phase 3 acts
   * only on screen 16.
   */
  public static void runScreen(int phase) throws Exception {
    // Each case is one screen id. A phase that a case does not handle reaches a break and does
    // nothing.
    switch (currentScreen) {
      // Screen 10 draws nothing and moves on to loading screen 16 on its first update.
      case 10:
        if (phase == 0) {
          return;
        }
        if (phase == 1) {
          return;
        }
        if (phase == 2) {
          pendingScreen = 16;
          changeRequested = true;
          return;
        }
        if (phase == 3) {
          return;
        }
        break;

      case 11:
        if (phase == 0) {
          // Setup of the story map screen restarts the timing fields and drops any map request
          // left over.
          lastTickTime = System.currentTimeMillis();
          playTimeMs = 90L;
          requestedMap = -1;
          if (storyBackdrop == null) {
            // The backdrop stays loaded across screens, so it is read only when it is null.
            storyBackdrop = loadSpriteBytes(readResourceBytes("/sprite", 5));
            return;
          }
          break;
        }
        if (phase == 1) {
          screenGraphics.fillRect(0, 0, 320, 240);
          paintMapState(screenGraphics);
          return;
        }
        if (phase == 2) {
          // The map state machine runs before the timing updates and before the card-game check.
          updateMapState();
          countdown -= 3;
          // gaps of three seconds or more are not counted as play time
          if (timerState > 0 && System.currentTimeMillis() - lastTickTime < 3000L) {
            playTimeMs += System.currentTimeMillis() - lastTickTime;
          }
          lastTickTime = System.currentTimeMillis();
          // A flag set elsewhere hands control to loading screen 16, which later leads to the card
          // table.
          if (cardGameRequested) {
            cardGameRequested = false;
            pendingScreen = 16;
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      case 12:
        if (phase == 0) {
          stopSound();
          return;
        }
        if (phase == 1) {
          // The offscreen picture is drawn behind the pause menu except in story mode on the map
          // list.
          if (playMode != 0 || mapState != 4) {
            drawOffscreenAt(screenGraphics, 0, 0);
          }
          if (playMode != 0) {
            drawBackdrop(screenGraphics, gameBackdrop);
          }
          if (dialogOpen) {
            drawDialog(screenGraphics);
            drawSoftKeys(screenGraphics, 0, -1);
            return;
          }
          // Panel first, then the highlight bar. The highlight for row i sits at 45 + 30 * i, ten
          // pixels above the item drawn at 55 + 30 * i.
          fillAreaWithClip(screenGraphics, 80, 35, 160, 170, -1996488705);
          drawButton(screenGraphics, 80, 35, 160, 170);
          drawButtonHighlight(screenGraphics, 80, 45 + selectedIndex * 30, 160, 42);
          drawMenuItems(pauseMenuItems, 160, 55);
          drawSoftKeys(screenGraphics, -1, 1);
          return;
        }
        if (phase == 2) {
          if (dialogOpen) {
            handleDialogInput();
            return;
          }
          handleMenuInput(pauseMenuItems, 2);
          if (isKeyDown(131072)) {
            if (playMode == 0) {
              pendingScreen = 11;
              GameCanvas.playSound(mapTrack, true);
            } else {
              pendingScreen = 21;
            }
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      // Screen 13 holds the pause options. The back key returns to pause screen 12.
      case 13:
        if (phase == 0) {
          selectedIndex = 0;
          if (storyBackdrop == null) {
            storyBackdrop = loadSpriteBytes(readResourceBytes("/sprite", 5));
            return;
          }
          break;
        }
        if (phase == 1) {
          drawOffscreenAt(screenGraphics, 0, 0);
          if (playMode == 0) {
            drawBackdrop(screenGraphics, mainBackdrop);
          } else {
            drawBackdrop(screenGraphics, gameBackdrop);
          }
          if (dialogOpen) {
            drawDialog(screenGraphics);
            drawSoftKeys(screenGraphics, 0, -1);
            return;
          }
          drawMenuItems(pauseOptionItems, 160, 90);
          drawSoftKeys(screenGraphics, -1, 1);
          return;
        }
        if (phase == 2) {
          if (dialogOpen) {
            handleDialogInput();
            return;
          }
          handleMenuInput(pauseOptionItems, 2);
          if (isKeyDown(131072)) {
            pendingScreen = 12;
            changeRequested = true;
          }
        }
        break;

      // Screen 14 shows the full meter and a prompt after loading. The confirm key starts the mode
      // chosen by playMode.
      case 14:
        if (phase == 0) {
          return;
        }
        if (phase == 1) {
          drawMeter(screenGraphics, 100);
          // The prompt shows for five ticks out of every ten, so it blinks.
          if (GameCanvas.screenTimer % 10 < 5) {
            drawString(screenGraphics, getString(28, menuStrings), 160, 215, 17, textColor, smallFont);
            return;
          }
          break;
        }
        if (phase == 2) {
          if (isKeyDown(262656)) {
            // Story mode sets selectedIndex and pendingIndex to the same value, so the ring starts
            // without a slide. The portrait of that level is loaded for it.
            if (playMode == 0) {
              pendingScreen = 11;
              if (currentLevel >= 0) {
                pendingIndex = selectedIndex = currentLevel;
              } else {
                mapState = 3;
                selectedIndex = 0;
                pendingIndex = 0;
              }
              GameCanvas.loadSlot(pendingIndex);
              girlPicture = loadSpriteBytes(readResourceBytes("/girls", selectedIndex));
            } else if (playMode == 1) {
              pendingScreen = 23;
              girlPicture = loadSpriteBytes(readResourceBytes("/girls", 0));
            } else if (playMode == 2) {
              pendingScreen = 20;
            }
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      // Screen 15 holds the help pages: one string per page from 144 onward, and the same back
      // behaviour as the pause options.
      case 15:
        if (phase == 0) {
          selectedIndex = 0;
          setText(getString(144 + selectedIndex, menuStrings), 160, 117, 294, 150, 17, 1, false);
          return;
        }
        if (phase == 1) {
          drawOffscreenAt(screenGraphics, 0, 0);
          drawBackdrop(screenGraphics, gameBackdrop);
          String text = getString(144 + selectedIndex, menuStrings);
          // An "xx" marker is cut out of the displayed text. Example: "abxxcd" becomes "abcd".
          // textShown is clamped to the new length so the typing effect cannot run past the end.
          int marker = text.indexOf("xx");
          if (marker >= 0) {
            typedText = new StringBuffer().append(text.substring(0, marker)).append(text.substring(marker + 2)).toString();
            textShown = Math.min(textShown, typedText.length());
          }
          drawText(textColor);
          // A page counter such as "2 / 5" for selectedIndex 1 with five help pages.
          String pageLabel = new StringBuffer().append(selectedIndex + 1).append(" / ").append(helpPages.length).toString();
          drawWrapped(screenGraphics, pageLabel, 160, 210, 3, textColor, smallFont, 315);
          menuSprites.drawSequence(screenGraphics, 0, 80, 200, 0, 0, 0, true);
          menuSprites.drawSequence(screenGraphics, 1, 240, 200, 0, 0, 0, true);
          drawSoftKeys(screenGraphics, -1, 1);
          return;
        }
        if (phase == 2) {
          advanceText();
          handleMenuInput(helpPages, 1);
          if (isKeyDown(131072)) {
            pendingScreen = 12;
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      // Screen 16 is the loading screen. Setup resets the counters and picks a random tip from
      // strings 149 onward. Each update adds 2 to loadStep and does the work tied to each multiple
      // of 10, so the meter painted in phase 1 fills as resources arrive.
      case 16:
        try {
          if (phase == 0) {
            paidSlot = -1;
            if (textBoxSprite == null) {
              textBoxSprite = loadSpriteBytes(readResourceBytes("/sprite", 10));
            }
            if (tableSprites == null) {
              tableSprites = loadSpriteBytes(readResourceBytes("/sprite", 0));
            }
            frameCounter = 0;
            pendingResource = null;
            loadStep = 0;
            stopSound();
            timerState = 0;
            tipId = 149 + GameCanvas.randomRange(0, 3);
            setText(getString(tipId, menuStrings), 160, 102, 294, 140, 17, 2, false);
          } else if (phase == 1) {
            frameCounter += 1;
            drawMeter(screenGraphics, loadStep);
          } else if (phase == 2) {
            // resources are loaded a piece at a time while the meter fills
            if (loadStep != 10) {
              if (loadStep == 20) {
                if (playMode == 0) {
                  initStoryData();
                } else {
                  // Outside story mode, a girl index still negative is replaced by 0, so the table
                  // always has two valid girls.
                  if (leftGirl < 0) {
                    leftGirl = 0;
                  }
                  if (rightGirl < 0) {
                    rightGirl = 0;
                  }
                }
              } else if (loadStep == 30) {
                if (storyBackdrop == null) {
                  storyBackdrop = loadSpriteBytes(readResourceBytes("/sprite", 5));
                }
                loadMapSprites();
              } else if (loadStep == 40) {
                loadRingSprites();
              } else if (loadStep != 50) {
                if (loadStep == 60) {
                  // Each location's string table is loaded once in story mode. loadDialogue reads
                  // from these tables.
                  if (playMode == 0 && menuStringTable == null) {
                    menuStringTable = new String[locationCount][];
                    for (int i = 0; i < locationCount; i += 1) {
                      menuStringTable[i] = loadStringTable(locationPaths[i]);
                    }
                  }
                } else if (loadStep != 70) {
                  if (loadStep == 80) {
                    if (playMode == 0) {
                      loadLevelData();
                    }
                  } else if (loadStep == 90) {
                    firstGirl = new GirlSprite(0);
                  } else if (loadStep >= 100) {
                    pendingScreen = 14;
                    changeRequested = true;
                  }
                }
              }
            }
            loadStep += 2;
            if (loadStep % 10 == 5) {
              System.gc();
              Thread.sleep(10L);
            }
          } else if (phase == 3) {
            loadStep = 0;
          }
          return;
        } catch (Exception ex) {
          ex.printStackTrace();
          return;
        }

      case 20:
        if (phase == 0) {
          // Free play takes the opponent as chosenGirl plus a random offset, modulo 10. Both 6 and
          // a repeat of the player's girl become 7. Example: chosenGirl 3 with offset 3 gives 6,
          // which becomes 7.
          if (playMode == 1) {
            leftGirl = chosenGirl;
            rightGirl = (chosenGirl + GameCanvas.randomRange(0, 10)) % 10;
            if (rightGirl == 6) {
              rightGirl = 7;
            }
            if (rightGirl == leftGirl) {
              rightGirl = 7;
            }
          }
          GameScreen.setScores(leftGirl, rightGirl);
          // pictureSet is worked out only while it is negative, from save bytes 6 and 0.
          if (pictureSet < 0) {
            if (GameCanvas.readByte(GameCanvas.purchaseData, 6) > 0) {
              pictureSet = 1;
            } else if (GameCanvas.readByte(GameCanvas.purchaseData, 0) > 0) {
              if (leftGirl < 2) {
                pictureSet = 1;
              } else {
                pictureSet = 0;
              }
            } else {
              pictureSet = 0;
            }
          }
          selectedIndex = 0;
          return;
        }
        // In playMode 2 the screen shows a target score between two lines of text; otherwise it
        // shows the current score.
        if (phase == 1) {
          drawBackdrop(screenGraphics, mainBackdrop);
          String third = "";
          String first;
          String second;
          if (playMode == 2) {
            first = GameCanvas.getString(21, menuStrings);
            second = new StringBuffer().append(GameCanvas.targetScore).append(GameCanvas.getString(25, menuStrings)).toString();
            third = GameCanvas.getString(22, menuStrings);
          } else {
            first = GameCanvas.getString(24, menuStrings);
            second = new StringBuffer().append(GameCanvas.currentScore).append(GameCanvas.getString(25, menuStrings)).toString();
          }
          // The three lines are spaced one and a half font heights apart around y = 120.
          drawWrapped(screenGraphics, first, 160, 120 - largeFont.getHeight() * 3 / 2, 17, 16763955, largeFont, 315);
          drawWrapped(screenGraphics, second, 160, 120, 17, 16763955, largeFont, 315);
          drawWrapped(screenGraphics, third, 160, 120 + largeFont.getHeight() * 3 / 2, 17, 16763955, largeFont, 315);
          if (previousScreen == 24) {
            drawSoftKeys(screenGraphics, 0, 1);
            return;
          }
          drawSoftKeys(screenGraphics, 0, -1);
          return;
        }
        if (phase == 2) {
          // Starting the game frees the map and story sprites and the ring sprites. In free play
          // it loads the chosen map, then initialises GameScreen.
          if (isKeyDown(328192)) {
            pendingScreen = 21;
            mapCardSprites = null;
            storyBackdrop = null;
            clearGirlSprites();
            if (playMode == 1) {
              loadMap(chosenMap);
            }
            GameScreen.init();
            changeRequested = true;
            return;
          }
          if (isKeyDown(131072) && previousScreen == 24) {
            pendingScreen = 24;
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      // Screen 21 is the card table. Its paint and soft keys depend on GameScreen.screenState, and
      // its keys lead to screen 30 or to pause screen 12.
      case 21:
        if (phase == 0) {
          // Reward dialogs appear only on arrival from screen 30 or 31 with a paidSlot set.
          // paidSlot is then cleared, so each dialog shows once.
          if ((previousScreen == 30 || previousScreen == 31) && paidSlot >= 0) {
            if (paidSlot == 4) {
              if (GameScreen.screenState == 2) {
                GameCanvas.setDialogState(12);
                dialogId = 74;
              }
            } else if (paidSlot == 2) {
              GameCanvas.setDialogState(10);
              dialogId = 73;
            } else if (paidSlot == 3) {
              GameCanvas.setDialogState(11);
              dialogId = 72;
            }
            paidSlot = -1;
          }
          selectedIndex = 0;
          fillArea(screenGraphics, 0, 0, 320, 240, textColor);
          // Track 2 plays only in playMode 2 on a bonus node; every other table plays track 1.
          if (playMode == 2 && containsValue(targetNode, bonusNodes)) {
            currentTrack = 2;
          } else {
            currentTrack = 1;
          }
          GameCanvas.playSound(currentTrack, true);
          GameScreen.leftGirlSheet = loadSpriteBytes(readResourceBytes("/girls", GameCanvas.leftGirl));
          return;
        }
        if (phase == 1) {
          GameScreen.paintBackdrop(offscreenGraphics);
          drawOffscreenAt(screenGraphics, 0, 0);
          drawBackdrop(screenGraphics, gameBackdrop);
          screenGraphics.setClip(0, 0, 320, 240);
          GameScreen.update();
          GameScreen.paintFrame(screenGraphics);
          if (dialogOpen) {
            drawBackdrop(screenGraphics, gameBackdrop);
            GameCanvas.drawDialog(GameCanvas.screenGraphics);
            drawTableSoftKeys(screenGraphics, 0, -1);
            return;
          }
          // State 0 shows only the left key. State 2 adds an extra symbol. States 3, 4, 5, 10 and
          // 14 show only the left key in table style. Other states show only the right key.
          if (GameScreen.screenState == 0) {
            drawSoftKeys(screenGraphics, 0, -1);
            return;
          }
          if (GameScreen.screenState == 2) {
            drawTableSoftKeys(screenGraphics, -1, 1);
            symbolSprites.drawSequence(screenGraphics, 2, 0, 218, 0, 0, 0, true);
            return;
          }
          if (GameScreen.screenState != 5 && GameScreen.screenState != 14 && GameScreen.screenState != 4 && GameScreen.screenState != 3 && GameScreen.screenState != 10) {
            drawTableSoftKeys(screenGraphics, -1, 1);
            return;
          }
          drawTableSoftKeys(screenGraphics, 0, -1);
          return;
        }
        if (phase == 2) {
          if (dialogOpen) {
            handleDialogInput();
            return;
          }
          if (GameScreen.screenState == 2 && isKeyDown(65536)) {
            pendingScreen = 30;
            selectedIndex = 0;
            changeRequested = true;
            return;
          }
          // The back key pauses the table except in states 0, 3, 4 and 5.
          if (GameScreen.screenState != 5 && GameScreen.screenState != 0 && GameScreen.screenState != 5 && GameScreen.screenState != 4 && GameScreen.screenState != 3 && isKeyDown(131072)) {
            pendingScreen = 12;
            selectedIndex = 0;
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      // Screen 23 holds the girl ring. A confirm counts only once a slide has finished. Girl 0 is
      // always available. Other girls need purchase byte 1 equal to 1 in story mode, or girlOpen
      // in free play; otherwise dialog 90 opens.
      case 23:
        if (phase == 0) {
          stopSound();
          selectedIndex = 0;
          pendingIndex = 0;
          return;
        }
        if (phase == 1) {
          drawBackdrop(screenGraphics, mainBackdrop);
          drawGirlRing();
          if (dialogOpen) {
            drawDialog(screenGraphics);
            drawSoftKeys(screenGraphics, 0, -1);
            return;
          }
          drawSoftKeys(screenGraphics, 0, 1);
          return;
        }
        if (phase == 2) {
          if (dialogOpen) {
            handleDialogInput();
            return;
          }
          moveMenuCursor(girlItems, 1);
          if (pendingIndex == selectedIndex && isKeyDown(328192)) {
            if (selectedIndex == 0) {
              chosenGirl = selectedIndex;
              pendingScreen = 24;
              changeRequested = true;
              return;
            }
            if (playMode == 0) {
              if (GameCanvas.readByte(purchaseData, 1) == 1) {
                chosenGirl = selectedIndex;
                pendingScreen = 24;
                changeRequested = true;
                return;
              }
              setDialogState(6);
              dialogId = 90;
              return;
            }
            if (playMode == 1) {
              if (girlOpen(selectedIndex)) {
                chosenGirl = selectedIndex;
                pendingScreen = 24;
                changeRequested = true;
                return;
              }
              setDialogState(6);
              dialogId = 90;
              return;
            }
            break;
          }
          if (isKeyDown(131072)) {
            pendingScreen = 4;
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      // Screen 24 is the free-play map list. Back returns to the girl ring, and confirm goes to
      // the match intro on screen 20.
      case 24:
        if (phase == 0) {
          scrollOffset = 0;
          selectedIndex = 0;
          stopSound();
          if (mapCardSprites == null) {
            mapCardSprites = loadSpriteBytes(readResourceBytes("/sprite", 2));
            return;
          }
          break;
        }
        if (phase == 1) {
          drawBackdrop(screenGraphics, mainBackdrop);
          drawMapCards();
          if (dialogOpen) {
            drawDialog(screenGraphics);
            drawSoftKeys(screenGraphics, 0, -1);
            return;
          }
          drawSoftKeys(screenGraphics, 0, 1);
          return;
        }
        if (phase == 2) {
          if (dialogOpen) {
            handleDialogInput();
            return;
          }
          handleMenuInput(mapItems, 3);
          if (isKeyDown(328192)) {
            // Maps after 0 need a positive byte at 686 plus the map index. Otherwise chosenMap is
            // still recorded and dialog 89 opens for it.
            if (selectedIndex != 0 && GameCanvas.readByte(GameCanvas.progressData, 686 + selectedIndex) <= 0) {
              chosenMap = selectedIndex;
              setDialogState(5);
              dialogId = 89;
              return;
            }
            chosenMap = selectedIndex;
            pendingScreen = 20;
            changeRequested = true;
            return;
          }
          if (isKeyDown(131072)) {
            pendingScreen = 23;
            changeRequested = true;
            return;
          }
          break;
        }
        if (phase == 3) {
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Draws up to five digits with frames 83 to 92 and a minus sign with frame 93; values above
   * 99999 show as 99999. step is the advance per glyph and dy a y offset. Unless fromLeft is
   * set, x is the right edge. Example: -42 right-aligned at 100 with step 8 starts at 100 - 8
   * - 16 = 76.
   */
  public static void drawNumber(Graphics g, int value, int x, int y, int step, int dy, boolean fromLeft, int param8, int param9) {
    if (value > 99999) {
      value = 99999;
    }

    // A negative number is drawn from its absolute value, and the minus sign takes one extra step
    // of room on the left.
    boolean positive = value >= 0;
    if (!positive) {
      value = -value;
      if (!fromLeft) {
        x -= step;
      }
    }

    // n is the digit count. Right alignment moves x left by n steps so the last digit ends at the
    // given edge.
    int n = String.valueOf(value).length();
    if (!fromLeft) {
      x -= n * step;
    }

    if (!positive) {
      tableSprites.drawFrame(g, 93, x, y + dy, 0, 0, 0);
      x += step;
    }

    // n is the digit count of value, so the two tests in each condition agree.
    if (value >= 10000 || n >= 5) {
      tableSprites.drawFrame(g, 83 + value / 10000, x, y + dy, 0, 0, 0);
      x += step;
    }

    if (value >= 1000 || n >= 4) {
      tableSprites.drawFrame(g, 83 + (value % 10000) / 1000, x, y + dy, 0, 0, 0);
      x += step;
    }

    if (value >= 100 || n >= 3) {
      tableSprites.drawFrame(g, 83 + (value % 1000) / 100, x, y + dy, 0, 0, 0);
      x += step;
    }

    if (value >= 10 || n >= 2) {
      tableSprites.drawFrame(g, 83 + (value % 100) / 10, x, y + dy, 0, 0, 0);
      x += step;
    }

    // The units digit is always drawn, so 0 shows as a single digit.
    tableSprites.drawFrame(g, 83 + value % 10, x, y + dy, 0, 0, 0);
  }

  /**
   * Only the sign of left and right matters: a key icon is drawn when its value is 0 or more. The
   * clip is reset first so an earlier clip cannot cut the icons.
   */
  public static void drawSoftKeys(Graphics g, int left, int right) {
    g.setClip(0, 0, 320, 240);
    if (left >= 0) {
      GameCanvas.symbolSprites.drawFrame(g, 6, 0, 225, 0, 0, 0);
    }

    if (right >= 0) {
      GameCanvas.symbolSprites.drawFrame(g, 7, 304, 225, 0, 0, 0);
    }
  }

  /**
   * The table bar, frame 110, is always drawn under the key frames. Nothing is drawn before the
   * table sprites are loaded.
   */
  private static void drawTableSoftKeys(Graphics g, int left, int right) {
    if (tableSprites == null) {
      return;
    } else {
      g.setClip(0, 0, 320, 240);
      GameCanvas.tableSprites.drawFrame(g, 110, 0, 218, 0, 0, 0);
      if (left >= 0) {
        GameCanvas.tableSprites.drawFrame(g, 111, 0, 218, 0, 0, 0);
      }

      if (right >= 0) {
        GameCanvas.tableSprites.drawFrame(g, 112, 298, 218, 0, 0, 0);
      }

    }
  }

  /**
   * Reads the eight level resources into their rows. The outer array is created only once, so
   * later calls parse again into the same rows.
   */
  private static void loadLevelData() {
    if (levelNodes == null) {
      levelNodes = new Command[8][];
    }

    for (int i = 0; i < 8; i += 1) {
      parseLevelNodes(readResourceBytes("/levels", i), i);
    }

  }

  /**
   * A record is a length byte followed by that many 16-bit little-endian values, and the first
   * value is the opcode. Only opcodes 54 and 30 and those from 100 to 126 become nodes. The first
   * pass counts them to size the row, and the second builds a Command for each. Example: bytes 2,
   * 54, 0, 5, 0 form one record with values 54 and 5, which is kept.
   */
  private static void parseLevelNodes(byte[] data, int mapIndex) {
    int pos = 0;
    int count = 0;

    // first pass: count the records that become nodes
    while (pos < data.length) {
      byte length = data[pos++];
      short[] values = new short[length];
      for (int k = 0; k < length; k += 1) {
        // The low byte is read first and masked, and the high byte keeps its sign, so a high byte
        // of 255 or above 127 makes the value negative.
        values[k] = (short) ((data[pos++] & 255) + (data[pos++] << 8));
      }

      // A record with length 0 has no values[0], so reading it throws an
      // ArrayIndexOutOfBoundsException.
      if (values[0] != 54 && values[0] != 30 && (values[0] < 100 || values[0] > 126)) {
        continue;
      }
      count += 1;
    }

    // An existing row is reused as it is, so a second parse writes into it in place.
    if (levelNodes[mapIndex] == null) {
      levelNodes[mapIndex] = new Command[count];
    }

    pos = 0;
    int index = 0;

    while (pos < data.length) {
      byte length = data[pos++];
      short[] values = new short[length];
      for (int k = 0; k < length; k += 1) {
        values[k] = (short) ((data[pos++] & 255) + (data[pos++] << 8));
      }
      if (values[0] != 54 && values[0] != 30 && (values[0] < 100 || values[0] > 126)) {
        continue;
      }

      levelNodes[mapIndex][index] = new Command(values, mapIndex, index);
      index += 1;
    }

  }

  /**
   * Only opcode 54 nodes match. Maps are searched in order and the first match wins; the result is
   * null when no node has that id.
   */
  private static Command findNodeById(int id) {
    Command node = null;

    for (int i = 0; i < levelNodes.length; i += 1) {
      for (int j = 0; j < levelNodes[i].length; j += 1) {
        if (levelNodes[i][j].opcode == 54 && id == levelNodes[i][j].target) {
          node = levelNodes[i][j];
          break;
        }
      }

      if (node != null) {
        return node;
      }
    }

    return node;
  }

  private static boolean hasOpenNode(int mapIndex) {
    // The result is true when an unfinished neighbour node of the current level lies on map
    // mapIndex, or when the current path node lies on it and is not yet recorded in the level's
    // slot. Both lookups expect findNodeById to find a node for every id they pass.
    for (int i = 0; i < neighborTable[currentLevel].length; i += 1) {
      Command command = findNodeById(neighborTable[currentLevel][i]);
      if (!command.finished && command.mapIndex == mapIndex) {
        return true;
      }
    }

    Command command = findNodeById(levelPaths[currentLevel][pathIndex]);
    if (!nodeFinished(currentLevel, levelPaths[currentLevel][pathIndex]) && command.mapIndex == mapIndex) {
      return true;
    }
    return false;
  }

  /**
   * Keeps pathIndex when the current path node's targetGirl equals currentLevel. Otherwise it
   * moves to the first later path node where they are equal, and leaves pathIndex as it was when
   * there is none.
   */
  static void selectNextAvailable() {
    Command command = findNodeById(levelPaths[currentLevel][pathIndex]);
    if (command.targetGirl == currentLevel) {
      return;
    }
    for (int pathIdx = pathIndex + 1; pathIdx < levelPaths[currentLevel].length; pathIdx += 1) {
      command = findNodeById(levelPaths[currentLevel][pathIdx]);
      if (command.targetGirl == currentLevel) {
        pathIndex = pathIdx;
        return;
      }
    }

    return;
  }

  /**
   * Finds the node for targetNode, makes it active in mode 1 and loads its map. Nothing changes
   * if no node matches.
   */
  private static void enterTargetNode() {
    for (int i = 0; i < levelNodes.length; i += 1) {
      for (int j = 0; j < levelNodes[i].length; j += 1) {
        if (levelNodes[i][j].opcode == 54 && levelNodes[i][j].target == targetNode) {
          activeNode = levelNodes[i][j];
          nodeStep = 1;
          currentMapIndex = i;
          loadMap(currentMapIndex);
          return;
        }
      }
    }

  }

  /**
   * Takes targetNode from the current path position, saves the slot, and sets nodeStep to 0.
   */
  private static void prepareTargetNode() {
    targetNode = levelPaths[currentLevel][pathIndex];
    saveSlot(currentLevel);
    nodeStep = 0;
  }

  /**
   * Runs one step of the active node, if any, and always returns true.
   */
  private static boolean updateActiveNode() {
    if (activeNode != null) {
      activeNode.execute(nodeStep);
    }

    return true;
  }

  /**
   * Drops the map and ring sprites, the girls, the parsed level and the active node. With
   * levelNodes null, the next load parses the level resources again.
   */
  static void clearMapState() {
    mapCardSprites = null;
    resultSprite = null;
    popupSprite = null;
    auxSprite = null;
    panelSprite = null;
    flagSprite = null;
    coinSprite = null;
    starSprite = null;
    backgroundSprite = null;
    firstGirl = null;
    secondGirl = null;
    thirdGirl = null;
    levelNodes = null;
    activeNode = null;
  }

  /**
   * The states are 0, a menu over the map; 1, playing nodes on a map; 3, level ring; 4, map list;
   * 5, loading meter after a map change; 6, level panel; 7, opening text; 8, closing text; 9 and
   * 10, messages before leaving. Some states save themselves at offset 2 of the slot so a later
   * session resumes there.
   */
  private static void updateMapState() throws Exception {
    switch (mapState) {
      case 0:
        handleMenuInput(pauseMenuItems, 2);
        return;

      case 1:
        // Fast forward is cleared on every update of state 1.
        Command.fastForward = false;

        // A pending jump is tried first. Unlike findNodeById, this search matches a target in any
        // record, whatever its opcode.
        if (!newGame && moveRequested) {
          if (pendingNode > 0) {
            previousMapIndex = currentMapIndex;
            targetNode = -1;
            currentMapIndex = -1;
            for (int i = 0; i < levelNodes.length; i += 1) {
              for (int j = 0; j < levelNodes[i].length; j += 1) {
                if (pendingNode > 0 && levelNodes[i][j].target == pendingNode) {
                  targetNode = pendingNode;
                  pendingNode = -1;
                  currentMapIndex = i;
                  activeNode = levelNodes[i][j];
                  firstGirlId = -1;
                  secondGirlId = -1;
                  nodeStep = 1;
                  moveRequested = false;

                  if (visitCount < 100) {
                    visitCount += 1;
                  }

                  saveSlot(currentLevel);
                  // Entering a node on another map raises mapChanged, which leads to the loading
                  // meter of state 5 below.
                  if (currentMapIndex != previousMapIndex) {
                    mapChanged = true;
                  }

                  return;
                }
              }
            }
          }

          // Without a jump, a map picked on the list is searched for a node to run. With no map
          // picked, the player is sent back to the map list.
          if (!showingMapText) {
            if (requestedMap != -1) {
              currentMapIndex = requestedMap;
              requestedMap = -1;
              boolean found = false;
              // look for the next node of the story path on this map
              for (int j = 0; j < levelNodes[currentMapIndex].length; j += 1) {
                if (levelNodes[currentMapIndex][j].opcode != 54
                        || nodeFinished(currentLevel, levelNodes[currentMapIndex][j].target)
                        || levelNodes[currentMapIndex][j].target != levelPaths[currentLevel][pathIndex]) {
                  continue;
                }
                targetNode = levelNodes[currentMapIndex][j].target;
                activeNode = levelNodes[currentMapIndex][j];
                firstGirlId = -1;
                secondGirlId = -1;
                nodeStep = 1;
                moveRequested = false;
                found = true;
                if (visitCount < 100) {
                  visitCount += 1;
                }
                saveSlot(currentLevel);
                break;
              }
              // otherwise look for an unfinished neighbour node on this map
              if (!found) {
                Command node = null;
                for (int i = 0; i < neighborTable[currentLevel].length; i += 1) {
                  node = findNodeById(neighborTable[currentLevel][i]);

                  if (node.opcode == 54
                          && !nodeFinished(currentLevel, node.target)
                          && currentMapIndex == node.mapIndex
                          && node.targetGirl != currentLevel) {
                    targetNode = neighborTable[currentLevel][i];
                    activeNode = node;
                    firstGirlId = -1;
                    secondGirlId = -1;
                    nodeStep = 1;
                    moveRequested = false;
                    found = true;
                    if (visitCount < 100) {
                      visitCount += 1;
                    }
                    saveSlot(currentLevel);
                    break;
                  }
                }
              }
              // nothing to do here: show the map's text
              if (!found) {
                activeNode = null;
                showingMapText = true;
                // The text shown for a map with nothing left to do is string 100 plus the map id.
                pageText = getString(100 + mapId, menuStrings);
                pageCount = countTextPages(smallFont, 300);
                pageIndex = 0;
                mapChanged = true;
              }
            } else {
              backToPlaces = true;
            }
          }
        }

        // mapChanged wins over backToPlaces. Both stop sound and set mapTrack to -1, so the
        // end of state 5 does not replay it.
        if (mapChanged) {
          mapChanged = false;
          mapState = 5;
          stopSound();
          mapTrack = -1;
          tipId = 149 + GameCanvas.randomRange(0, 3);

        } else if (backToPlaces) {
          backToPlaces = false;
          GameCanvas.mapState = 4;
          stopSound();
          mapTrack = -1;
          // mapState is 4 at this point, so offset 2 of the slot records that the player was on
          // the map list.
          savedState = mapState;
          writeShort(progressData, slotOffset(currentLevel) + 2, (short) savedState);
          scrollOffset = 0;
          selectedIndex = 0;
          // The short at offset 2 of the save buffer tells whether text 323 has been read through.
          // paintMapState sets it to 1 on the last page.
          placeHelpRead = GameCanvas.readShort(progressData, 2) > 0;

          if (!placeHelpRead) {
            pageText = GameCanvas.getString(323, GameCanvas.menuStrings);
            pageCount = countTextPages(GameCanvas.smallFont, 300);
            pageIndex = 0;
          }
          // There is one entry per map, seven in all; drawMapCards marks the flagged maps in
          // story mode.
          for (int i = 0; i < 7; i += 1) {
            // Each map gets its flag from hasOpenNode, which reads neighborTable and levelPaths
            // for currentLevel.
            openNodeMaps[i] = hasOpenNode(i);
          }

          if (mapCardSprites == null) {
            mapCardSprites = loadSpriteBytes(readResourceBytes("/sprite", 2));
          }
        } else if (showingMapText && lastPage) {
          if (GameCanvas.isKeyDown(262656)) {
            showingMapText = false;
            backToPlaces = true;
          }
        } else {
          // Only when no switch or text is pending does the active node run.
          updateActiveNode();
        }

        // These two keys are checked on every update of state 1, after the branches above.
        if (GameCanvas.isKeyDown(65536)) {
          pendingScreen = 30;
          selectedIndex = 0;
          changeRequested = true;
          return;
        }
        if (GameCanvas.isKeyDown(131072)) {
          pendingScreen = 12;
          selectedIndex = 0;
          changeRequested = true;
          return;
        }
        return;

      case 3:
        // The ring cursor moves before any dialog check, so the keys still start a slide while a
        // dialog is open.
        moveMenuCursor(girlItems, 1);
        if (dialogOpen) {
          handleDialogInput();
          return;
        }
        // A choice is accepted only after the slide has finished, when pendingIndex equals
        // selectedIndex.
        if (pendingIndex == selectedIndex && isKeyDown(328192)) {
              // Level 0 is always open. Other levels need save byte 1 equal to 1, or levelOpened.
              if (selectedIndex == 0 || GameCanvas.readByte(purchaseData, 1) == 1) {
                currentLevel = selectedIndex;
                showingMapText = false;
                mapState = 6;
                GameCanvas.loadSlot(selectedIndex);
              } else if (levelOpened(selectedIndex)) {
                currentLevel = selectedIndex;
                showingMapText = false;
                mapState = 6;
                GameCanvas.loadSlot(selectedIndex);

              } else {
                // Purchase slot 1 uses prompt string 50.
                purchaseSlot = 1;
                showPurchasePrompt(getString(49 + purchaseSlot, menuStrings), purchaseSlot);
              }
          return;
        }
        if (isKeyDown(131072)) {
              
          clearMapState();
          pendingScreen = 4;
          stopSound();
          changeRequested = true;
        }
        return;

      // State 4 is the map list and does nothing until the help text has been read. Confirm saves
      // state 1, loads the chosen map and leaves the pick for state 1 to search. Back opens dialog
      // state 1.
      case 4:
        if (!placeHelpRead) {
          return;
        }
        if (dialogOpen) {
          handleDialogInput();
          return;
        }

        handleMenuInput(mapItems, 3);
        if (isKeyDown(328192)) {
          requestedMap = selectedIndex;
          mapState = 1;
          savedState = mapState;
          writeShort(progressData, slotOffset(currentLevel) + 2, (short) savedState);
          currentMapIndex = requestedMap;
          loadMap(requestedMap);

        } else if (isKeyDown(131072)) {
          setDialogState(1);
        }
        return;

      case 5:
        loadStep += 2;

        // loadStep grows by 2 per update, so the meter fills in 50 updates. paintMapState also checks
        // for 100, and whichever runs first resets it.
        if (loadStep >= 100) {
          loadStep = 0;
          mapState = 1;
          savedState = mapState;
          writeShort(progressData, slotOffset(currentLevel) + 2, (short) savedState);
          if (mapTrack > 0) {
            GameCanvas.playSound(mapTrack, true);
          }
        }

        if (currentMapIndex != previousMapIndex) {
          loadMap(currentMapIndex);
        }
        return;

      // State 6 is the level panel. With its dialog open, option 0 plus confirm restarts the level
      // from node 58: it clears byte 4 plus the level, saves, and goes to the opening text of
      // state 7. Without a dialog, confirm resumes a started level or starts a new one, and back
      // returns to screen 4.
      case 6:
        if (dialogOpen) {
          handleDialogInput();

          if (dialogCursor == 0 && isKeyDown(328192)) {
            progressPercent = 0;
            dialogOpen = false;
            writeByte(progressData, 4 + currentLevel, 0);
            loadMap(0);
            setText(getString(322, menuStrings), 160, 127, 240, 120, 17, 2, false);
            newGame = true;
            pathIndex = 0;
            targetNode = 58;
            visitCount = 1;
            saveSlot(currentLevel);
            clearDialogue();
            enterTargetNode();
            mapState = 7;
            return;
          }
          return;
        }
        if (isKeyDown(328192)) {
          progressPercent = 0;

          // A finished level opens dialog state -1 instead of starting.
          if (levelFinished(currentLevel)) {
            setDialogState(-1);
            return;
          }
          clearGirlSprites();
          // Slot layout: offset 0 holds visitCount, offset 2 the resume state, offset 4 the target
          // node id. The byte at 6 plus a node's target id is 1 once that node is finished.
          visitCount = readShort(progressData, slotOffset(currentLevel) + 0);
          savedState = readShort(progressData, slotOffset(currentLevel) + 2);
          if (savedState == 0) {
            savedState = 1;
          }
          // The progress buffer is written out before the level is entered.
          GameCanvas.writeProgress(true);

          if (visitCount > 0) {
            // A level saved on the map list resumes there with the help already marked read. Any
            // other saved state resumes in state 1.
            if (savedState == 4) {
              if (mapCardSprites == null) {
                mapCardSprites = loadSpriteBytes(readResourceBytes("/sprite", 2));
              }

              placeHelpRead = true;
              mapState = savedState;
            } else {
              mapState = 1;
            }

            // Offset 4 of the slot holds the target node. Anything other than the start node 58 is
            // replaced by the node at the current path position.
            targetNode = readShort(progressData, slotOffset(currentLevel) + 4);
            if (targetNode != 58) {
              prepareTargetNode();
            }

            // restore the finished flags from the save
            for (int i = 0; i < levelNodes.length; i += 1) {
              for (int j = 0; j < levelNodes[i].length; j += 1) {
                if (nodeFinished(currentLevel, levelNodes[i][j].target)) {
                  levelNodes[i][j].finished = true;
                }
              }
            }

            loadMap(savedMap);

          } else
            {
            // A level never started opens with the text of string 322 and enters node 58 on map 0.
            mapState = 7;
            loadMap(0);
            setText(getString(322, menuStrings), 160, 127, 240, 120, 17, 2, false);
            newGame = true;
            pathIndex = 0;
            targetNode = 58;
            
              if ( visitCount < 100 ) {
                visitCount += 1;
              }
            saveSlot(currentLevel);
          }

          // Both branches clear the dialogue and then enter targetNode, which loads that node's
          // map.
          clearDialogue();
          enterTargetNode();
          return;
        }
        if (isKeyDown(131072)) {
          progressPercent = 0;
          clearMapState();
          pendingScreen = 4;
          stopSound();
          changeRequested = true;
        }
        return;

      // State 7 types out the opening text. Once it is done, confirm goes to state 1 and saves
      // that state.
      case 7:
        advanceText();
        if (textDone && GameCanvas.isKeyDown(262656)) {
          mapState = 1;
          savedState = mapState;
          writeShort(progressData, slotOffset(currentLevel) + 2, (short) savedState);
        }
        return;

      case 8:
        advanceText();
        if (GameCanvas.isKeyDown(262656)) {
          if (levelFinished(currentLevel)) {
            // Level 0, or a level whose girl is open (girlOpen), goes straight back to screen 4 and
            // writes -1 into the save as the current level.
            if ( (currentLevel <= 0) || (girlOpen(currentLevel)) ) {
              // Byte 4 plus the level is set to 1 before leaving, as in the other branches.
              writeByte(progressData, 4 + currentLevel, 1);
              GameCanvas.pendingScreen = 4;
              clearMapState();
              currentLevel = -1;
              writeShort(progressData, 0, (short) currentLevel);
              stopSound();
              GameCanvas.changeRequested = true;

            } else {
              mapState =9;
              // Byte 680 plus the level records that the message of state 9 was reached, and the
              // save is written at once.
              writeByte(progressData, 680 + currentLevel, 1);
              GameCanvas.writeProgress(true); 
            }
          } else {
            // A next level among the six that is not levelOpened has its byte 10 + level set and is
            // announced in state 10. Byte 4 + level is set in every case.
            if ( (currentLevel + 1 < 6) && (!levelOpened(currentLevel + 1)) ) {
              mapState =10;
              writeByte(progressData, 10 + currentLevel + 1, 1);
            }
            writeByte(progressData, 4 + currentLevel, 1);
          }
        }
        return;

      // State 9 leaves to screen 4 on confirm, clearing the map state and saving -1 as the current
      // level.
      case 9:
        if (GameCanvas.isKeyDown(262656)) {
              GameCanvas.pendingScreen = 4;
              clearMapState();
              currentLevel = -1;
              writeShort(progressData, 0, (short) currentLevel);
              stopSound();
              GameCanvas.changeRequested = true;
          }
        return;

      // State 10 ends in the same two ways as a finished level in state 8.
      case 10:
        if (GameCanvas.isKeyDown(262656)) {
              if ( (currentLevel <= 0) || (girlOpen(currentLevel)) ) {
                GameCanvas.pendingScreen = 4;
                clearMapState();
                currentLevel = -1;
                writeShort(progressData, 0, (short) currentLevel);
                stopSound();
                GameCanvas.changeRequested = true;

            } else {
                mapState =9;
                writeByte(progressData, 680 + currentLevel, 1);
                GameCanvas.writeProgress(true); 
            }
          }
        return;

      default:
        return;
    }
  }

  /**
   * Linear search; it returns false for an empty array.
   */
  private static boolean containsValue(int value, int[] values) {
    for (int i = 0; i < values.length; i += 1) {
      if (values[i] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Draws the picture for each map state. Cases 5 and 4 also change state or save data, because
   * the meter check and the help pages run during painting.
   */
  private static void paintMapState(Graphics g) {
    switch (mapState) {
      case 0:
        paintMap(offscreenGraphics);
        drawOffscreenAt(g, 0, 0);
        return;

      case 1:
        paintMap(offscreenGraphics);

        // Dark nodes redraw the whole offscreen picture through drawOffscreen before it is copied
        // to the screen.
        if (containsValue(targetNode, darkMapNodes)) {
          GameCanvas.drawOffscreen(0, 0, 320, 240, 119, true);
        }

        paintBackground(g);
        drawSoftKeys(g, -1, 1);
        symbolSprites.drawSequence(g, 2, 0, 218, 0, 0, 0, true);
        return;

      case 3:
        GameCanvas.storyBackdrop.drawFrame(g, 0, 0, 0, 0, 0, 0);
        drawGirlRing();
        if (dialogOpen) {
          drawDialog(g);
          drawSoftKeys(g, 0, -1);
          return;
        }
        drawSoftKeys(g, 0, 1);
        return;

      case 4:
        GameCanvas.storyBackdrop.drawFrame(g, 0, 0, 0, 0, 0, 0);
        if (!placeHelpRead) {
          GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 173, 320, 67, 16777215);
          GameCanvas.drawStrip(GameCanvas.screenGraphics, 173);
          drawPaged(GameCanvas.screenGraphics, 10, 185, 20, backColor, GameCanvas.smallFont, 300);
          // lastPage is worked out before the key is read. Confirm on the last page marks the help
          // read, writes 1 at offset 2 of progressData and clears input.
          lastPage = pageIndex == pageCount - 1;

          if (!lastPage && GameCanvas.isKeyDown(262656)) {
            nextPage();
          }

          if (lastPage && GameCanvas.isKeyDown(262656)) {
            placeHelpRead = true;
            GameCanvas.writeShort(progressData, 2, (short) 1);
            GameCanvas.clearInputState();
          }
          return;
        }

            drawMapCards();
            if (dialogOpen) {
              fillAreaWithClip(g, 80, 60, 160, 120, -855690445);
              drawDialog(g);
              drawSoftKeys(g, 0, -1);
              return;
            }
            drawSoftKeys(g, 0, 1);
            return;

      case 5:
        drawMeter(g, loadStep);
        // The meter check matches the one in updateMapState, but here track 1 is always played.
        if (loadStep >= 100) {
          loadStep = 0;
          mapState = 1;
          savedState = mapState;
          writeShort(progressData, slotOffset(currentLevel) + 2, (short) savedState);
          GameCanvas.playSound(1, true);
          return;
        }
        return;

      case 6:
        GameCanvas.storyBackdrop.drawFrame(g, 0, 0, 0, 0, 0, 0);

        drawFrame(g, 2, 4, 316, 165);

        GameCanvas.symbolSprites.drawFrame(g, 10, 16, 14, 0, 0, 0);

        if (selectedIndex == pendingIndex && selectedIndex >= 0 && selectedIndex < 6 && girlPicture != null) {
          girlPicture.drawSequence(g, 0, 240, 240, 0, 0, 0, true);
        }

        GameCanvas.drawWrapped(g, getString(121, menuStrings), 29, 22, 0, textColor, smallFont, 300);
        if (visitCount > 0) {
          // The bar is clipped to progressPercent * 75 / 100 pixels over five icons 15 pixels
          // wide. Example: 50 percent shows 37 pixels, about two and a half icons.
          progressPercent = (pathIndex + 1) * 100 / levelPaths[selectedIndex].length;
        }

        g.setClip(29, 42, progressPercent * 75 / 100, 12);
        for (int i = 0; i < 5; i += 1) {
          GameCanvas.symbolSprites.drawFrame(g, 35, i * 15 + 29, 42, 0, 0, 0);
        }

        g.setClip(0, 0, 320, 240);
        // Each level has six strings, from 155 + 6 * level to 160 + 6 * level. Level 2, for
        // example, uses 167 to 172.
        GameCanvas.drawWrapped(g, getString(155 + selectedIndex * 6, menuStrings), 29, 62, 0, textColor, smallFont, 300);
        GameCanvas.drawWrapped(g, getString(156 + selectedIndex * 6, menuStrings), 29, 82, 0, textColor, smallFont, 300);
        GameCanvas.drawWrapped(g, getString(157 + selectedIndex * 6, menuStrings), 29, 102, 0, textColor, smallFont, 300);
        GameCanvas.drawWrapped(g, getString(154, menuStrings), 29, 122, 0, textColor, smallFont, 300);
        GameCanvas.drawWrapped(g, getString(158 + selectedIndex * 6, menuStrings), 85, 122, 24, textColor, smallFont, 300);
        GameCanvas.drawWrapped(g, getString(159 + selectedIndex * 6, menuStrings), 105, 122, 24, textColor, smallFont, 300);
        GameCanvas.drawWrapped(g, getString(160 + selectedIndex * 6, menuStrings), 125, 122, 24, textColor, smallFont, 300);
        drawStrip(g, 173);
        GameCanvas.drawWrapped(g, getString(122 + selectedIndex, menuStrings), 10, 185, 0, backColor, smallFont, 300);
        if (dialogOpen) {
          fillAreaWithClip(g, 80, 60, 160, 120, -855638017);
          drawButton(g, 80, 60, 160, 120);

          // Two dialog options: frames 26 and 27 when selected, 28 and 29 otherwise. Each row is
          // 30 pixels below the last.
          for (int i = 0; i < 2; i += 1) {
            if (i == dialogCursor) {
              drawButtonHighlight(g, 80, 110 + i * 30, 160, 42);
              menuSprites.drawFrame(g, 26 + i, 160, 120 + i * 30, 0, 0, 0);
            } else {
              menuSprites.drawFrame(g, 28 + i, 160, 120 + i * 30, 0, 0, 0);
            }
          }

          GameCanvas.drawWrapped(g, getString(139, menuStrings), 160, 95, 3, backColor, smallFont, 150);
          drawSoftKeys(g, 0, -1);
          return;
        }
        drawSoftKeys(g, 0, 1);
        return;

      case 7:
        GameCanvas.fillArea(g, 0, 0, 320, 240, 0);
        drawText(textColor);

        if (textDone && GameCanvas.screenTimer % 10 < 5) {
          drawString(g, getString(28, menuStrings), 160, 215, 17, textColor, smallFont);
        }
        return;

      case 8:
        GameCanvas.fillArea(g, 0, 0, 320, 240, 0);
        drawText(textColor);
        if (textDone && GameCanvas.screenTimer % 10 < 5) {
          drawString(g, getString(28, menuStrings), 160, 215, 17, textColor, smallFont);
        }
        return;
      case 9:
        GameCanvas.fillArea(g, 0, 0, 320, 240, 0);
        // The message is string 135, then the level's name (110 plus the level), then string 136.
        GameCanvas.drawWrapped(g, new StringBuffer()
        .append(getString(135, menuStrings))
        .append(getString(110 + currentLevel, menuStrings)).append(getString(136, menuStrings)).toString(), 160, 120, 3, textColor, smallFont, 200);
        return;

      case 10:
        GameCanvas.fillArea(g, 0, 0, 320, 240, 0);
        // Same layout as state 9, using strings 137 and 138 around the next level's name.
        GameCanvas.drawWrapped(g, new StringBuffer()
        .append(getString(137, menuStrings))
        .append(getString(110 + currentLevel + 1, menuStrings)).append(getString(138, menuStrings)).toString(), 160, 120, 3, textColor, smallFont, 200);
        return;

      default:
        return;
    }
  }

  /**
   * resultSprite doubles as the loaded marker. Sheet 7 is attached to it.
   */
  private static void loadMapSprites() {
    if (resultSprite != null) {
      return;
    }

    resultSprite = loadSpriteBytes(readResourceBytes("/sprite", 6));
    auxSprite = loadSpriteBytes(readResourceBytes("/sprite", 16));
    resultSprite.attach(0, 0, -1, loadSpriteBytes(readResourceBytes("/sprite", 7)));
    popupSprite = loadSpriteBytes(readResourceBytes("/sprite", 15));
  }

  /**
   * Sheet 11 is loaded four times. Three of the copies get a different sheet attached (13, 12 and
   * 14).
   */
  static void loadRingSprites() {
    if (panelSprite != null) {
      return;
    }

    panelSprite = loadSpriteBytes(readResourceBytes("/sprite", 11));
    flagSprite = loadSpriteBytes(readResourceBytes("/sprite", 11));
    flagSprite.attach(0, 0, -1, loadSpriteBytes(readResourceBytes("/sprite", 13)));
    coinSprite = loadSpriteBytes(readResourceBytes("/sprite", 11));
    coinSprite.attach(0, 0, -1, loadSpriteBytes(readResourceBytes("/sprite", 12)));
    starSprite = loadSpriteBytes(readResourceBytes("/sprite", 11));
    starSprite.attach(0, 0, -1, loadSpriteBytes(readResourceBytes("/sprite", 14)));
  }

  /**
   * Dropping panelSprite makes loadRingSprites load all four ring sprites again next time.
   */
  private static void clearGirlSprites() {
    girlPicture = null;
    panelSprite = null;
    flagSprite = null;
    coinSprite = null;
    starSprite = null;
  }

  private static void drawLabel(String text, int x, int y) {
    // The width allows one character width per character plus 10 pixels. Example: six characters
    // at width 8 give 58. A one-pixel border is left around the inner fill.
    int width = charWidth(smallFont) * text.length() + 10;
    GameCanvas.fillArea(screenGraphics, x, y, width, 20, 5609898);
    GameCanvas.fillArea(screenGraphics, x + 1, y + 1, width - 2, 18, 13075175);
    GameCanvas.drawString(screenGraphics, text, x + 5, y + 10, 6, 0, smallFont);
  }

  private static void drawGirlRing() {
    drawFrame(screenGraphics, 2, 4, 316, 222);

    if (selectedIndex == pendingIndex && selectedIndex >= 0 && selectedIndex < 6 && girlPicture != null) {
      girlPicture.drawSequence(screenGraphics, 0, 160, 240, 0, 0, 0, true);
      drawLabel(getString(110 + selectedIndex, menuStrings), 10, 10);
      if (playMode == 0) {
        // The story progress bar uses the same 75-pixel clip as the level panel.
        if (visitCount > 0) {
          progressPercent = (pathIndex + 1) * 100 / levelPaths[selectedIndex].length;
        } else {
          progressPercent = 0;
        }

        screenGraphics.setClip(10, 35, progressPercent * 75 / 100, 12);
        for (int i = 0; i < 5; i += 1) {
          GameCanvas.symbolSprites.drawFrame(screenGraphics, 35, i * 15 + 10, 35, 0, 0, 0);
        }

        screenGraphics.setClip(0, 0, 320, 240);
      }
    }

    // slide the ring of location icons towards the pending selection
    if (pendingIndex != selectedIndex) {
      // slideFrame counts the frames of a slide. The new portrait is loaded on frame 1, and the
      // selection is committed once the count passes slideSteps. Input that waits for pendingIndex
      // == selectedIndex is held off until then.
      slideFrame += 1;
      if (slideFrame == 1) {
        girlPicture = loadSpriteBytes(readResourceBytes("/girls", pendingIndex));
      } else if (slideFrame > slideSteps) {
        slideFrame = 0;
        selectedIndex = pendingIndex;
        GameCanvas.loadSlot(pendingIndex);
        slideDirection = 0;
      }
    }

    if (pendingIndex == -1) {
      slideDirection = 0;
    }

    // The six locations form a ring and five are on screen, with the selection in the middle slot.
    // Example: selectedIndex 0 gives first 4, so i runs 4 to 8 and shows locations 4, 5, 0, 1, 2.
    int first = (selectedIndex - 2 + 6) % 6;

    int dx;
    int dy;
    if (pendingIndex != selectedIndex) {
      for (int i = first; i < first + 5; i += 1) {
        // Each icon moves from its slot towards slot + slideDirection by slideFrame / slideSteps
        // of the distance. The icon at the leading end has no slot to go to, so it stays put and
        // is hidden. Example: with slideDirection 1 on frame 3 of 6, slot 1 at (100, 150) moves by
        // (30, 15) towards slot 2.
        if (slideDirection == 1 && i - first == 4 || slideDirection == -1 && i - first == 0) {
          dx = 0;
          dy = 0;
        } else {
          dx = (ringPositions[(i - first + slideDirection) * 2] - ringPositions[(i - first) * 2]) * slideFrame / slideSteps;
          dy = (ringPositions[(i - first + slideDirection) * 2 + 1] - ringPositions[(i - first) * 2 + 1]) * slideFrame / slideSteps;
        }
        // The centre icon is drawn as a panel, frame 1 of the flag sprite, then the panel again on
        // top.
        if (i - first == 2) {
          panelSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2] + dx, ringPositions[(i - first) * 2 + 1] + dy, 0, 0, 0);
          flagSprite.drawFrame(screenGraphics, 1, ringPositions[(i - first) * 2] + dx, ringPositions[(i - first) * 2 + 1] + dy, 0, 0, 0);
          panelSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2] + dx, ringPositions[(i - first) * 2 + 1] + dy, 0, 0, 0);
        } else if (i - first != 1 && i - first != 3) {
          if ((slideDirection != 1 || i - first != 4) && (slideDirection != -1 || i - first != 0)) {
            flagSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2] + dx, ringPositions[(i - first) * 2 + 1] + dy, 0, 0, 0);
          }
        } else {
          starSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2] + dx, ringPositions[(i - first) * 2 + 1] + dy, 0, 0, 0);
        }
      }

      // A second pass draws the coin layer 50 pixels lower for every moving icon except the centre
      // and the hidden end.
      for (int i = first; i < first + 5; i += 1) {
        if (slideDirection == 1 && i - first == 4 || slideDirection == -1 && i - first == 0) {
          dx = 0;
          dy = 0;
        } else {
          dx = (ringPositions[(i - first + slideDirection) * 2] - ringPositions[(i - first) * 2]) * slideFrame / slideSteps;
          dy = (ringPositions[(i - first + slideDirection) * 2 + 1] - ringPositions[(i - first) * 2 + 1]) * slideFrame / slideSteps;
        }
        if (i - first != 2 && (slideDirection != 1 || i - first != 4) && (slideDirection != -1 || i - first != 0)) {
          coinSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2] + dx, 50 + ringPositions[(i - first) * 2 + 1] + dy, 2, 0, 0);
        }
      }
    } else {
      // A lock is drawn on levels after 0: in free play when the girl is not open, in story mode when
      // save byte 1 is 0 and the level is not opened.
      if (selectedIndex > 0 && (playMode == 1 && !girlOpen(selectedIndex) || playMode == 0 && GameCanvas.readByte(purchaseData, 1) == 0 && !levelOpened(selectedIndex))) {
        cursorSprite.drawSequence(screenGraphics, 1, 35, 42, 0, 0, 0, true);
      }

      for (int i = first; i < first + 5; i += 1) {
        if (i - first == 2) {
          panelSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2], ringPositions[(i - first) * 2 + 1], 0, 0, 0);
          flagSprite.drawFrame(screenGraphics, 1, ringPositions[(i - first) * 2], ringPositions[(i - first) * 2 + 1], 0, 0, 0);
          panelSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2], ringPositions[(i - first) * 2 + 1], 0, 0, 0);
          // Only while the ring is idle, the six points around the centre get frame 2 of the flag
          // sprite.
          for (int k = 0; k < 6; k += 1) {
            flagSprite.drawFrame(screenGraphics, 2, girlPositions[k * 2], girlPositions[k * 2 + 1], 0, 0, 0);
          }
        } else if (i - first == 1) {
          starSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2], ringPositions[(i - first) * 2 + 1], 0, 0, 0);
        } else if (i - first == 3) {
          starSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2], ringPositions[(i - first) * 2 + 1], 0, 0, 0);
        } else {
          flagSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2], ringPositions[(i - first) * 2 + 1], 0, 0, 0);
        }
      }

      for (int i = first; i < first + 5; i += 1) {
        if (i - first != 2) {
          coinSprite.drawFrame(screenGraphics, 3 + i % 6, ringPositions[(i - first) * 2], 50 + ringPositions[(i - first) * 2 + 1], 2, 0, 0);
        }
      }
    }
  }

  private static void drawMapCards() {
    mapCardSprites.drawFrame(screenGraphics, 0, 160, 29, 0, 0, 0);
    mapCardSprites.drawFrame(screenGraphics, 0, 160, 129, 0, 0, 0);

    // Up to four cards are drawn in a 2 by 2 grid: even card in the left column, card of 2 or 3 in the
    // bottom row. Drawing stops after map 6, so scrollOffset 4 shows three cards.
    for (int card = 0; card <= 3 && scrollOffset + card <= 6; card += 1) {
      int x;
      if (card % 2 == 0) {
        x = 80;
      } else {
        x = 240;
      }

      int y;
      if (card % 4 > 1) {
        y = 137;
      } else {
        y = 37;
      }

      // Each card is a picture (11 plus the map), frame 1 over it, and a label (4 plus the map) 63
      // pixels below.
      mapCardSprites.drawFrame(screenGraphics, 11 + scrollOffset + card, x, y, 0, 0, 0);
      mapCardSprites.drawFrame(screenGraphics, 1, x, y, 0, 0, 0);
      mapCardSprites.drawFrame(screenGraphics, 4 + scrollOffset + card, x, y + 63, 0, 0, 0);
      if (scrollOffset + card == selectedIndex) {
        // The two selection arrows sit on either side of the label, half its width plus 3 pixels
        // from its centre.
        int arrowDx = mapCardSprites.frameWidth(4 + scrollOffset + card) / 2 + 3;
        mapCardSprites.drawFrame(screenGraphics, 2, x, y, 0, 0, 0);
        mapCardSprites.drawSequence(screenGraphics, 2, x - arrowDx, y + 71, 0, 0, 0, true);
        mapCardSprites.drawSequence(screenGraphics, 2, x + arrowDx, y + 71, 0, 0, 0, true);
      }

      // In free play a lock is drawn on maps after 0 whose byte at 686 + map is 0. In story mode a
      // marker is drawn on maps flagged in openNodeMaps.
      if (playMode == 1 && scrollOffset + card > 0 && GameCanvas.readByte(GameCanvas.progressData, 686 + scrollOffset + card) == 0) {
        cursorSprite.drawSequence(screenGraphics, 1, x + 30, y + 10, 0, 0, 0, true);
      } else if (playMode == 0 && openNodeMaps[scrollOffset + card]) {
        cursorSprite.drawSequence(screenGraphics, 0, x + 30, y + 10, 0, 0, 0, true);
      }
    }

    // The down hint shows on the first group of cards and the up hint on the second.
    if (scrollOffset < 4) {
      mapCardSprites.drawSequence(screenGraphics, 0, 160, 224, 0, 0, 0, true);
    }

    if (scrollOffset > 0) {
      mapCardSprites.drawSequence(screenGraphics, 1, 160, 224, 0, 0, 0, true);
    }
  }

  /**
   * Clears the girls and stops any shake. Ids 0 to 6 load a "/m" picture; any other id leaves the
   * map without a background. lastMapId always follows the id.
   */
  static void loadMap(int id) {
    clearMapObjects(true);
    mapId = id;

    if (mapId >= 0 && mapId < 7) {
      backgroundSprite = loadSprite(new StringBuffer().append("/m").append(mapId).toString());
    } else {
      backgroundSprite = null;
    }

    lastMapId = mapId;
  }

  /**
   * Setting shakeStep to -1 stops the shake. The girls are cleared only when asked.
   */
  private static void clearMapObjects(boolean clearGirls) {
    shakeStep = -1;
    if (clearGirls) {
      firstGirl = null;
      secondGirl = null;
      thirdGirl = null;
    }
  }

  /**
   * shakeStep indexes pairs in shakeOffsets, so it must be 0 to 5. The translation is undone
   * before the strip and text are drawn, so they do not shake.
   */
  static void paintMap(Graphics g) {
    if (shakeStep >= 0) {
      g.translate(shakeOffsets[shakeStep * 2], shakeOffsets[shakeStep * 2 + 1]);
    }

    GameCanvas.fillArea(g, 0, 0, 320, 240, 16777215);
    // With no background, a rectangle is drawn around the 173-pixel picture area: black for -1,
    // white for other negative ids. A map without a picture (7) is black, as at the card table.
    if (lastMapId < 0) {
      if (lastMapId == -1) {
        g.setColor(0);
      } else {
        g.setColor(16777215);
      }

      g.drawRect(0, 0, 320, 173);
    } else if (backgroundSprite == null) {
      GameCanvas.fillArea(g, 0, 0, 320, 240, 0);
    } else {
      backgroundSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
    }

    if (firstGirlId >= 0 && firstGirlId < 10 && firstGirl != null) {
      firstGirl.paint(g);
    }

    if (secondGirlId >= 0 && secondGirlId < 10 && secondGirl != null) {
      secondGirl.paint(g);
    }

    if (thirdGirlId >= 0 && thirdGirlId < 10 && thirdGirl != null) {
      thirdGirl.paint(g);
    }

    if (shakeStep >= 0) {
      g.translate(-shakeOffsets[shakeStep * 2], -shakeOffsets[shakeStep * 2 + 1]);
    }

    // Only the bits checked here are read in the shown code, and the reset to 14 at the end means
    // both are set on every paint after the first.
    if ((dirtyFlags & 4) != 0) {
      drawStrip(g, 173);
    }
    if (!showingMapText) {
      if (dialogueTable >= 0) {
        if ((dirtyFlags & 8) != 0) {
          paintSpeaker(g);
        }

        if ((dirtyFlags & 8) != 0) {
          paintDialogue(g);
        }
      }
    } 
    else {
      drawPaged(g, 10, 185, 20, backColor, smallFont, 300);

      // In map-text mode the page is turned during painting. lastPage is worked out only on frames
      // with no key held.
      if (GameCanvas.isKeyDown(262656)) {
        nextPage();
      } else {
        lastPage = pageIndex == pageCount - 1;
      }
    }

    symbolSprites.drawSequence(g, 0, 295, 225, 0, 0, 0, true);
    dirtyFlags = 14;
  }

  private static void paintBackground(Graphics g) {
    drawOffscreenAt(g, 0, 0);
  }

  private static void markDirty(int flags) {
    dirtyFlags |= flags;
  }

  static void clearDialogue() {
    dialogueTable = -1;
  }

  /**
   * Asking again for the entry already loaded does nothing, so paging is not reset while the same
   * dialogue runs.
   */
  static void loadDialogue(int table, int entry, int position) {
    if (dialogueTable == table && dialogueEntry == entry) {
      return;
    }

    dialoguePosition = position;
    dialogueTable = table;
    dialogueEntry = entry;
    // dialogueTable picks a location's string table and dialogueEntry an entry in it.
    // menuStringTable is filled only in story mode, at load step 60.
    pageText = getString(dialogueEntry, menuStringTable[dialogueTable]);
    pageIndex = 0;
    pageCount = countTextPages(smallFont, 300);
    markDirty(1);
    lastPage = false;
  }

  static int countTextPages(Font font, int width) {
    int n = 0;

    int n2;
    // With no text this returns -1 before pageSpeaker is touched.
    if (pageText == null) {
      return -1;
    }

    // a "%r" marker selects the speaker shown with the text
    int n3;
    // Character codes: 37 is '%', 114 is 'r', 112 is 'p', 121 is 'y', and 48 to 57 are the digits.
    // "%rp" gives pageSpeaker -1, "%ry" gives -2, and "%r" plus a digit gives that digit. A '%' or "%r"
    // at the very end of the text reads past the string and throws.
    for (n2 = 0; n2 < pageText.length(); n2 += 1) {
      n3 = pageText.charAt(n2);
      if (n3 == 37) {
        n2 += 1;
        n3 = pageText.charAt(n2);
        if (n3 == 114) {
          n2 += 1;
          n3 = pageText.charAt(n2);
          if (n3 == 112) {
            pageSpeaker = -1;
            break;
          }

          if (n3 == 121) {
            pageSpeaker = -2;
            break;
          }

          if (n3 >= 48 && n3 <= 57) {
            pageSpeaker = n3 - 48;
            break;
          }
        }
      }
    }

    // When the text opens with '%', its first three characters, a marker such as "%r3", are
    // dropped from the displayed text.
    if (pageText.charAt(0) == 37) {
      pageText = pageText.substring(3, pageText.length());
    }

    // Characters per line are width / charWidth, and lines are that length rounded up. Pages hold
    // three lines, or 240 / lineHeight - 2 lines for pageSource. Example: width 300 at charWidth 6
    // gives 50 per line, so 230 characters make 5 lines and 2 pages.
    n3 = width / charWidth(font);
    n2 = pageText.length();
    n = n2 / n3;

    if (n2 % n3 != 0) {
      n += 1;
    }

    if (pageText == pageSource) {
      n2 = n / (240 / lineHeight - 2);
      if (n % (240 / lineHeight - 2) != 0) {
        n2 += 1;
      }

      return n2;
    } else {
      n2 = n / 3;
      if (n % 3 != 0) {
        n2 += 1;
      }

      return n2;
    }
  }

  /**
   * Moves one page on without checking pageCount, and always returns true.
   */
  static boolean nextPage() {
    pageIndex += 1;

    return true;
  }

  private static void paintSpeaker(Graphics g) {
    int speaker = 0;

    // Speakers -1 and -2 and speakers 0 upward all draw the name strip; the name is string 110 +
    // pageSpeaker.
    if (dialogueTable >= 0 && dialoguePosition == 0) {
      // Only bottom-strip dialogue, position 0, gets a speaker.
      speaker = pageSpeaker;
      if (speaker >= -2) {
         symbolSprites.drawFrame(g, 0, 0, 173, 0, 0, 0);
       }
      if (speaker >= 0) {
        drawWrapped(g, getString(110 + speaker, menuStrings), 40, 153, 17, 13238383, smallFont, 320);
      } else if (speaker >= -2) {
        drawWrapped(g, getString(110 + speaker, menuStrings), 40, 153, 17, 13238383, smallFont, 320);
      }
    }
  }

  private static void paintDialogue(Graphics g) {
    if (dialogueTable >= 0) {
      int x;
      int y;
      // Position 0 draws text in the bottom strip; other positions draw it near the top of the
      // screen.
      if (dialoguePosition == 0) {
        x = 10;
        y = 185;
      }
      else {
        x = 20;
        y = 20;
      }

      // When saveSlots is 0, bit 2 is added to dirtyFlags on every paint.
      if (saveSlots == 0) {
        markDirty(2);
      }

      drawPaged(g, x, y, 20, backColor, smallFont, 300);
      lastPage = pageIndex == pageCount - 1;
    }
  }

  /**
   * Watches for up, down, left, up, down in that order. Finishing the sequence resets input and flips
   * testKeysOn. Holding any other key starts it over.
   */
  private static void updateTestCode() {
    // Each held key of the sequence moves the index on once per check, so a key held for several
    // updates can match several entries in a row.
    if (isKeyDown(testCodeKeys[testCodeIndex])) {
      testCodeIndex += 1;

      if (testCodeIndex >= testCodeKeys.length) {
        testCodeIndex = 0;
        resetInput();
        testKeysOn = !testKeysOn;
      }
    } else if (anyKeyHeld()) {
      testCodeIndex = 0;
    }

  }
}
