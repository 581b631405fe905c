/*
 * Round-trips a save and checks that bad data and failed writes do not destroy it. Position, an
 * item count, a quest state and a seen flag are set, the bytes from saveGame are taken, and the
 * fields are then cleared so a correct restore by continueGame is visible. continueGame must
 * return false for three arbitrary bytes and for null. A write that fails must leave the stored
 * save unchanged.
 */
package com.dorverel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	@Test
	public void aSaveRoundTripsAndAnUnreadableOneIsRefused() {
		Device device = new Device();
		device.startGame(false);
		GameState.mainMover.setPixelPosition(300, 150);
		GameState.playerStats.items[16] = 4;
		QuestManager.states[2] = 2;
		QuestManager.seen[1] = true;
		// The fields are reset right after this call so that only continueGame can bring back 4, 2
		// and true.
		byte[] saved = GameState.saveGame();

		GameState.playerStats.items[16] = 0;
		QuestManager.states[2] = 0;
		QuestManager.seen[1] = false;
		assertTrue(GameState.continueGame(saved));
		// continueGame returning true is not enough; the game must also reach the walk state
		// before the restored values are read.
		device.until(() -> GameState.menuState == GameState.STATE_WALK, 200);
		assertEquals(300, GameState.mainMover.getPixelX());
		assertEquals(150, GameState.mainMover.getPixelY());
		assertEquals(4, GameState.playerStats.items[16]);
		assertEquals(2, QuestManager.states[2]);
		assertTrue(QuestManager.seen[1]);

		assertFalse(GameState.continueGame(new byte[] {1, 2, 3}));
		assertFalse(GameState.continueGame(null));

		// a record that can't be written leaves the saved game in the store
		new File(device.activity.getFilesDir(), GameState.SAVE_NAME + "_2").mkdirs();
		// A directory already sits at the file name SAVE_NAME_2 in the files dir, so this
		// addRecord cannot write; the exception is swallowed because only the store's contents
		// afterwards are checked.
		try {
			RecordStore.open(GameState.SAVE_NAME).addRecord(new byte[] {1}, 1);
		} catch (RecordStoreException e) {
		}
		// The store must still return exactly the bytes saveGame produced, byte for byte.
		assertArrayEquals(saved, GameState.readRecordBytes(GameState.SAVE_NAME));
	}
}
