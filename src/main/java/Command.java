/**
 * Holds one scripted story step read from a short array and runs it against WorldMapScreen and
 * GameCanvas state. execute goes through runCommand to a handler chosen by opcode. A handler
 * returns 0 to wait another tick, or a positive count that moves WorldMapScreen.nodeStep on. The
 * static tickCount and waitCount are shared by all commands and reset whenever a step advances, so
 * handlers use tickCount == 0 for their one-time setup. When the next command in levelNodes has
 * another target, execute ends the list, marks the node finished, and picks the next path node or
 * shows the level's closing text.
 */
public final class Command implements Action, Constants {
  /**
   * Read from data[0]; runCommand switches on the opcode of the command at the indexed position.
   */
  int opcode;
  boolean finished = false;
  int baseIndex;
  /**
   * Usually data[4], data[7] for opcode 54 and -1 for opcode 30; consecutive commands with the
   * same target form one list.
   */
  int target;
  /**
   * Set only for opcode 54; when it equals currentLevel, finishing the list moves pathIndex on.
   */
  int targetGirl;
  short[] data;
  int mapIndex;
  /**
   * High half of execute's return value.
   */
  static int resultBase;
  int repeatCount = 0;
  /**
   * Counts confirms made on the last dialogue page; showDialogue adds it to the timeout it passes
   * to loadDialogue.
   */
  static int waitCount;
  /**
   * Ticks spent on the current step; 0 on its first call.
   */
  static int tickCount;
  /**
   * runCommand sets this to true on every call, so execute's loop makes one pass.
   */
  static boolean keepRunning;
  /**
   * When set, waits and timeouts are skipped and music changes are suppressed.
   */
  static boolean fastForward;

  public Command(short[] data, int mapIndex, int baseIndex) {
    this.data = data;
    this.baseIndex = baseIndex;
    opcode = data[0];
    this.mapIndex = mapIndex;
    // Opcode 54 also counts one repeat.
    switch (opcode) {

      case 30:
        target = -1;
        return;
      case 54:
        targetGirl = data[4];
        target = data[7];
        repeatCount++;
        return;
      default:
        target = data[4];
        return;
    }

  }

  /**
   * A positive result moves nodeStep on by that result, and 0 counts a tick. runCommand always
   * sets keepRunning, so the loop body runs once per call.
   */
  final int execute(int offset) {
    do {
      int result;
      if ((result = runCommand(offset)) > 0) {

        // At step 3, target 51 advances only when purchase byte 5 is set; otherwise a purchase
        // prompt is shown, nodeStep stays put, and the same step runs again on the next call.
        if (target == 51 && WorldMapScreen.nodeStep == 3) {
          if (GameCanvas.readByte(GameCanvas.purchaseData, 5) > 0) {
            tickCount = 0;
            waitCount = 0;
            WorldMapScreen.nodeStep += result;
          } else {
            GameCanvas.purchaseSlot = 5;
            GameCanvas.showPurchasePrompt(GameCanvas.getString(49 + GameCanvas.purchaseSlot, GameCanvas.menuStrings),
                GameCanvas.purchaseSlot);
          }
        } else {
          tickCount = 0;
          waitCount = 0;
          WorldMapScreen.nodeStep += result;
        }

        // The command list has ended or the next command has a different target.
        if (((baseIndex + WorldMapScreen.nodeStep) >= WorldMapScreen.levelNodes[mapIndex].length)
            || WorldMapScreen.levelNodes[mapIndex][baseIndex + WorldMapScreen.nodeStep].target != target) {

          // nodeStep -1 together with finished stops this list from being stepped again.
          WorldMapScreen.clearDialogue();
          WorldMapScreen.nodeStep = -1;
          finished = true;
          WorldMapScreen.newGame = false;
          GameCanvas.markNodeFinished(WorldMapScreen.currentLevel, target);

          // restartPath takes priority: pathIndex returns to 0, the first path node becomes
          // pending, and no save is made.
          if (WorldMapScreen.restartPath) {
            WorldMapScreen.restartPath = false;
            WorldMapScreen.pathIndex = 0;
            WorldMapScreen.pendingNode = WorldMapScreen.levelPaths[WorldMapScreen.currentLevel][WorldMapScreen.pathIndex];
          } else {
            if (targetGirl == WorldMapScreen.currentLevel) {
              WorldMapScreen.pathIndex++;
            }

            // At the end of the level's path, mapState becomes 8 and string 129 + level is shown
            // in place of selecting another node.
            if (WorldMapScreen.pathIndex == WorldMapScreen.levelPaths[WorldMapScreen.currentLevel].length) {
              GameCanvas.mapState = 8;
              GameCanvas.setText(GameCanvas.getString(129 + WorldMapScreen.currentLevel, GameCanvas.menuStrings), 160, 127, 240, 120,
                  17, 2, false);
              return -1;
            } else {
              WorldMapScreen.selectNextAvailable();
              // visitCount is capped at 100.
              if (WorldMapScreen.visitCount < 100) {
                WorldMapScreen.visitCount++;
              }

              GameCanvas.saveSlot(WorldMapScreen.currentLevel);
            }
          }
          WorldMapScreen.moveRequested = true;
          // -1 tells the caller that the list has ended.
          return -1;
        }
      } else {
        tickCount++;
      }

    } while (!keepRunning);
    // Example: resultBase 2 and target 5 give 131072 + 5 = 131077.
    return (resultBase << 16) + target;
  }

  private int runCommand(int offset) {
    // offset counts from baseIndex within levelNodes[mapIndex].
    int index = baseIndex + offset;
    Command command = WorldMapScreen.levelNodes[mapIndex][index];
    // Opcodes without a handler keep result 1, so they pass in one tick.
    int result = 1;
    keepRunning = true;

    switch (command.opcode) {
      case 100:
        result = showMap(command);
        break;
      case 101:
        result = showGirl(command);
        break;
      case 102:
        result = showDialogue(command);
        break;
      case 108:
        result = jumpToNode(command);
        break;
      case 109:
        result = changeMusic(command);
        break;
      case 117:
        result = shake(command);
        break;
      case 123:
        result = startCardGame(command);
        break;
    }

    return result;
  }

  private static int showMap(Command command) {
    short mapId = command.data[5];
    short timeout = command.data[6];

    // The map loads only on the first tick; the step advances once tickCount reaches data[6].
    if (tickCount == 0) {
      WorldMapScreen.loadMap(mapId);
    }

    if (tickCount >= timeout || fastForward) {
      return 1;
    }

    return 0;

  }

  private static int showGirl(Command command) {
    short girl = command.data[5];
    short timeout = command.data[6];
    short variant = command.data[7];
    short slot;
    // Slot 2 is handled as slot 1.
    if ((slot = command.data[8]) == 2) {
      slot = 1;
    }
    short flags = command.data[9];

    int sequence;
    // If the purchase byte for the girl's group is set (byte 0 for girls 0-1, byte 6 for girls
    // 2-6), sequences 4-7 are used; example: variant 6 gives 6, or 2 without the purchase.
    if (girl >= 0 && girl < 2 && GameCanvas.readByte(GameCanvas.purchaseData, 0) > 0) {
      sequence = 4 + variant % 4;
    } else if (girl >= 2 && girl < 7 && GameCanvas.readByte(GameCanvas.purchaseData, 6) > 0) {
      sequence = 4 + variant % 4;
    } else {
      sequence = variant % 4;
    }

    // Girls 0-7 use firstGirl when it is free or already holds this girl. Any other such girl uses
    // secondGirl, and remaining ids below 10 use thirdGirl.
    if (girl >= 0 && girl <= 7) {
      if (WorldMapScreen.firstGirlId < 0 || WorldMapScreen.firstGirlId == girl) {
        WorldMapScreen.firstGirlId = girl;
        if (WorldMapScreen.firstGirl == null) {
          WorldMapScreen.firstGirl = new GirlSprite(girl);
        } else {
          if (WorldMapScreen.firstGirl.index != girl) {
            WorldMapScreen.firstGirl.loadGirl(girl);
          }
        }
        if (WorldMapScreen.firstGirl.moveTo(sequence, slot, fastForward, flags)) {
          // pictureSet follows the sequence group: 0-3 gives 0, 4-7 gives 1, anything higher gives
          // 2.
          if (sequence <= 3)
            GameCanvas.pictureSet = 0;
          else if (sequence <= 7)
            GameCanvas.pictureSet = 1;
          else {
            GameCanvas.pictureSet = 2;
          }
          // After the sprite arrives, the step still waits until tickCount reaches timeout.
          if (tickCount < timeout && !fastForward) {
            return 0;
          } else {
            return 1;
          }
        }
      } else {

        WorldMapScreen.secondGirlId = girl;
        if (WorldMapScreen.secondGirl == null) {
          WorldMapScreen.secondGirl = new GirlSprite(girl);
        } else {
          if (WorldMapScreen.secondGirl.index != girl) {
            WorldMapScreen.secondGirl.loadGirl(girl);
          }
        }
        if (WorldMapScreen.secondGirl.moveTo(sequence, slot, fastForward, flags)) {
          if (tickCount < timeout && !fastForward) {
            return 0;
          } else {
            return 1;
          }
        }
      }
    } else if (girl < 10) {
      WorldMapScreen.thirdGirlId = girl;
      // thirdGirl is rebuilt, not reloaded, when the id changes.
      if (WorldMapScreen.thirdGirl == null || WorldMapScreen.thirdGirl.index != girl) {
        WorldMapScreen.thirdGirl = new GirlSprite(girl);
      }
      if (WorldMapScreen.thirdGirl.moveTo(sequence, slot, fastForward, flags)) {
        if (tickCount < timeout && !fastForward) {
          return 0;
        } else {
          return 1;
        }
      }
    }
    // Reached while a sprite is still moving, or for ids of 10 and above, so the step keeps
    // waiting.
    return 0;
  }

  private static int showDialogue(Command command) {
    short option = command.data[5];
    short timeout = command.data[6];
    short limit = command.data[7];

    // With the key mask held or fastForward set, a page that is not the last turns over; on the
    // last page, waitCount grows and tickCount resets, so the loading below runs again.
    if (GameCanvas.isKeyDown(262656) || fastForward) {

      if (WorldMapScreen.lastPage) {
        waitCount++;
        tickCount = 0;
        // Example: with timeout 3 and limit 5, confirms load 4 and then 5, and the third confirm
        // gives 3 + 3 > 5 and ends the step.
        if (timeout + waitCount > limit) {
          return 1;
        }
      } else {
        WorldMapScreen.nextPage();
      }
    }

    // Runs on the first tick and after each last-page confirm, since both leave tickCount at 0.
    if (tickCount == 0) {
      WorldMapScreen.loadDialogue(option, timeout + waitCount, 0);
    }

    return 0;

  }

  private static int changeMusic(Command command) {
    short sound = command.data[5];
    short loop = command.data[6];

    // Under fastForward nothing plays or stops, yet the step still advances; a negative sound
    // stops the music.
    if (!fastForward) {
      if (sound >= 0) {
        GameCanvas.playSound(sound, loop != 0);
        GameCanvas.mapTrack = sound;
      } else {
        GameCanvas.stopMusic();
      }
    }

    return 1;

  }

  private static int shake(Command command) {
    short limit = command.data[6];

    // The first tick starts the shake at 0. Later ticks step it until two entries per step use up
    // shakeOffsets, then set -1. Vibration happens only when vibrateOn is set.
    if (tickCount == 0) {
      WorldMapScreen.shakeStep = 0;
    } else if (WorldMapScreen.shakeStep >= 0) {
      if (GameCanvas.vibrateOn) {
        BWMidlet.display.vibrate(500);
      }
      WorldMapScreen.shakeStep++;
      if (WorldMapScreen.shakeStep * 2 >= WorldMapScreen.shakeOffsets.length) {
        WorldMapScreen.shakeStep = -1;
      }
    }

    // Waits while tickCount is below data[6] without fastForward, or while the shake still runs,
    // so fastForward does not end a running shake.
    if (tickCount < limit && !fastForward || WorldMapScreen.shakeStep != -1) {
      return 0;
    } else {
      return 1;
    }

  }

  private static int startCardGame(Command command) {
    short firstOpponent;
    short secondOpponent;
    firstOpponent = command.data[5];
    secondOpponent = command.data[6];
    // The target score comes from data[10], and the step advances in a single call.
    WorldMapScreen.targetScore = command.data[10];
    WorldMapScreen.cardGameRequested = true;
    GameCanvas.playMode = 2;
    // A negative first opponent is clamped to 0.
    if (firstOpponent < 0) {
      firstOpponent = 0;
    }
    WorldMapScreen.leftGirl = firstOpponent;
    WorldMapScreen.rightGirl = secondOpponent;
    // A negative second opponent is replaced by randomRange(0, 6). If that equals leftGirl it
    // moves to the next value mod 6, so it differs from leftGirl.
    if (WorldMapScreen.rightGirl < 0)
      if ((WorldMapScreen.rightGirl = GameCanvas.randomRange(0, 6)) == WorldMapScreen.leftGirl) {
        // Example: leftGirl 5 gives (5 + 1) % 6 = 0.
        WorldMapScreen.rightGirl = (WorldMapScreen.leftGirl + 1) % 6;
      }
    keepRunning = true;
    return 1;
  }

  private static int jumpToNode(Command command) {
    short level;
    // A negative level leaves pendingNode unchanged.
    if ((level = command.data[5]) >= 0) {
      WorldMapScreen.pendingNode = level;
    }
    // Always advances one step.
    return 1;
  }
}
