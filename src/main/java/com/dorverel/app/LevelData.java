package com.dorverel.app;

final class LevelData
{
  byte mode;
  Track[] spriteDefs;
  Slot[] tileDefs;
  byte[] layer0;
  byte[] layer1;
  byte[] layer2;
  byte[] layer3;
  byte[] collision;
}
