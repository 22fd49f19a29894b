import javax.microedition.lcdui.Graphics;

final class GirlSprite implements Constants {
  Animation sprite;
  int index;
  int girlId;
  int screenX = -80;
  int started = 0;

  public GirlSprite(int girlId) {
    this.girlId = girlId;
    index = this.girlId;
    int x = -80;
    int y = 240;
    // Girl ids above 7 start at a fixed spot on screen. All others start off the left edge at -80.
    if (girlId > 7) {
      x = 280;
      y = 138;
    }
    sprite = new Animation(GameCanvas.loadSpriteBytes(GameCanvas.readResourceBytes("/girls", index)), x, y);

  }

  final void loadGirl(int girlId) {
    index = girlId;
    sprite = new Animation(GameCanvas.loadSpriteBytes(GameCanvas.readResourceBytes("/girls", index)), -80, 240);
  }

  final boolean paint(Graphics graphics) {
    // Nothing is drawn while screenX is outside the open range -80 to 400, the same range moveTo
    // animates within.
    if (sprite == null || sprite.anim == null || screenX <= -80 || screenX >= 400)
      return false;
    sprite.paint(graphics);
    if (girlId > 7) {
      int x = sprite.getX();
      int y = sprite.getY();
      GameCanvas.symbolSprites.drawFrame(graphics, 18, x, y, 0, 0, 0);
    }

    return true;
  }

  final boolean moveTo(int sequence, int slot, boolean immediate, int flags) {
    if (sprite == null) {
      return true;
    } else {
      // Slots are 80 pixels apart: slot 0 targets 160 and slot 1 targets 240.
      int targetX = 160 + (slot * 80);
      if (immediate) {
        screenX = targetX;
      }
      if (targetX > -80 && targetX < 400) {
       // screenX moves at most 80 per call and snaps once it is within 80. True is returned only
       // when it reaches targetX. screenX is written to the sprite's x coordinate.
       if (screenX <= targetX - 80)
          screenX += 80;
       else if (screenX >= targetX + 80)
          screenX -= 80;
       else if (screenX != targetX)
          screenX = targetX;

        sprite.setAnim(sprite.anim, sequence, flags);
        sprite.setX(screenX);
        if (started == 0)
          started = 1;
        if (screenX == targetX)
          return true;
      } else {
        screenX = targetX;
        return true;
      }
      return false;
    }
  }
}
