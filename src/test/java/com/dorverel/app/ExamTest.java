/*
 * Covers Boris's quiz. The first test reaches him in the town and lets the 12-second timer answer
 * one question. It answers nine wrongly, pays 1500 money to retry, answers all ten rightly and
 * declines a further try to collect the rewards. The second test loads a hand-built record and
 * checks which stage supplies the swapped-in question.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorverel.font.GameCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamTest {

	/**
	 * Waits for the question's soft labels, optionally moves the choice, then confirms with FIRE.
	 */
	private static void answer(Device device, String key) {
		device.until(() -> GameState.softLabels != null, 100);
		if (key != null) {
			device.key(key);
		}
		device.key("FIRE");
		device.frame();
	}

	@Test
	public void borissExamTimesOutAsksToRetryForMoneyAndRewardsTheScore() {
		Device device = new Device();
		device.startGame(false);
		GameState.mainMover.setPixelPosition(Sprite2.findByType(60, 1).getPixelX(), 196);
		device.until(() -> QuestManager.tier == 1 && GameState.menuState == GameState.STATE_WALK, 200);
		device.settle();
		Sprite2 boris = Sprite2.findByType(62, 1);
		GameState.mainMover.setPixelPosition(boris.getPixelX(), boris.getPixelY());
		device.frame();
		device.key("FIRE");
		QuestTest.okUntil(device, () -> GameState.softLabels != null);

		// left alone, a question takes its first option (the right answer) after 12 seconds
		long start = System.currentTimeMillis();
		device.until(() -> QuestManager.progress[1] == 1, 2000);
		// 11000 rather than 12000 leaves slack for frame timing.
		assertTrue(System.currentTimeMillis() - start >= 11000);
		// DOWN moves off the first, right option, so progress stays at 1.
		for (int i = 0; i < 9; i++) {
			answer(device, "DOWN");
		}
		assertEquals(1, QuestManager.progress[1]);

		// the score, and a retry for 1500 money
		QuestTest.okUntil(device, () -> GameState.promptId == 299);
		// Exactly the retry price, so accepting leaves 0.
		assertEquals(1500, GameState.playerStats.attributes[4]);
		device.key("FIRE");
		device.until(() -> QuestManager.isActive() && GameState.promptId == 0, 10);
		assertEquals(0, GameState.playerStats.attributes[4]);
		assertEquals(0, QuestManager.progress[1]);

		QuestTest.okUntil(device, () -> GameState.softLabels != null);
		// A null key confirms the first option, right every time: 10 of 10.
		for (int i = 0; i < 10; i++) {
			answer(device, null);
		}
		assertEquals(10, QuestManager.progress[1]);
		// no money for another try: the shop prompt; no ends the exam with its rewards
		QuestTest.okUntil(device, () -> GameState.promptId == 299);
		device.key("FIRE");
		// With no money left, prompt 300 follows; SOFT2 answers no.
		device.until(() -> GameState.promptId == 300, 10);
		device.key("SOFT2");
		device.until(() -> QuestManager.states[1] == 2, 10);
		assertEquals(1, GameState.playerStats.items[18]);
		assertEquals(2, GameState.playerStats.attributes[1]);
		assertEquals(3, GameState.playerStats.groupPoints[1]);
	}

	@Test
	public void theSwappedInQuestionComesFromTheStageThatHasTwentyQuestions() {
		// a record whose first quiz stage has no questions and whose second has twenty
		byte[] data = new byte[21 + 1 + 6 + 3 + 20 * 4 + 10];
		// data[21] is 2, and the byte six past its successor's end is 20.
		data[21] = 2;
		data[21 + 1 + 6 + 2] = 20;
		for (int i = 0; i < 20; i++) {
			// Each question is 4 bytes; its first byte is its id, 0 to 19 here.
			data[21 + 1 + 6 + 3 + i * 4] = (byte) i;
		}
		LevelData2 record = new LevelData2();
		record.load(data);
		// A fixed seed makes the pick repeatable.
		GameCore.seedRandom(1);
		assertTrue(record.hasLargeStage());
		// Any id from 10 up, of the twenty written, passes.
		assertTrue(record.getPickedSlot().id >= 10);
	}
}
