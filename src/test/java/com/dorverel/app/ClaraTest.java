package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaraTest {

	@Test
	public void clarasQuestEndsDoneAndMarksTheParksActivitySpot() throws Exception {
		Device device = new Device();
		device.startGame(false);
		GateTest.travelToThePark(device);
		device.settle();

		Sprite2 clara = Sprite2.findByType(62, 2);
		GameState.mainMover.setPixelPosition(clara.getPixelX(), clara.getPixelY());
		device.frame();
		device.key("FIRE");
		assertTrue(QuestManager.isActive());
		QuestTest.okUntil(device, () -> !QuestManager.isActive());
		device.frame();

		// her quest is done, and it revealed the park's activity spot with its marker
		assertEquals(2, QuestManager.states[3]);
		assertTrue(QuestManager.seen[2]);
		Sprite2 spot = Sprite2.findByType(61, 2);
		assertEquals(QuestManager.spotMarkers[2], spot.overlay.getAnimation());

		// talking to her again shows her footer, read to its end and dismissed
		QuestTest.okUntil(device, () -> QuestManager.message != null);
		device.frames(60);
		device.key("FIRE");
		assertTrue(QuestManager.message == null);
		// Boris's quiz in the town then reveals its first line from the start
		GateTest.standOn(Sprite2.findByType(60, 1));
		device.until(() -> QuestManager.tier == 1 && GameState.menuState == GameState.STATE_WALK, 200);
		device.settle();
		HomeTest.use(device, Sprite2.findByType(62, 1));
		assertTrue(QuestManager.isActive());
		java.lang.reflect.Field textPos = QuestManager.class.getDeclaredField("textPos");
		textPos.setAccessible(true);
		assertTrue(textPos.getInt(null) <= 2);
	}
}
