import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class StoryTest {
  @Before
  public void mainMenu() {
    Phone.newPlayer();
  }

  /** Story from the main menu: the ring of girls, girl 0's page, a fresh run past the intro. */
  static void freshRun() {
    Phone.press(Phone.FIRE);
    Phone.waitFor("the loading screen's end", () -> GameCanvas.currentScreen == 14);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the ring of girls", () -> GameCanvas.mapState == 3 && WorldMapScreen.pendingIndex == WorldMapScreen.selectedIndex);
    Phone.press(Phone.FIRE, Phone.FIRE);
    assertEquals(7, GameCanvas.mapState);
    assertTrue(WorldMapScreen.newGame);
    Phone.pressUntil(Phone.FIRE, "the opening node", () -> GameCanvas.mapState == 1);
  }

  /** Plays a card game the story started: bid 3, type the test keys in the pause menu, press *. */
  static void winTableGame() {
    Phone.press(Phone.FIRE);
    Phone.waitFor("the card table", () -> GameCanvas.currentScreen == 21);
    Phone.pressUntil(Phone.FIRE, "the deal", () -> GameScreen.screenState != 0);
    Phone.bidAndLead();
    Phone.endHandByTestKey();
    Phone.pressUntil(Phone.FIRE, "the way back to the map", () -> GameCanvas.currentScreen == 11);
  }

  /** The map a node is on. */
  static int mapOf(int node) {
    for (int i = 0; i < WorldMapScreen.levelNodes.length; i++) {
      for (int j = 0; j < WorldMapScreen.levelNodes[i].length; j++) {
        if (WorldMapScreen.levelNodes[i][j].opcode == 54 && WorldMapScreen.levelNodes[i][j].target == node) {
          return i;
        }
      }
    }
    throw new AssertionError("no node " + node);
  }

  /** Through the opening node, its card game included, to the list of places with its help read. */
  static void openingNode() {
    Phone.pressUntil(Phone.FIRE, "the opening card game", () -> GameCanvas.currentScreen == 20);
    assertEquals(0, GameCanvas.leftGirl);
    assertEquals(3, GameCanvas.rightGirl);
    assertEquals(120, GameCanvas.targetScore);
    winTableGame();
    Phone.pressUntil(Phone.FIRE, "the list of places", () -> GameCanvas.mapState == 4 && WorldMapScreen.placeHelpRead);
  }

  @Test
  public void freshRunGoesPastTheOpeningNodeToThePlaces() {
    freshRun();
    openingNode();
    assertFalse(WorldMapScreen.newGame);
    assertTrue(GameCanvas.nodeFinished(0, 58));
    assertEquals(0, WorldMapScreen.pathIndex);
  }

  @Test
  public void girlZerosPathRunsEveryOpcodeToItsEnd() {
    freshRun();
    openingNode();
    boolean[] seen = new boolean[8];
    int tableGames = 0;
    boolean[] atList = new boolean[80];
    while (GameCanvas.mapState != 8) {
      if (GameCanvas.currentScreen == 20) {
        assertEquals(0, GameCanvas.leftGirl);
        assertEquals(150, GameCanvas.targetScore);
        winTableGame();
        tableGames++;
      } else if (GameCanvas.currentScreen == 11 && GameCanvas.mapState == 4) {
        int map = mapOf(WorldMapScreen.levelPaths[0][WorldMapScreen.pathIndex]);
        while (WorldMapScreen.selectedIndex != map) {
          Phone.press(WorldMapScreen.selectedIndex < map ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(map, WorldMapScreen.mapId);
        seen[0] = true;
      } else {
        Phone.press(Phone.FIRE);
      }
      for (int f = GameCanvas.animationTick + 2; GameCanvas.animationTick < f; Thread.yield()) {
        seen[1] |= WorldMapScreen.firstGirl != null && WorldMapScreen.firstGirl.screenX == 160;
        seen[2] |= GameCanvas.dialogueTable == WorldMapScreen.mapId && GameCanvas.pageText != null;
        seen[4] |= GameCanvas.mapTrack == 4;
        seen[5] |= WorldMapScreen.shakeStep > 0;
        atList[WorldMapScreen.targetNode] |= GameCanvas.mapState == 4;
      }
    }
    // node 6 ends with a jump to node 7, which starts without a choice from the list
    seen[3] = !atList[6] && atList[7];
    seen[6] = tableGames == 1;
    seen[7] = true;
    assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true}, seen);
    // the closing text, then the next girl opens and the level is finished
    Phone.pressUntil(Phone.FIRE, "the next level's news", () -> GameCanvas.mapState == 10);
    assertTrue(GameCanvas.levelFinished(0));
    assertTrue(GameCanvas.levelOpened(1));
    Phone.press(Phone.FIRE);
    assertEquals(4, GameCanvas.currentScreen);
    assertEquals(-1, GameCanvas.readShort(GameCanvas.progressData, 0));
  }

  @Test
  public void continueResumesWhereTheSaveLeft() {
    freshRun();
    openingNode();
    Phone.goTo(4);
    // closed and opened again: nothing of the run is left in memory
    GameCanvas.progressData = new byte[700];
    WorldMapScreen.clearMapState();
    WorldMapScreen.visitCount = WorldMapScreen.pathIndex = 0;
    Phone.press(Phone.FIRE);
    assertEquals(17, GameCanvas.currentScreen);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the loading screen's end", () -> GameCanvas.currentScreen == 14);
    Phone.press(Phone.FIRE);
    assertEquals(6, GameCanvas.mapState);
    Phone.press(Phone.FIRE);
    assertEquals(4, GameCanvas.mapState);
    assertEquals(2, WorldMapScreen.visitCount);
    assertEquals(WorldMapScreen.levelPaths[0][0], WorldMapScreen.targetNode);
    assertTrue(WorldMapScreen.levelNodes[0][0].finished);
  }

  /** Level data: a count byte and that many little-endian shorts a record. */
  static byte[] level(short[]... records) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (short[] record : records) {
      out.write(record.length);
      for (short value : record) {
        out.write(value & 255);
        out.write(value >> 8);
      }
    }
    return out.toByteArray();
  }

  @Test
  public void aNodeOnTheSeventhMapLoadsShowsEachOfItsGirlsAndPaints() throws Exception {
    WorldMapScreen.levelNodes = new Command[8][];
    Method parse = WorldMapScreen.class.getDeclaredMethod("parseLevelNodes", byte[].class, int.class);
    parse.setAccessible(true);
    // the first record is no node and is skipped; the others load map 7 and show girls 8 and 9
    parse.invoke(null, level(new short[] {1, 0, 0, 0, 99}, new short[] {100, 0, 0, 0, 99, 7, 0},
        new short[] {101, 0, 0, 0, 99, 8, 0, 0, 0, 0}, new short[] {101, 0, 0, 0, 99, 9, 0, 0, 0, 0},
        new short[] {102, 0, 0, 0, 99, 0, 0, 0}), 7);
    Command[] nodes = WorldMapScreen.levelNodes[7];
    assertEquals(4, nodes.length);
    WorldMapScreen.nodeStep = 0;
    Command.tickCount = 0;
    Command.fastForward = true;
    while (WorldMapScreen.nodeStep < 3) {
      nodes[0].execute(WorldMapScreen.nodeStep);
    }
    Command.fastForward = false;
    assertEquals(7, WorldMapScreen.lastMapId);
    assertEquals(9, WorldMapScreen.thirdGirl.index);
    WorldMapScreen.paintMap(Image.createImage(320, 240).getGraphics());
    WorldMapScreen.clearMapState();
  }
}
