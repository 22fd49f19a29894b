/*
 * Builds one sprite sheet per test from the m0.png resource and a table of shorts, in the byte
 * layout GameCanvas.loadSpriteBytes reads, then checks how EffectSprite and Animation step frames
 * per draw. The @Before method runs before each test, so play state left by one test never reaches
 * another.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteTest {
  EffectSprite sheet;
  Graphics g;

  /** Two frames; sequence 0 shows frame 0 for two ticks and frame 1 for one, sequence 1 holds frame 1. */
  @Before
  public void sheet() throws Exception {
    Phone.start();
    InputStream in = SpriteTest.class.getResourceAsStream("/m0.png");
    byte[] png = new byte[4096];
    int n = in.read(png);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The stream is big-endian: an int giving the PNG's length as read (n, not the 4096-byte
    // buffer), then the PNG bytes, then each layout value as a short.
    out.writeInt(n);
    out.write(png, 0, n);
    short[] layout = {2, 0, 0, 4, 3, 2, 1, 4, 0, 6, 5, 0, 0, 2, 2, 0, 2, 1, 1, 1, 1, 0};
    for (short s : layout) {
      out.writeShort(s);
    }
    sheet = GameCanvas.loadSpriteBytes(bytes.toByteArray());
    g = Image.createImage(16, 16).getGraphics();
  }

  @Test
  public void sheetKeepsEachSequencesPlayState() {
    assertEquals(2, sheet.sequences.length);
    assertEquals(6, sheet.frameWidth(1));
    assertEquals(2, sheet.getFrameCount(0));
    assertEquals(1, sheet.getFrameDuration(0, 1));
    boolean[] done = new boolean[4];
    for (int i = 0; i < done.length; i++) {
      // Sequence 0 lasts three draws, so the third reports it finished, and the fourth still does;
      // the sheet keeps that state until restartSequence clears it.
      done[i] = sheet.drawSequence(g, 0, 8, 8, 0, 0, 0, false);
    }
    assertArrayEquals(new boolean[] {false, false, true, true}, done);
    sheet.restartSequence(0);
    assertFalse(sheet.drawSequence(g, 0, 8, 8, 0, 0, 0, false));
    // With the last argument true, neither sequence reports finished over six draws each.
    for (int i = 0; i < 6; i++) {
      assertFalse(sheet.drawSequence(g, 0, 8, 8, 1, 0, 0, true));
      assertFalse(sheet.drawSequence(g, 1, 8, 8, 0, 0, 0, true));
    }
  }

  @Test
  public void animationStepsFramesByTheirDurations() {
    Animation animation = new Animation(sheet, 8, 8);
    animation.setSequence(0);
    int[] frames = new int[4];
    int[] wraps = new int[4];
    for (int i = 0; i < frames.length; i++) {
      // Each paint is one draw. frameState[1] is read as the frame shown, and frameState[5] is set
      // only on the paint where the sequence wraps back.
      animation.paint(g);
      frames[i] = animation.frameState[1];
      wraps[i] = animation.frameState[5];
    }
    assertArrayEquals(new int[] {0, 1, 0, 0}, frames);
    assertArrayEquals(new int[] {0, 0, 1, 0}, wraps);
    // a frame of duration 0 holds
    animation.setSequence(1);
    animation.paint(g);
    animation.paint(g);
    assertEquals(0, animation.frameState[1]);
    assertEquals(0, animation.frameState[5]);
  }
}
