/*
 * Checks gates. The test stands the player on home's gate to the town and checks where he lands
 * and which way he faces. Then it uses a gate within the town, which only moves him with no
 * transition. Last it uses the gate with argument 100, which opens the travel map, and picks the
 * park. travelToThePark and standOn are shared with other tests, which depend on their key
 * sequence and placement.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GateTest {

	static void standOn(Sprite2 gate) {
		// Four pixels above the gate's position, where stepping onto it is detected.
		GameState.mainMover.setPixelPosition(gate.getPixelX(), gate.getPixelY() - 4);
	}

	/** The gate to 100 opens the travel map; choosing the park travels there. */
	static void travelToThePark(Device device) {
		standOn(Sprite2.findByType(60, 100));
		device.until(() -> GameState.menuState == GameState.STATE_TRAVEL, 200);
		device.settle();
		// Two DOWNs move the map's choice to the park before FIRE confirms it.
		device.key("DOWN");
		device.key("DOWN");
		device.key("FIRE");
		device.until(() -> GameState.menuState == GameState.STATE_WALK, 200);
	}

	@Test
	public void gatesTakeThePlayerToTheirPlaceAndTheTravelMap() {
		Device device = new Device();
		device.startGame(false);

		// home's gate to the town puts him at the town's (100, 200), facing right
		standOn(Sprite2.findByType(60, 1));
		// The gate must start a transition within 5 frames, not just move him.
		device.until(() -> GameState.menuState == GameState.STATE_TRANSITION, 5);
		device.until(() -> GameState.menuState == GameState.STATE_WALK, 200);
		assertEquals(1, QuestManager.tier);
		assertEquals(100, GameState.mainMover.getPixelX());
		assertEquals(200, GameState.mainMover.getPixelY());
		// 1 is the test's own sign for facing right.
		assertEquals(1, GameState.mainMover.phase);
		assertNotNull(Sprite2.findByType(62, 1));

		// the town's gate within the town only moves him
		Sprite2 within = null;
		// Keeps the last match in the list, not the first.
		for (Sprite2 s = Sprite2.layerHeads[0]; s != null; s = s.next) {
			if (s.kind == 60 && s.args[0] == 1) {
				within = s;
			}
		}
		standOn(within);
		// Two frames are enough for the move, and the state must still be walking.
		device.frames(2);
		assertEquals(GameState.STATE_WALK, GameState.menuState);
		assertEquals(500, GameState.mainMover.getPixelX());
		assertEquals(300, GameState.mainMover.getPixelY());

		travelToThePark(device);
		assertEquals(2, QuestManager.tier);
		assertNotNull(Sprite2.findByType(62, 2));
	}
}
