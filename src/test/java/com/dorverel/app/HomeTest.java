/*
 * Checks home's objects. The item box gives energy three times, then reports it is empty. Once
 * itemsTaken is reset and energy is full, it reports he is full. The exit door's dialog freezes
 * play until no is clicked, and no writes no save. Yes saves and finishes the activity. use is
 * shared with other tests that need to touch a sprite.
 */
package com.dorverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorverel.font.GameCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	/**
	 * Stands the player on the object and presses FIRE; the frame lets the game notice the new
	 * position first.
	 */
	static void use(Device device, Sprite2 object) {
		GameState.mainMover.setPixelPosition(object.getPixelX(), object.getPixelY());
		device.frame();
		device.key("FIRE");
	}

	/**
	 * The extra frame lets the dialog appear before the test grabs the latest AlertDialog.
	 */
	private static AlertDialog useDoor(Device device, Sprite2 door) {
		use(device, door);
		device.frame();
		assertTrue(GameState.dialogActive);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void homeObjectsGiveItemsAndSaveAndExit() throws Exception {
		Device device = new Device();
		device.startGame(false);
		PlayerSprite player = GameState.mainMover;

		// the item box gives energy three times a day, and nothing when he is full
		Sprite2 box = Sprite2.findByType(63, 0);
		for (int i = 0; i < 3; i++) {
			int energy = player.args[0];
			use(device, box);
			assertTrue(player.args[0] > energy);
			// Dismisses the message so the next use is not swallowed by it.
			device.key("FIRE");
		}
		use(device, box);
		device.frame();
		// The fourth use within the day gets text 56 and no energy.
		assertEquals(GameCore.getTextString(56), GameState.messageText);
		device.key("FIRE");
		assertEquals(3, QuestManager.itemsTaken);
		// Resetting the count separates the full-energy case from the used-up one.
		QuestManager.itemsTaken = 0;
		player.args[0] = PlayerSprite.ENERGY_MAX;
		use(device, box);
		device.frame();
		assertEquals(GameCore.getTextString(55), GameState.messageText);
		device.key("FIRE");

		// the exit door asks; no closes the dialog and play goes on
		Sprite2 door = Sprite2.findByType(63, 1);
		AlertDialog dialog = useDoor(device, door);
		int x = player.getPixelX();
		// While the dialog shows, arrows go to its window, so the player stays put.
		device.hold("LEFT", 5);
		assertEquals(x, player.getPixelX());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.frames(2);
		assertFalse(GameState.dialogActive);
		// No save record exists after no.
		assertNull(GameCore.readRecordBytes(GameState.SAVE_NAME));
		device.hold("LEFT", 5);
		assertTrue(player.getPixelX() < x);

		// yes saves the game and ends it
		dialog = useDoor(device, door);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Yes saves first, so the record is present once the activity is finishing.
		device.until(() -> device.activity.isFinishing(), 50);
		assertNotNull(GameCore.readRecordBytes(GameState.SAVE_NAME));
	}
}
