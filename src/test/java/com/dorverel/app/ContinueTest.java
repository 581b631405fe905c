/*
 * Checks that a saved game is loaded on start. A save record is written byte by byte in the order
 * the loader reads it. Then the game starts and the test checks that tier, position, energy, an
 * item count, a quest state and itemsTaken come back.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;

import com.dorverel.font.GameCore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinueTest {

	@Test
	public void aSavedGameGoesOnWhereItWasSaved() throws Exception {
		// a game saved in the town at (300, 150) with 4 of item 16 and record 2 done
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Tier 1, x 300, y 150, then 2, energy 70 and 0.
		for (int v : new int[] {1, 300, 150, 2, 70, 0}) {
			out.writeInt(v);
		}
		// 33 counts, where index 16 holds 4 and reappears as items[16].
		for (int i = 0; i < 24 + 6 + 3; i++) {
			out.writeInt(i == 16 ? 4 : 0);
		}
		for (int i = 0; i < 10; i++) {
			out.writeBoolean(false);
		}
		out.writeInt(1);
		out.writeInt(15);
		// Fifteen records of four ints and a flag, record 2 with state 2.
		for (int i = 0; i < 15; i++) {
			out.writeInt(i == 2 ? 2 : 1);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(1);
			out.writeBoolean(i == 2);
		}
		// Set before any activity exists, so saveRecord can reach app storage.
		AppContext.context = RuntimeEnvironment.getApplication();
		GameCore.saveRecord(GameState.SAVE_NAME, bytes.toByteArray());

		Device device = new Device();
		device.startGame(false);
		assertEquals(1, QuestManager.tier);
		assertEquals(300, GameState.mainMover.getPixelX());
		assertEquals(150, GameState.mainMover.getPixelY());
		assertEquals(70, GameState.mainMover.args[0]);
		assertEquals(4, GameState.playerStats.items[16]);
		assertEquals(2, QuestManager.states[2]);
		assertEquals(1, QuestManager.itemsTaken);
	}
}
