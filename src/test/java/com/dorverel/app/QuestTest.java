package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestTest {

	/** Presses OK until the condition holds. */
	static void okUntil(Device device, java.util.function.BooleanSupplier condition) {
		// At most 60 presses; if the condition still fails, the assertion below fails the test.
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			device.key("FIRE");
			device.frame();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void annasQuestRunsItsDialogueChoiceRewardsAndUnlock() {
		Device device = new Device();
		device.startGame(false);
		Sprite2 anna = Sprite2.findByType(62, 0);
		// She carries an overlay from the start of the game.
		assertNotNull(anna.overlay);
		// Standing on her for a frame makes her the one OK talks to.
		GameState.mainMover.setPixelPosition(anna.getPixelX(), anna.getPixelY());
		device.frame();
		device.key("FIRE");
		// Pressing OK on her starts the quest.
		assertTrue(QuestManager.isActive());

		// the dialogue steps on with OK until her question
		okUntil(device, () -> GameState.softLabels != null);
		// the second option, Tulips: progress 1, standing 0, level 0
		device.key("DOWN");
		device.key("FIRE");
		assertEquals(1, QuestManager.progress[0]);
		assertEquals(0, QuestManager.levels[0]);
		okUntil(device, () -> !QuestManager.isActive());
		assertTrue(QuestManager.done[0][0]);
		assertEquals(0, QuestManager.states[0]);
		// her line revealed the home's activity spot
		assertTrue(QuestManager.seen[0]);

		// reaching the town finishes the quest: rewards, the unlock and the next-quest message
		GameState.mainMover.setPixelPosition(Sprite2.findByType(60, 1).getPixelX(), 196);
		// Up to 200 frames for the ending messages to run and walking to resume.
		device.until(() -> QuestManager.tier == 1 && GameState.menuState == GameState.STATE_WALK, 200);
		assertEquals(2, QuestManager.states[0]);
		assertEquals(1, GameState.playerStats.items[16]);
		assertEquals(2, GameState.playerStats.attributes[2]);
		assertEquals(5, GameState.playerStats.groupPoints[0]);
		assertTrue(GameState.messageText.contains("Item 16"));
		// The next quest becomes open, in state 0.
		assertEquals(0, QuestManager.states[2]);
		assertEquals("Next quest: Anna has something for you", GameState.hudMessage);
		device.settle();
		device.key("FIRE");

		// the quest log opens and closes with the left soft key
		device.key("SOFT1");
		assertEquals(GameState.MENU_LOG, GameState.activeMenu.id);
		assertFalse(GameState.activeMenu.isClosed());
		// The same key closes the log it opened.
		device.key("SOFT1");
		assertTrue(GameState.activeMenu.isClosed());
	}
}
