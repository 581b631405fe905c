package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorverel.font.AnimationPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkTest {

	@Test
	public void playerWalksWallsStopHimAndMessagesWaitForOk() {
		Device device = new Device();
		device.startGame(false);
		PlayerSprite player = GameState.mainMover;
		// A new game starts at tier 0.
		assertEquals(0, QuestManager.tier);
		assertNotNull(player);

		int x = player.getPixelX();
		device.hold("RIGHT", 20);
		assertTrue(player.getPixelX() > x);
		assertEquals(1, player.phase);
		// The game keeps the camera's x in fixed point, so the animation player's value is
		// converted to compare.
		assertEquals(GameState.toFixed(AnimationPlayer.getCameraX()), GameState.cameraX);

		// home's wall line is tile row 16 (y 256..271), from x 128 to 335
		player.setPixelPosition(200, 290);
		device.hold("UP", 40);
		assertEquals(0, player.phase);
		// Row 272 is the first below the wall; he stays at least 8 pixels under it.
		assertTrue(player.getPixelY() >= 272 + 8);
		// A box over rows 260..265 is inside the wall; one over 280..285 is clear.
		assertTrue(GameState.isBlocked(false, 200, 260, 210, 265));
		assertFalse(GameState.isBlocked(false, 200, 280, 210, 285));

		// standing on a character shows his name
		Sprite2 anna = Sprite2.findByType(62, 0);
		player.setPixelPosition(anna.getPixelX(), anna.getPixelY());
		device.frames(2);
		assertEquals("Anna", Sprite2.dialogText);

		// a message box holds the world until OK
		GameState.showMessage(52);
		x = player.getPixelX();
		// With the message open, a held key must not move him.
		device.hold("LEFT", 10);
		assertEquals(x, player.getPixelX());
		device.key("FIRE");
		device.hold("LEFT", 10);
		assertTrue(player.getPixelX() < x);

		// the licence check has run and refused: no key is shipped
		assertEquals(1, GameState.licenseState);

		// with sound off nothing plays and no player is made
		SoundManager.play(1);
		assertTrue(device.players.isEmpty());
	}
}
