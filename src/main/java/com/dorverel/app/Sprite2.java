/*
 * Base world object kept in one of three doubly linked layer lists, ordered by a key packed from
 * cell, y and x. Each frame, updateLayer runs every sprite's runScript. runScript advances the
 * animations, reacts to the main mover inside the hit box for kinds 60 to 63 and sets dialogText,
 * then follows an optional anchor sprite. drawLayer gathers on-screen sprites into a shared pool,
 * sorts them by depth and draws each one. Positions are fixed-point world units. Flag bits: 1
 * marks a position change, 4 marks release, 8 marks hidden, and 64 skips drawing.
 */
package com.dorverel.app;

import com.dorverel.font.AnimationPlayer;
import com.dorverel.font.GameCore;
import com.dorverel.font.Sprite;

class Sprite2
{
	/**
	 * Head of each layer list. Only layer 0 is searched by findByType and setAnchorBox.
	 */
	static Sprite2[] layerHeads = new Sprite2[3];
	/**
	 * Reused by drawLayer each frame and holds at most 140 on-screen sprites of one layer.
	 */
	private static Sprite2[] pool = new Sprite2[140];
	private static int poolCount = 0;
	/**
	 * Shared buffer that computeBounds returns, so each call overwrites the previous result; read
	 * it before calling again.
	 */
	private static int[] scratch = new int[4];
	/**
	 * Text of the last interaction whose hit box held the main mover. It is null when that kind
	 * has no text.
	 */
	public static String dialogText = null;

	public static Sprite2 create(int kind, int layer, int[] position)
	{
		
		Sprite2 sprite = new Sprite2();
		sprite.init(kind, position);
		insertIntoLayer(sprite, layer);
		return sprite;
	}
	
	  // Inserts the sprite into the layer's linked list, kept ordered by sort key.
	  static void insertIntoLayer(Sprite2 sprite, int layer)
	  {
	    // The layer is stored so unlink can update the right head later.
	    sprite.layer = layer;
	    Sprite2 after = layerHeads[layer];

	    Sprite2 before = null;
	    // Because the test is >=, a new sprite goes after any with an equal key. For example, keys
	    // 5, 7 plus a new 7 gives 5, 7, new.
	    while ((after != null) && (sprite.sortKey() >= after.sortKey()))
	    {
	      before = after;
	      after = after.next;
	    }

	    sprite.prev = before;
	    sprite.next = after;

	    if (before == null)
	      layerHeads[layer] = sprite;
	    else
	      before.next = sprite;
	    if (after != null)
	      after.prev = sprite;
	  }

  // Quicksort of the given range by depth.
  private static void sortByDepth(Sprite2[] sprites, int low, int high)
  {
    do
    {
      // compareDepth is -1 only for a larger key, so keys above the pivot stay high and the rest
      // move low. The result is ascending, and larger keys are drawn later, on top.
      Sprite2 pivot = sprites[low];
      int j = high;
      int k = low;
      while (k < j)
      {
        while ((sprites[j].compareDepth(pivot) == -1) && (k < j))
          j--;
        sprites[k] = sprites[j];
        while ((sprites[k].compareDepth(pivot) == 1) && (k < j))
          k++;
        sprites[j] = sprites[k];
      }
      sprites[k] = pivot;
      // The left part is sorted by recursion and the right part by looping with low = k + 1, until
      // fewer than two elements remain.
      int i = k - 1;
      if (i > low)
        sortByDepth(sprites, low, i);
      if (high <= k + 1)
        break;
      low = k + 1;
    }
    while (true);
  }

  public static Sprite2 createInLayer0(int kind, int[] position)
  {
    return create(kind, 0, position);
  }

  private void setWorldX(int x)
  {
    if (this.worldX != x)
      setFlag(1, true);
    this.worldX = x;
  }

  private void setWorldY(int y)
  {
    if (this.worldY != y)
      setFlag(1, true);
    this.worldY = y;
  }

  private void setCellX(int value)
  {
    if (this.cellX != value)
      setFlag(1, true);
    this.cellX = value;
  }

  static void updateLayer(int layer)
  {
    Sprite2 sprite = layerHeads[layer];
    while (sprite != null)
    {
      Sprite2 next = sprite.next;
      sprite.runScript();
      sprite = next;
    }
  }

  static void drawLayer(int layer)
  {
    Sprite2 sprite = layerHeads[layer];
    poolCount = 0;
    while (sprite != null)
    {
      if (sprite.isOnScreen())
      {
        pool[poolCount] = sprite;
        poolCount += 1;
      }
      sprite = sprite.next;
    }
    // With no visible sprites, high is -1: the partition loop is skipped and pool[0] is only
    // written back with itself.
    sortByDepth(pool, 0, poolCount - 1);
    for (int i = 0; i < poolCount; i++)
    {
      pool[i].draw();
    }
  }

  static Sprite2 findByType(int typeId, int key)
  {
    for (Sprite2 sprite = layerHeads[0]; sprite != null; sprite = sprite.next)
    {
      if ((sprite.kind == typeId) && (sprite.key == key))
        return sprite;
      // Kind 10 matches on kind alone, so the first kind-10 sprite in layer 0 is returned whatever
      // its key.
      if ((typeId == 10) && (sprite.kind == 10)) {
        return sprite;
      }
    }
    return null;
  }

  static void clearLayer(int layer)
  {
    // Each unlink of the head moves the head to the next sprite, so the loop ends with an empty
    // list. The whole pool is then cleared as well.
    while (layerHeads[layer] != null)
    {
      layerHeads[layer].unlink();
    }
	for(int i = 0; i < pool.length;i++)
	{
		pool[i] = null;
	}
  }


  // Packs cell, y and x pixel positions into one key for depth ordering.
  private long sortKey()
  {
    // Cell sits from bit 40 up, y in bits 20 to 39 and x below. Each pixel value must stay under
    // 2^20 (1,048,576) or it spills into the next field. For example, cell 1, y 10, x 5 gives 2^40
    // + 10*2^20 + 5.
    return ((long) GameState.toPixels(cellX) << 40) + ((long) GameState.toPixels(worldY) << 20) + GameState.toPixels(worldX);
  }

  static void resetAll()
  {
    for (int i = 0; i < 3; i++)
      clearLayer(i);
    poolCount = 0;
    pool = new Sprite2[140];
  }

  /**
   * Never returns 0: equal keys give 1, which the sort treats as not deeper.
   */
  public int compareDepth(Sprite2 other)
  {
    if (sortKey() > other.sortKey())
      return -1;
    return 1;
  }

  public void onCreate()
  {
  }

  /**
   * Any id of 0 or less, or one not found in layer 0, clears the anchor. A found id is attached
   * with zero offsets and size, which clamps this sprite exactly to the anchor's position.
   */
  public void attachToId(int gateKind)
  {
    setAnchorBox(gateKind, 0, 0, 0, 0);
  }

  public void setPosition(int x, int y)
  {
    setWorldX(x);
    setWorldY(y);
  }

  final void setHitBox(int x, int y, int width, int height)
  {
    // A negative size flips the box to start at the other edge. For example, x 10 with width -4
    // becomes x 6 with width 4.
    if (width < 0)
    {
      x += width;
      width = -width;
    }
    if (height < 0)
    {
      y += height;
      height = -height;
    }
    hitBox = new int[4];
    hitBox[0] = x;
    hitBox[1] = y;
    hitBox[2] = width;
    hitBox[3] = height;
  }

  private Sprite2 anchor = null;
  private int[] anchorOffsets = null;
  private int layer = -1;
  private int counter = 0;
  public void setAnchorBox(int targetId, int offsetX, int offsetY, int width, int height)
  {
    Sprite2 sprite = null;
    // The first sprite in layer 0 with a matching id is chosen.
    if (targetId > 0)
    {
      for (sprite = layerHeads[0]; sprite != null; sprite = sprite.next)
      {
        if (sprite.id == targetId)
          break;
      }
    }
    if (sprite == null)
    {
      this.anchor = null;
      this.anchorOffsets = null;
    }
    else
    {
      this.anchor = sprite;

      if (anchorOffsets == null)
        anchorOffsets = new int[6];


      // Offset and size are converted to fixed point, then multiplied by 176 and divided by 240
      // with integer division.
      anchorOffsets[0] = GameState.toFixed(offsetX) * 176 / 240;
      anchorOffsets[1] = GameState.toFixed(offsetY) * 176 / 240;
      anchorOffsets[2] = GameState.toFixed(width) * 176 / 240;
      anchorOffsets[3] = GameState.toFixed(height) * 176 / 240;
      // The anchor position at attach time, which lets followAnchor apply only the anchor's
      // movement since then.
      anchorOffsets[4] = this.anchor.worldX;
      anchorOffsets[5] = this.anchor.worldY;
    }
  }

  public void setAnimationParam(int anim, int loopCount, boolean restart)
  {
    if (animation != null)
      animation.setAnimation(anim, loopCount, restart);
  }

  int id;
  int kind;
  int key;
  int worldX;
  int worldY;
  private int cellX;
  int screenX;
  int screenY;
  final void setFlag(int flag, boolean on)
  {
    if (on)
      flags |= flag;
    else
      flags &= ~flag;
  }

  public void init(int kind, int[] position)
  {
    // All flags are reset, then flag 1 is set so the new sprite counts as moved. position holds x,
    // y and cell in fixed-point units, in that order.
    flags = 0;
    this.kind = kind;
    setWorldX(position[0]);
    setWorldY(position[1]);
    setCellX(position[2]);

    setFlag(1, true);
  }

  public void setOverlay(Sprite sprite)
  {
    if (sprite != null)
    {
      if (overlay == null)
        overlay = new AnimationPlayer();
      overlay.setTileset(sprite);
    }
  }

  AnimationPlayer animation;
  AnimationPlayer overlay;
  int flags;
  int[] args;
  final void setArgs(int[] values, int count)
  {
    // args is always count long and stays all zeros when values is null; a non-null values needs
    // at least count entries.
    args = new int[count];
    if (values != null)
      System.arraycopy(values, 0, args, 0, count);
  }

  private boolean triggered;

  void runScript()
  {
    // Released sprites (flag 4) do nothing, not even advance their animations.
    if (hasFlag(4))
      return;

    this.triggered = false;
    applyAmbient();
    int[] hitBox = this.hitBox;
    // Reactions happen only when a hit box is set and it overlaps the main mover's collision box.
    if ((hitBox != null) && (GameState.overlaps(hitBox, this, GameState.mainMover.collisionBox, GameState.mainMover)))
    {
      triggered = true;
      switch (this.kind)
      {

        case 61:
          int i = this.args[0];
          // Kind 61 uses args[0] as an index into QuestManager.seen. It acts only on a seen entry
          // while key 11 or 5 is pressed. If the mover's args[0] is below ACTIVITY_COST it shows a
          // message; otherwise it stores pendingActivity and switches to transition mode 7,
          // sub-mode 12.
          if ((!QuestManager.seen[i]) || ((!GameCore.isKeyPressed(11)) && (!GameCore.isKeyPressed(5))))
            break;
          GameState.closeMenu();
          if (GameState.mainMover.args[0] < GameState.ACTIVITY_COST)
          {
            String str = GameCore.getTextString(139) + GameState.ACTIVITY_COST;
            if ((i == 1) || (i == 0))
              str = str + GameCore.getTextString(141);
            else
              str = str + GameCore.getTextString(140);
            GameState.showText(str);
            GameState.waitForInput();
            break;
          }
          GameState.pendingActivity = i;
          GameState.buyConfirm = false;
          GameState.setState(GameState.STATE_TRANSITION);
          GameState.mode = 7;
          GameState.subMode = 12;
          break;

        case 60:
          // A press of key 11 or 5 closes the menu, and when exhausted with a nonzero args[0] it
          // shows message 52 and stops. The move below needs no press, only the walk menu state.
          if ((GameCore.isKeyPressed(11)) || (GameCore.isKeyPressed(5)))
          {
            GameState.closeMenu();
            if ((GameState.isExhausted()) && (this.args[0] != 0))
            {
              GameState.showMessage(52);
              GameState.waitForInput();
              break;
            }
            GameState.clearMessage(); 
          }
          if (GameState.menuState == GameState.STATE_WALK) {
            // args[0] 100 enters mode 5, sub-mode 7. A different tier loads it with entry x, y and
            // phase from args[1] to args[3]. The same tier just places the mover at pixel args[1],
            // args[2] with phase args[3].
            if (this.args[0] == 100)
            {
              QuestManager.tier = 100;
              GameState.setState(GameState.STATE_TRANSITION);
              GameState.mode = 5;
              GameState.subMode = 7;
            }
            else if (QuestManager.tier != this.args[0])
            {

              QuestManager.tier = this.args[0];
              QuestManager.entryX = this.args[1];
              QuestManager.entryY = this.args[2];
              QuestManager.entryPhase = this.args[3];
              GameState.mode = 6;
              GameState.subMode = 11;
              GameState.setState(GameState.STATE_TRANSITION);
            }
            else
            {
              GameState.mainMover.setPixelPosition(this.args[1], this.args[2]);
              GameState.mainMover.phase = this.args[3];
              GameState.closeMenu();

            }
          }

          break;

        case 62:
          if ((!GameCore.isKeyPressed(11)) && (!GameCore.isKeyPressed(5)))
            break;
          GameState.closeMenu();
          GameState.pendingDialog = true;
          GameState.selectedGroup = this.args[0];
          break;

        case 63:
          int j = this.args[0];
          if ((!GameCore.isKeyPressed(11)) && (!GameCore.isKeyPressed(5)))
            break;
          GameState.closeMenu();
          // args[0] 1 requests exit through dialog 68. args[0] 0 tries to give a random amount
          // from randomInRange(1, 5), allowed while QuestManager.itemsTaken is below 3.
          switch (j)
          {
            case 1:
              GameState.exitRequested = true;
              GameState.saveRequested = false;
              GameState.showHud = true;
              GameState.openDialog(-1, 68, false);
              break;
            case 0:
              if (QuestManager.itemsTaken >= 3)
              {
                GameState.showMessage(56);
                GameState.waitForInput();
                break;
              }
              int k = GameCore.randomInRange(1, 5);
              String str;
              if (GameState.mainMover.canTakeItem(0, k, false))
              {
                str = GameCore.getTextString(54) + k;
                QuestManager.itemsTaken += 1;
              }
              else
                str = GameCore.getTextString(55);
              GameState.showText(str);
              GameState.waitForInput();
          }

      }

      // triggered is set on every overlap, so dialogText is rewritten each frame the mover stays
      // inside the box.
      if (this.triggered)
      {
        String str = null;
        switch (this.kind)
        {
          default:
            break;

          case 63:
            // Text ids start at 50, so args[0] 1 reads text 51.
            str = GameCore.getTextString(50 + this.args[0]);
            break;

          case 62:
            str = ResourceTable.getText(this.args[0]);
            break;

          case 61:
            int i = this.args[0];
            if (!QuestManager.seen[i])
              break;
            str = GameCore.getTextString(48);
            // Name text ids start at 96, so index 2 appends text 98.
            str = str + GameState.formatText(GameCore.getTextString(96 + i), 2, -1);
            break;
          case 60:
          	str = GameCore.getTextString(47);
          	String tmp;
          	if(str == null)
          		str = "";
          	if(this.args[0] == 100)
          	{
          		tmp = GameCore.getTextString(28);
          		str += GameState.formatText(tmp, 2, -1);
          	}
          	else if(this.args[0] != QuestManager.tier)
          	{
          		// Tier text ids are offset by 12, so tier 3 reads text 15.
          		tmp = GameCore.getTextString(this.args[0] + 12);
          		str += GameState.formatText(tmp, 2, -1);
          	}
          	else
          	{
          		tmp = GameCore.getTextString(29);
          		str += GameState.formatText(tmp, 2,-1);
          	}
          	break;	
        }
        dialogText = str;
      }
    }

    // The anchor is followed every frame, whether or not a hit box is set.
    followAnchor();
  }

  public void setPlayOnce(int anim)
  {
    setOverlayParam(anim, 1, false);
  }

  public void setAnimationParamOn(int anim, int loopCount)
  {
    setAnimationParam(anim, loopCount, true);
  }

  final void setSecondaryBox(int x, int y, int width, int height) {
    // The box is centred on x and ends at y, so a negative height makes it start at y instead.
    if (width < 0)
    {
      width = -width;
    }
    if (height < 0)
    {
      y -= height;
      height = -height;
    }

	  collisionBox = new int[4];
	  // For example, x 20, y 50, width 10, height 8 gives a box at 15, 42 of size 10 by 8.
	  collisionBox[0] = (x - width / 2);
	  collisionBox[1] = (y - height);
	  collisionBox[2] = width;
	  collisionBox[3] = height;
	}

  public void setOverlayParam(int anim, int loopCount, boolean restart)
  {
    if (overlay != null)
      overlay.setAnimation(anim, loopCount, restart);
  }

  public void setAnimation(Sprite sprite)
  {
    if (sprite != null)
    {
      if (this.animation == null)
        this.animation = new AnimationPlayer();
      this.animation.setTileset(sprite);
    }
  }

  Sprite2 next;
  Sprite2 prev;
  int[] hitBox = null;
  int[] collisionBox = null;
  private int[] extraBox = null;

  public void draw()
  {
    // animation is used without a null check here, so a drawn sprite must have one set.
    if ((hasFlag(4)) || (hasFlag(64)))
      return;
    updateScreenPos();
    this.animation.setPosition(this.screenX, screenY);
    this.animation.draw();
    drawOverlay();
    drawCameraMark();
    drawEffects();
  }

  public void setSecondaryParam(int anim, int loopCount)
  {
    setOverlayParam(anim, loopCount, true);
  }

  void unlink()
  {
    // Removing the head (no prev) moves layerHeads to the next sprite. The sprite must still be
    // linked, since its stored layer picks the head.
    if (this.prev != null)
      this.prev.next = this.next;
    else
      layerHeads[this.layer] = this.next;
    if (this.next != null)
      this.next.prev = this.prev;
    this.layer = -1;
    this.next = null;
    this.prev = null;
  }

  public void setPixelPosition(int x, int y)
  {
    setWorldXPixels(x);
    setWorldYPixels(y);
  }

  public boolean isOnScreen()
  {
    boolean onScreen = false;

    int [] bounds;
    // Kinds 15 to 18 always count as on screen.
    if ((this.kind >= 15) && (this.kind <= 18))
    {
      onScreen = true;
    }
    else
    {
      // Bounds are left, top, right and bottom in pixels, tested against a 480 by 320 view.
      // Without bounds only the sprite's origin is tested, in fixed-point units.
      bounds = computeBounds();
      if (bounds == null)
      {
        // Screen extent in fixed-point world units.
        if ((worldX >= GameState.cameraX) && (worldY >= GameState.cameraY) && (worldX <= GameState.cameraX + 122880) && (worldY <= GameState.cameraY + 81920))
          onScreen = true;
      }
      else if ((bounds[2] >= GameState.toPixels(GameState.cameraX)) && (bounds[3] >= GameState.toPixels(GameState.cameraY)) && (bounds[0] <= GameState.toPixels(GameState.cameraX) + 480) && (bounds[1] <= 
        GameState.toPixels(GameState.cameraY) + 320))
      {
        onScreen = true;
      }
    }

    return onScreen;
  }

  public void drawOverlay()
  {
    if (this.overlay == null)
      return;
    if (!this.overlay.isFinished())
    {
      int[] bounds = computeBounds();
      int i = this.screenX;
      // The overlay's top sits at the top of the main frame's bounds. For example, y pixel 100,
      // bounds top 80 and screenY 60 give 40. A finished overlay is dropped.
      int j = this.screenY - (GameState.toPixels(this.worldY) - bounds[1]);
      this.overlay.setPosition(i, j);
      this.overlay.draw();
    }
    else
    {
      this.overlay = null;
    }
  }

  public void followAnchor()
  {
    if (anchor == null)
      return;
    if (anchor.hasFlag(4))
    {
      // A released anchor is detached; attachToId(-1) also clears the offsets, so the block below
      // is skipped.
      attachToId(-1);
    }

    if (anchorOffsets != null)
    {
      // The sprite first moves by the anchor's motion since the last frame, then is clamped into
      // anchor + offset to anchor + offset + size. For example, anchor x 1000, offset 200, width
      // 100 and x 1400 clamp to 1300.
      int dx = anchor.worldX - anchorOffsets[4];
      int dy = anchor.worldY - anchorOffsets[5];

      this.worldX += dx;
      this.worldY += dy;
      anchorOffsets[4] = anchor.worldX;
      anchorOffsets[5] = anchor.worldY;

      int minX = anchor.worldX + anchorOffsets[0];
      int minY = anchor.worldY + anchorOffsets[1];
      
      int x = GameCore.minOf(GameCore.maxOf(minX, this.worldX), minX + anchorOffsets[2]);
      int y = GameCore.minOf(GameCore.maxOf(minY, this.worldY), minY + anchorOffsets[3]);

      setPosition(x, y);
    }
  }
  
  final void setArg(int index, int value)
  {
    // An index outside args, or args being null, is ignored.
    if ((this.args != null) && (index >= 0) && (index < this.args.length))
      this.args[index] = value;
  }

  public void drawCameraMark()
  {
    // The marker is drawn only for QuestManager.lastHit with a hit box, centred on that box in
    // screen pixels.
    if ((this != QuestManager.lastHit) || (hitBox == null)) {
      return;
    }
    int centerX=hitBox[0] + this.screenX + hitBox[2] / 2;
    int centerY=hitBox[1] + this.screenY + hitBox[3] / 2;

    int[] bounds = new int[4];
    GameState.cameraPlayer.tileset.measureBoundsWithFlags(bounds, 0, 0, 0, 0, 0);
    // Transform 2 is used when the marker's width from the centre would pass the 480-pixel right
    // edge; otherwise transform 0 is used.
    if (bounds[2] + centerX - bounds[0] > 480)
      GameState.cameraPlayer.setTransform(2);
    else
      GameState.cameraPlayer.setTransform(0);
    GameState.cameraPlayer.setPosition(centerX, centerY);
    GameState.cameraPlayer.update(GameState.frameDelta);
    GameState.cameraPlayer.draw();
  }

  public void drawEffects()
  {
    if (this.kind == 60)
    {
      // Kind 60 reads args[4], kind 12 args[0] and kind 64 args[1]. A value of 1 paints frame 3 of
      // sprites[10] at the top of the bounds. Kinds 12 and 64 skip the sprite that is
      // GameState.focusSprite.
      boolean selected = this.args[4] == 1;
      if (selected)
      {
        int[] bounds = computeBounds();
        int x = this.screenX;
        int y = this.screenY - (GameState.toPixels(this.worldY) - bounds[1]);
        GameState.sprites[10].paintFrameWithFlags(GameCore.currentGraphics, 3, 0, x, y, 0);
      } 
    }
    else if (this.kind == 12)
    {
      boolean flag = this.args[0] == 1;

      if ((!flag) || (this == GameState.focusSprite))
        return;
      int[] bounds = computeBounds();
      int x = this.screenX;
      int y = this.screenY - (GameState.toPixels(this.worldY) - bounds[1]);
      GameState.sprites[10].paintFrameWithFlags(GameCore.currentGraphics, 3, 0, x, y, 0);
    }
    else if (this.kind == 64)
    {
      boolean flag = this.args[1] == 1;
      if ((!flag) || (this == GameState.focusSprite))
        return;
      int[] bounds = computeBounds();
      int x = this.screenX;
      int y = this.screenY - (GameState.toPixels(this.worldY) - bounds[1]);
      GameState.sprites[10].paintFrameWithFlags(GameCore.currentGraphics, 3, 0, x, y, 0);
    }
  }

  final void setWorldXPixels(int x)
  {
    setWorldX(GameState.toFixed(x));
  }

  final void setWorldYPixels(int y)
  {
    setWorldY(GameState.toFixed(y));
  }

  public int[] computeBounds()
  {
    // Null without an animation, a tileset or a non-negative current animation; otherwise the
    // shared scratch array.
    if ((this.animation == null) || (this.animation.tileset == null) || (this.animation.getAnimation() < 0))
      return null;

    this.animation.tileset.measureBoundsWithFlags(scratch, this.animation.getAnimation(), this.animation.getFrame(), GameState.toPixels(this.worldX), GameState.toPixels(this.worldY), this.animation.transform);

    return scratch;
  }

  void release()
  {
    // Only sprites with a collision box are passed to GameState.release. Flag 4 then stops
    // runScript and draw.
    if (this.collisionBox != null)
      GameState.release(this, 1);
    setFlag(4, true);
  }

  final void setCellXPixelsFrom(int value)
  {
    setCellX(GameState.toFixed(value));
  }

  final boolean hasFlag(int flag)
  {
    return (flags & flag) != 0;
  }

  final int getPixelX()
  {
    return GameState.toPixels(worldX);
  }


  final int getPixelY()
  {
    return GameState.toPixels(worldY);
  }


  final int applyAmbient()
  {
    // Both players advance by the same frame delta, which is also returned.
    int dt = GameState.frameDelta;
    if (this.animation != null)
    {
      this.animation.update(dt);
    }

    if (this.overlay != null)
    {
      this.overlay.update(dt);
    }
    return dt;
  }

  final void setHidden()
  {
    setFlag(8, true);
  }

  final void clearHidden()
  {
    setFlag(8, false);
  }

  final boolean isHidden()
  {
    return hasFlag(8);
  }

  final boolean isFrozen()
  {
    return hasFlag(4);
  }


  final void updateScreenPos()
  {
    // The camera offset comes from AnimationPlayer, not from GameState.cameraX.
    this.screenX = (GameState.toPixels(this.worldX) - AnimationPlayer.getCameraX());
    this.screenY = (GameState.toPixels(this.worldY) - AnimationPlayer.getCameraY());
  }
}
