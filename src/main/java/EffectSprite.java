import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: frames are regions of one image with an anchor, and sequences are timed lists of
 * frames. Each sequence keeps its own play state, so a sheet drawn from a new Animation every frame
 * still plays on.
 */
final class EffectSprite {
  Image image;
  /** Per frame: x, y, width, height, anchor x, anchor y. */
  short[][] frames;
  /** Per sequence: frame, duration, frame, duration... A duration of 0 holds that frame. */
  short[][] sequences;
  int[] step;
  int[] tick;
  boolean[] done;
  EffectSprite attached;
  int attachX;
  int attachY;
  private static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

  /**
   * The layout, big-endian: int PNG length, the PNG, short frame count, six shorts per frame,
   * short sequence count, then per sequence a short step count and a frame and a duration per step.
   */
  EffectSprite(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    byte[] png = new byte[in.readInt()];
    in.readFully(png);
    image = Image.createImage(png, 0, png.length);
    frames = new short[in.readShort()][6];
    for (int i = 0; i < frames.length; i++) {
      for (int k = 0; k < 6; k++) {
        frames[i][k] = in.readShort();
      }
    }
    sequences = new short[in.readShort()][];
    for (int i = 0; i < sequences.length; i++) {
      sequences[i] = new short[in.readShort() * 2];
      for (int k = 0; k < sequences[i].length; k++) {
        sequences[i][k] = in.readShort();
      }
    }
    resetState();
  }

  /** One picture as a sheet of one frame and one sequence. */
  EffectSprite(Image image) {
    this.image = image;
    frames = new short[][] {{0, 0, (short) image.getWidth(), (short) image.getHeight(), 0, 0}};
    sequences = new short[][] {{0, 0}};
    resetState();
  }

  private void resetState() {
    step = new int[sequences.length];
    tick = new int[sequences.length];
    done = new boolean[sequences.length];
  }

  final int getFrameCount(int sequence) {
    return sequences[sequence].length / 2;
  }

  final int getFrameDuration(int sequence, int index) {
    return sequences[sequence][index * 2 + 1];
  }

  final int frameWidth(int frame) {
    return frames[frame][2];
  }

  /**
   * Flag bit 1 mirrors the frame left to right and bit 2 top to bottom. dx and dy move it.
   */
  final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
    short[] f = frames[frame];
    if (f[2] > 0 && f[3] > 0) {
      g.drawRegion(image, f[0], f[1], f[2], f[3], transforms[flags & 3], x + dx - f[4], y + dy - f[5], Graphics.TOP | Graphics.LEFT);
    }
    if (attached != null && frame < attached.frames.length) {
      attached.drawFrame(g, frame, x + attachX, y + attachY, flags, dx, dy);
    }
  }

  /**
   * Draws the sequence's current frame and moves its own play state on by one tick. A looping
   * sequence starts over after its last frame; any other holds the last frame and then returns true.
   */
  final boolean drawSequence(Graphics g, int sequence, int x, int y, int flags, int dx, int dy, boolean loop) {
    short[] s = sequences[sequence];
    drawFrame(g, s[step[sequence] * 2], x, y, flags, dx, dy);
    int duration = s[step[sequence] * 2 + 1];
    if (duration > 0 && ++tick[sequence] >= duration) {
      tick[sequence] = 0;
      if (step[sequence] + 1 < s.length / 2) {
        step[sequence]++;
      } else if (loop) {
        step[sequence] = 0;
      } else {
        done[sequence] = true;
      }
    }
    return done[sequence];
  }

  /** Starts the sequence over. */
  final void restartSequence(int sequence) {
    step[sequence] = 0;
    tick[sequence] = 0;
    done[sequence] = false;
  }

  /** Lays the frames of another sheet over this one's, moved by x and y. */
  final void attach(int x, int y, int anchor, EffectSprite sheet) {
    attachX = x;
    attachY = y;
    attached = sheet;
  }
}
