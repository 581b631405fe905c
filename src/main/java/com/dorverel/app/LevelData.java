/*
 * Plain holder for one level's mode byte, tracks, choice slots, four byte layers and event bytes.
 */
package com.dorverel.app;

final class LevelData
{
  byte mode;
  Track[] tracks;
  Slot[] choices;
  byte[] layer0;
  byte[] layer1;
  byte[] layer2;
  byte[] layer3;
  byte[] events;
}
