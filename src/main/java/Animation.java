/*
 * Plays one sequence of an EffectSprite at a position kept in fixed point with 8 fractional bits.
 * setSequence fills frameState from the sprite's frame count. paint draws the current sequence and
 * then calls advance, which counts ticks per frame stepsPerTick times per call and either wraps
 * the sequence or holds it at the last frame.
 */
import javax.microedition.lcdui.Graphics;

final class Animation implements Constants {
  int fixedX;
  int fixedY;
  int flags;
  /**
   * A Repeat of -1 loops forever; Done is 1 only after the advance in which the last frame was
   * passed.
   */
  byte[] frameState = new byte[6]; // Step,Frame,Progress,Repeat,MaxFrame,Done
  EffectSprite anim;
  /**
   * Shared by all instances; at 0 or below, advance only clears Done.
   */
  static int stepsPerTick;

  Animation() {
  }

  Animation(EffectSprite anim, int x, int y) {
    // Example: x 10 is stored as 2560, and getX shifts it back to 10.
    fixedX = x << 8;
    fixedY = y << 8;
    this.anim = anim;
    frameState[5] = 0;
    flags = 0;
  }

  final void setAnim(EffectSprite anim, int sequence, int flagBits) {
    this.anim = anim;
    setSequence(sequence);
    // Bit 0x1 mirrors X and bit 0x10 mirrors Y; this runs after setSequence because setSequence
    // clears flags.
    setFlags((flagBits & 1) != 0, (flagBits & 0x10) != 0);
  }

  final void setSequence(int sequence) {
    if (sequence < 0 || sequence >= anim.sequences.length) {
      System.out.println("ERROR: Anim out of range !");
      return;
    }

    frameState[0] = (byte) sequence; // Step
    frameState[1] = 0; // Frame
    frameState[2] = 0; // Progress
    frameState[3] = -1; // Repeat count
    frameState[5] = 0; // Done
    frameState[4] = -1; // Max frame
    flags = 0;
    if (anim != null) {
      // Max frame is the last index, so a 4-frame sequence gives 3.
      frameState[4] = (byte) (anim.getFrameCount(frameState[0]) - 1);
    }
  }

  final protected void paint(Graphics graphics) {
    if (anim == null) {
      return;
    }

    int x = fixedX >> 8;
    int y = fixedY >> 8;

    anim.drawSequence(graphics, frameState[0], x, y, flags, 0, 0, true);
    // Advancing after drawing makes the first paint show frame 0.
    advance();
  }

  private void advance() {
    frameState[5] = 0;
    if (anim == null || frameState[2] < 0) {
      return;
    }
    for (int i = 0; i < stepsPerTick; i++) {
      int duration;
      // A duration of 0 holds the current frame.
      if ((duration = anim.getFrameDuration(frameState[0], frameState[1])) == 0) {
        return;
      }

      frameState[2]++;
      // Example: with duration 3, Progress counts 1, 2, 3, and the frame changes on the third
      // tick.
      if (duration <= frameState[2]) {
        frameState[2] = 0;
        frameState[1]++;
        boolean wrapped = false;
        // Past the last frame, a Repeat of -1 or above 0 restarts at frame 0; otherwise the
        // sequence holds its last frame. Done is set in both cases.
        if (frameState[1] > frameState[4]) {
          if (frameState[3] == -1 || frameState[3] > 0) {
            // Step has completed a repeat.
            frameState[1] = 0;
            wrapped = true;
          } else {
            // Step has completed all repeats. Last frame.
            frameState[1] = (byte) (anim.getFrameCount(frameState[0]) - 1);
          }
          frameState[5] = 1;
        }
        // Only finite counts drop, so a Repeat of 2 gives two more wraps before it holds.
        if (wrapped && frameState[3] != -1) {
          frameState[3]--;
        }
      }
    }

    return;
  }

  private void setFlags(boolean mirrorX, boolean mirrorY) {
    // Both mirrors give 3; drawSequence receives this value.
    flags = (mirrorX ? 1 : 0) + (mirrorY ? 2 : 0);
  }

  final void setX(int x) {
    fixedX = x << 8;
  }

  final void setPosition(int x, int y) {
    fixedX = x << 8;
    fixedY = y << 8;
  }

  final int getX() {
    return fixedX >> 8;
  }

  final int getY() {
    return fixedY >> 8;
  }
}
