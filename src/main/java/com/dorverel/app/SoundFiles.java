/*
 * Lists the sound file names in a fixed order: one MIDI file first, then the OGG effects.
 */
package com.dorverel.app;

public interface SoundFiles
{
	public static final String FILE_NAMES[] =
	{
		"title.mid",
		"00_ask_success.ogg",
		"01_ask_fail.ogg",
		"02_game_success.ogg",
		"03_game_fail.ogg",
		"04_exam_success.ogg",
		"05_exam_fail.ogg", "06_use_item.ogg", "07_shoot.ogg", "08_slingshot.ogg", "09_tank_fire.ogg", "10_tank_move.ogg" };


}
