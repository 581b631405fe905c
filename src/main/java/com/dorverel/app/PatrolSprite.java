/*
 * A small moving sprite that advances six pixels per frame in one of four directions. When the
 * area ahead is blocked it plays animation 36 and then removes itself. When it touches the player
 * tank, which it does not belong to, it starts animation 36 on the tank and sets the tank's phase
 * to 3. create builds it and links it into a layer. setDirection both picks the heading and shifts
 * the start position, and runScript checks ownership against owner.
 */
package com.dorverel.app;

import com.dorverel.font.GameCore;

public final class PatrolSprite
  extends Sprite2
{
  private Mover owner;
  /**
   * Heading as used by runScript: 0 decreases worldY, 1 increases worldX, 2 increases worldY and 3
   * decreases worldX.
   */
  private int direction;
  /**
   * 0 while moving, 1 once blocked, which waits for the end animation to finish before release and
   * unlink.
   */
  private int state;
  
  public static Sprite2 create(int typeId, int layer, int[] args)
  {
    PatrolSprite guard = new PatrolSprite();
    guard.init(typeId, args);
    insertIntoLayer(guard, layer);
    guard.state = 0;
    return guard;
  }
  

  @Override
  public final void onCreate()
  {
    super.onCreate();
  }
  

  public final void setOwner(Mover mover)
  {
    owner = mover;
  }
  

  @Override
  final void runScript()
  {
    if (isFrozen())
      return;
    // When owned by the player tank, it leaves its layer as soon as the tank's shell field no
    // longer points to it.
    if ((owner == GameState.playerTank) && (GameState.playerTank.shell != this))
    {
      unlink();
      return;
    }
    
    applyAmbient();
    // Hit test uses a 4x4 box for this sprite and a 14x14 box at the tank's pixel position. A tank
    // already in phase 3 is not hit again.
    if ((GameState.playerTank != null) && (owner != GameState.playerTank) && (GameState.playerTank.phase != 3))
    {
      int left = getPixelX();
      int top = getPixelY();
      int right = left + 4;
      int bottom = top + 4;
      
      int otherLeft = GameState.playerTank.getPixelX();
      int otherTop = GameState.playerTank.getPixelY();
      int otherRight = otherLeft + 14;
      int otherBottom = otherTop + 14;
      if (GameCore.rectOverlaps(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom))
      {
        release();
        unlink();
        GameState.playerTank.animation.startAnimation(36, 1);
        GameState.playerTank.phase = 3;
        return;
      }
    }
    
    if (state == 1)
    {
      if (animation.isFinished())
      {
        release();
        unlink();
      }
      
      return;
    }
    
    // The probe shifts this 4x4 box 6 pixels along the heading. For example, direction 1 at pixel
    // x 100 tests x 106 to 110.
    int left = getPixelX();
    int top = getPixelY();
    int right = left + 4;
    int bottom = top + 4;
    
    // Probe the area one step ahead in the current direction.
    switch (direction)
    {
      case 0: 
        top -= 6;
        bottom -= 6;
        break;
      case 1: 
        left += 6;
        right += 6;
        break;
      case 2: 
        top += 6;
        bottom += 6;
        break;
      case 3: 
        left -= 6;
        right -= 6;
    }
    
    

    // When blocked the position is left unchanged. State 1 then starts animation 36 once, and a
    // later frame releases the sprite when that animation ends.
    boolean blocked = GameState.isBlocked(false, left, top, right, bottom);
    if (blocked)
    {
      state = 1;
    }
    
    if (!blocked)
    {
      switch (direction)
      {
        case 0: 
          worldY -= GameState.toFixed(6);
          break;
        case 1: 
          worldX += GameState.toFixed(6);
          break;
        case 2: 
          worldY += GameState.toFixed(6);
          break;
        case 3: 
          worldX -= GameState.toFixed(6);
        }
      
    }
    

    if (state == 1)
    {

      animation.startAnimation(36, 1);
    }
  }
  
  @Override
  public final void draw()
  {
    super.draw();
  }


  public final void setDirection(int direction)
  {
    this.direction = direction;

    // Offsets are in pixels converted to fixed point and add up over repeated calls. Case 2 falls
    // through into case 0, so down adds 14 to y and 7 to x, and up adds only 7 to x. Right adds 14
    // to x and 7 to y, and left adds 7 to y.
    switch (this.direction)
    {
    case 3:
      worldY += GameState.toFixed(7);
      break;
    default:
      break;
    case 2:
      worldY += GameState.toFixed(14);
    case 0:
      worldX += GameState.toFixed(7);
      break;
    case 1:
      worldX += GameState.toFixed(14);
      worldY += GameState.toFixed(7);
    }
  }
  
}
