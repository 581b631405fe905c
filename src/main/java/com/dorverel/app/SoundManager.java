package com.dorverel.app;

import com.dorverel.font.GameCore;
import java.io.InputStream;

final class SoundManager
{
  private static javax.microedition.d.b[] players = null;

  public static void stopAll()
  {
    for (int i = 0; i < 12; i++) {
      stop(i);
    }
  }
  
  public static void play(int id)
  {
    startPlayer(id, 1);
  }
  
  private static void startPlayer(int id, int loops)
  {
    if ((!GameState.soundEnabled) || (id < 0) || (id >= 12)) {
      return;
    }
    
    if ((players == null) || (players[id] == null))
    {
      if (players == null) {
        players = new javax.microedition.d.b[12];
      }
      
      if ((id >= 0) && (id < 12) && (players[id] == null) && (SoundFiles.files[id] != null)) {
        javax.microedition.d.b player = null;
        try {
          InputStream in = GameCore.openResource("/" + SoundFiles.files[id]);
          player = javax.microedition.d.e.a(in);
          player.a();
          player.a(-1);
          in.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        players[id] = player;
      }
    }
    

    // 400 is the player's started state.
    if (players[id].f() != 400) {
      try {
        players[id].a(loops);
        players[id].b();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  

  public static void playLooped(int id)
  {
    startPlayer(id, -1);
  }
  
  public static void stop(int id) {
    if ((id < 0) || (id >= 12) || (players == null) || (players[id] == null)) {
      return;
    }
    
    javax.microedition.d.b player = players[id];
    try {
      player.c();
    } catch (javax.microedition.d.c e) {
      e.printStackTrace();
    }
  }
}
