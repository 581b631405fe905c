/*
 * Drives the tank battle end to end on a simulated device. It starts the game and marks spot 0 as
 * seen. startBattle walks the player onto the spot and presses FIRE. The test then drives the
 * tank, wins by forcing the enemy count to zero and checks the return home. With energy spent, the
 * spot refuses. A second battle is lost to a shell built by hand. All steps share GameState's
 * static fields, so their order matters: each battle starts from the walk state the one before it
 * left.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorverel.font.GameCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {

	/**
	 * Moves the player onto the spot of type 61 with argument 0 and presses FIRE, then settles so
	 * the battle's first keys are not ignored.
	 */
	private static void startBattle(Device device) {
		Sprite2 spot = Sprite2.findByType(61, 0);
		GameState.mainMover.setPixelPosition(spot.getPixelX(), spot.getPixelY());
		device.frame();
		device.key("FIRE");
		device.until(() -> GameState.menuState == GameState.STATE_BATTLE, 200);
		device.settle();
	}

	/**
	 * The first unfrozen sprite of kind 15 in the layer-0 list, or null when every such sprite is
	 * frozen.
	 */
	private static Sprite2 enemy() {
		for (Sprite2 s = Sprite2.layerHeads[0]; s != null; s = s.next) {
			if (s.kind == 15 && !s.isFrozen()) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void anActivitySpotStartsTheTankBattleAndItsEndReturnsHome() {
		Device device = new Device();
		device.startGame(false);
		// Without this the spot is not yet revealed.
		QuestManager.seen[0] = true;
		startBattle(device);
		Mover tank = GameState.playerTank;
		assertNotNull(tank);
		assertEquals(3, GameState.enemiesLeft);

		// the tank drives with the arrows; walls and other tanks block, its own box does not
		int x = tank.getPixelX();
		device.hold("RIGHT", 8);
		assertTrue(tank.getPixelX() > x);
		// The box is 13 pixels square from the tank's own position, so it covers only the tank
		// itself.
		assertFalse(GameState.isBlocked(true, tank.getPixelX(), tank.getPixelY(), tank.getPixelX() + 13, tank.getPixelY() + 13));
		assertTrue(GameState.isBlocked(true, 0, 150, 13, 163));
		Sprite2 enemy = enemy();
		// A box 5 pixels right of the enemy still overlaps it, so the enemy blocks.
		assertTrue(GameState.isBlocked(true, enemy.getPixelX() + 5, enemy.getPixelY(), enemy.getPixelX() + 18, enemy.getPixelY() + 13));

		// its shell hits an enemy, which explodes: one fewer, 100 points
		device.key("FIRE");
		assertNotNull(tank.shell);
		// The shell is placed inside the enemy rather than flown there, so the hit comes within a
		// few frames.
		tank.shell.setPixelPosition(enemy.getPixelX() + 5, enemy.getPixelY() + 5);
		device.until(() -> GameState.enemiesLeft == 2, 100);
		assertEquals(100, GameState.score);

		// all enemies gone: won, back at the spot with the result shown
		GameState.enemiesLeft = 0;
		device.until(() -> GameState.menuState == GameState.STATE_WALK, 200);
		device.settle();
		assertEquals(0, QuestManager.tier);
		assertTrue(GameState.messageText.startsWith(GameCore.getTextString(GameState.BATTLE_WON)));
		// One battle has cost ACTIVITY_COST energy; that drop is what makes the spot refuse below.
		assertEquals(GameState.ENERGY_START - GameState.ACTIVITY_COST, GameState.mainMover.args[0]);
		device.key("FIRE");

		// with less than 40 energy the spot says so
		Sprite2 spot = Sprite2.findByType(61, 0);
		GameState.mainMover.setPixelPosition(spot.getPixelX(), spot.getPixelY());
		device.frame();
		device.key("FIRE");
		assertTrue(GameState.messageText.startsWith(GameCore.getTextString(139)));
		device.key("FIRE");

		// an enemy shell destroys the player's tank: lost
		GameState.mainMover.args[0] = 50;
		startBattle(device);
		tank = GameState.playerTank;
		PatrolSprite shell = (PatrolSprite) PatrolSprite.create(17, 2, new int[] {0, 0, 0});
		shell.setAnimation(GameState.sprites[35]);
		shell.setSecondaryBox(0, 0, 4, 4);
		// The owner is an enemy, so the shell counts as enemy fire against the player's tank.
		shell.setOwner((Mover) enemy());
		shell.setPixelPosition(tank.getPixelX() + 5, tank.getPixelY() + 5);
		// The first wait ends on the tank's loss; the second waits for the return to walking.
		device.until(() -> GameState.playerTank == null || GameState.menuState != GameState.STATE_BATTLE, 100);
		device.until(() -> GameState.menuState == GameState.STATE_WALK, 200);
		assertNull(GameState.playerTank);
		assertTrue(GameState.messageText.startsWith(GameCore.getTextString(GameState.BATTLE_LOST)));
	}
}
