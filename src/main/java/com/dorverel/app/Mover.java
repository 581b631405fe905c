/*
 * Moves a 14-pixel square tank sprite each frame: kind 16 is steered by keys, kind 15 wanders by
 * itself, and each fires at most one PatrolSprite shot at a time. runScript is the per-frame entry
 * point. It picks a direction, asks canMove whether the shifted box is free, then steps with move
 * or snaps to the 8-pixel grid with alignToGrid. phase carries a tank from its spawn animation (0)
 * through movement (2) to its death animation (3). GameState.playerTank, enemiesLeft and score are
 * changed here when tanks die.
 */
package com.dorverel.app;

import com.dorverel.font.GameCore;

/**
 * Movable sprite entity (player or enemy)
 */
public final class Mover extends Sprite2 {
    /**
     * True only for kind 16. It selects 3-pixel steps instead of 1 and the first animation block
     * instead of the one starting at 22.
     */
    private boolean large;
    /**
     * Facing: 0 up, 1 right, 2 down, 3 left.
     */
    private int direction;
    private int animationSet;
    /**
     * The tank's current shot, or null once that shot has left its layer list.
     */
    PatrolSprite shell;
    /**
     * 0 while spawning, 1 once an enemy's spawn animation ends, 2 after any step, 3 while dying;
     * ambient handling runs in every phase except 1.
     */
    int phase;

    /**
     * Create a new Mover sprite
     *
     * @param kind sprite type
     * @param layer layer index
     * @param params initial parameters
     * @return the created Mover instance
     */
    public static Sprite2 create(int kind, int layer, int[] params) {
        Mover mover = new Mover();
        mover.init(kind, params);
        insertIntoLayer(mover, layer);
        // large is set after init and insertIntoLayer, so those calls run while it still holds
        // false.
        mover.large = kind == 16;
        return mover;
    }

    /**
     * Choose movement direction (0=up, 1=right, 2=down, 3=left)
     */
    private void chooseDirection(boolean forced) {
        // A forced call always draws a new direction. Otherwise a new one is drawn only when
        // nextRandom() % 50 is zero, and the current animation is simply refreshed.
        if (forced || GameCore.nextRandom() % 50 != 0) {
            if (forced) {
                direction = GameCore.randomInRange(0, 4);
            }
            updateAnimation();
            return;
        }
        direction = GameCore.randomInRange(0, 4);
        updateAnimation();
    }

    /**
     * Check whether moving in the given direction is free
     */
    private boolean canMove(int dir) {
        // Tests the 14x14 box moved by one step. For example, a small tank at (20,30) facing right
        // tests x 21..34, y 30..43.
        int x = getPixelX();
        int y = getPixelY();
        int right = x + 14 - 1;
        int bottom = y + 14 - 1;
        int size = large ? 3 : 1;

        switch (dir) {
            case 0:
                bottom -= size;
                y -= size;
                break;
            case 1:
                x += size;
                right += size;
                break;
            case 2:
                bottom += size;
                y += size;
                break;
            case 3:
                x -= size;
                right -= size;
                break;
        }

        return !GameState.isBlocked(true, x, y, right, bottom);
    }

    /**
     * Move in given direction
     */
    private void move(int dir) {
        phase = 2;
        // Moves by the world offset GameState.offsetFor gives for 3 pixels (large) or 1 pixel.
        int amount = GameState.offsetFor(large ? 3 : 1);

        switch (dir) {
            case 0:
                worldY -= amount;
                break;
            case 1:
                worldX += amount;
                break;
            case 2:
                worldY += amount;
                break;
            case 3:
                worldX -= amount;
                break;
        }
    }

    /**
     * Update animation for current direction
     */
    private void updateAnimation() {
        if (direction < 0 || direction >= 4) {
            System.out.println("wrogn dir!!!!");
        }
        int baseAnim = large ? 0 : 22;
        // Four animations per set. A small tank in set 1 facing left plays 22 + 3 + 0 = 25.
        int animIndex = baseAnim + direction + (animationSet - 1) * 4;
        animation.play(animIndex);
    }

    /**
     * Fire a shot
     */
    private void fireShot() {
        // Only one shot can be live at a time. A shot is treated as finished once it is unlinked
        // from both neighbours; a lone shot heading its layer has none and is still live.
        if (shell == null || (shell.prev == null && shell.next == null && layerHeads[2] != shell)) {
            // The shot starts at the tank's world position on layer 2, with a 4x4 hit box and the
            // tank's facing. Only the large tank plays sound 10.
            shell = (PatrolSprite) PatrolSprite.create(17, 2,
                    new int[] {worldX, worldY, 0});
            shell.setAnimation(GameState.sprites[35]);
            shell.setAnimationParamOn(direction + 32, -1);
            shell.setSecondaryBox(0, 0, 4, 4);
            shell.onCreate();
            shell.setDirection(direction);
            shell.setOwner(this);
            if (large) {
                SoundManager.play(10);
            }
        }
    }

    /**
     * Align position to grid
     */
    private void alignToGrid() {
        int x = getPixelX();
        int y = getPixelY();

        // Near a border the tank is clamped to a fixed pixel edge (10, or 450 and 288 minus the
        // 14-pixel size), and only the first matching clamp is applied in one call.
        if (x <= 10) {
            setWorldXPixels(10);
            return;
        }
        if (x + 14 >= 450) {
            setWorldXPixels(436);
            return;
        }
        if (y <= 10) {
            setWorldYPixels(10);
            return;
        }
        if (y + 14 >= 288) {
            setWorldYPixels(274);
            return;
        }

        // Otherwise the leading edge snaps to the 8-pixel grid. For example, x = 21 facing left
        // gives offsetX 5, so the tank moves to 16. Facing right, x + 14 = 35 leaves rightPadding
        // 5, so the right edge reaches 40.
        int col = x / 8;
        int row = y / 8;
        int offsetX = x - col * 8;
        int offsetY = y - row * 8;
        x += 14;
        int rightOffset = x % 8;
        int rightPadding = rightOffset == 0 ? 0 : 8 - rightOffset;
        y += 14;
        int bottomOffset = y % 8;
        int bottomPadding = bottomOffset == 0 ? 0 : 8 - bottomOffset;

        switch (direction) {
            case 0:
                if (offsetY != 0) {
                    worldY -= GameState.offsetFor(offsetY);
                }
                break;
            case 1:
                if (rightPadding != 0) {
                    worldX += GameState.offsetFor(rightPadding);
                }
                break;
            case 2:
                if (bottomPadding != 0) {
                    worldY += GameState.offsetFor(bottomPadding);
                }
                break;
            case 3:
                if (offsetX != 0) {
                    worldX -= GameState.offsetFor(offsetX);
                }
                break;
        }
    }

    /**
     * Initialize the Mover after creation
     */
    @Override
    public final void onCreate() {
        animationSet = 1;
        phase = 0;

        // The player tank spawns facing up and an enemy spawns facing down. Other kinds keep
        // direction 0.
        if (kind == 16) {
            direction = 0;
        } else if (kind == 15) {
            direction = 2;
        }
    }

    @Override
    final void runScript() {
        // A frozen tank removes itself at once; unlink also drops its shot reference.
        if (isFrozen()) {
            unlink();
            return;
        }

        if (phase == 2 || phase == 3 || phase == 0) {
            applyAmbient();
        }

        // Forgets a shot that has been unlinked so that fireShot can create a new one.
        if (shell != null && shell.prev == null && shell.next == null && layerHeads[2] != shell) {
            shell = null;
        }

        if (kind == 16) {
            // A player tank that is no longer GameState.playerTank removes itself.
            if (this != GameState.playerTank) {
                unlink();
                return;
            }

            // Phase 3 is the dying animation. When it ends, playerTank and playerTankAlive are
            // cleared.
            if (phase == 3) {
                if (animation.isFinished()) {
                    GameState.playerTank = null;
                    release();
                    unlink();
                    GameState.playerTankAlive = false;
                }
                return;
            }

            // Turns and firing follow the highest pressed key. Key pairs 1/8, 4/12, 2/14 and 3/10
            // turn the tank up, right, down and left, and 5/11 fires.
            switch (GameCore.highestPressedKey()) {
                case 1:
                case 8:
                    direction = 0;
                    updateAnimation();
                    break;
                case 5:
                case 11:
                    fireShot();
                    break;
                case 2:
                case 14:
                    direction = 2;
                    updateAnimation();
                    break;
                case 3:
                case 10:
                    direction = 3;
                    updateAnimation();
                    break;
                case 4:
                case 12:
                    direction = 1;
                    updateAnimation();
                    break;
            }

            // Held keys are checked in the order up, right, down, left, and only the first held
            // key moves the tank in a frame. A blocked move snaps the tank to the grid instead.
            if (GameCore.isKeyHeld(1) || GameCore.isKeyHeld(8)) {
                if (canMove(0)) {
                    move(0);
                } else {
                    alignToGrid();
                }
            } else if (GameCore.isKeyHeld(4) || GameCore.isKeyHeld(12)) {
                if (canMove(1)) {
                    move(1);
                } else {
                    alignToGrid();
                }
            } else if (GameCore.isKeyHeld(2) || GameCore.isKeyHeld(14)) {
                if (canMove(2)) {
                    move(2);
                } else {
                    alignToGrid();
                }
            } else if (GameCore.isKeyHeld(3) || GameCore.isKeyHeld(10)) {
                if (canMove(3)) {
                    move(3);
                } else {
                    alignToGrid();
                }
            }

            // The looped sound 11 plays only while one of keys 8, 10, 12 or 14 is held; keys 1 to
            // 4 move the tank silently.
            if (GameCore.isKeyHeld(10) || GameCore.isKeyHeld(8)
                    || GameCore.isKeyHeld(12) || GameCore.isKeyHeld(14)) {
                SoundManager.playLooped(11);
            } else {
                SoundManager.stop(11);
            }

        } else {
            // An enemy stays in place until its spawn animation finishes, then enters phase 1.
            if (phase == 0) {
                if (animation.isFinished()) {
                    phase = 1;
                }
                return;
            }

            if (phase != 3) {
                // A blocked enemy snaps to the grid and draws a new direction. It then still has
                // the 1-in-50 chance of another turn and fires when randomInRange returns 5.
                if (canMove(direction)) {
                    move(direction);
                } else {
                    alignToGrid();
                    chooseDirection(true);
                }

                chooseDirection(false);

                int r = GameCore.randomInRange(0, 20);
                if (r == 5) {
                    fireShot();
                }
            }

            // Only kind 15 can be hit by the player's shot. The hit is found by checking whether
            // the enemy's 14-pixel box overlaps the shot's 4-pixel box.
            if (kind == 15) {
                if (phase != 3) {
                    if (GameState.playerTank != null && GameState.playerTank.shell != null) {
                        int x = getPixelX();
                        int y = getPixelY();
                        int ox = GameState.playerTank.shell.getPixelX();
                        int oy = GameState.playerTank.shell.getPixelY();

                        // A hit from the player's 4-pixel shot starts the death animation and
                        // clears the shell reference. When that animation finishes, enemiesLeft
                        // drops by one and 100 points are added.
                        if (GameCore.rectOverlaps(x, y, x + 14, y + 14, ox, oy, ox + 4, oy + 4)) {
                            animation.startAnimation(36, 1);
                            phase = 3;
                            GameState.playerTank.shell = null;
                        }
                    }
                    return;
                }

                // Runs only in phase 3, on the frame the death animation ends.
                if (animation.isFinished()) {
                    release();
                    unlink();
                    GameState.enemiesLeft--;
                    GameState.score += 100;
                }
            }
        }
    }

    @Override
    public final void draw() {
        super.draw();
    }

    /**
     * Clearing shell here means a tank that leaves its layer holds no shot.
     */
    @Override
    public final void unlink() {
        super.unlink();
        shell = null;
    }
}
