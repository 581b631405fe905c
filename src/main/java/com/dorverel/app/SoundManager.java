/*
 * Plays up to twelve sound resources by index, keeping one lazily created media player per index.
 * play and playLooped both go through startPlayer. On first use it builds the player from
 * SoundFiles.FILE_NAMES; after that it sets the loop count and starts the player unless it is
 * already started. stop and stopAll stop cached players and keep them for reuse. Nothing starts
 * while GameState.soundEnabled is false.
 */
package com.dorverel.app;

import com.dorverel.font.GameCore;
import java.io.InputStream;

final class SoundManager
{
  /**
   * Created on the first start, indexed by sound id. An entry stays null if its file name is null
   * or loading threw, and a failed load is tried again on a later call.
   */
  private static javax.microedition.media.Player[] players = null;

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
        players = new javax.microedition.media.Player[12];
      }
      
      if ((id >= 0) && (id < 12) && (players[id] == null) && (SoundFiles.FILE_NAMES[id] != null)) {
        javax.microedition.media.Player player = null;
        try {
          InputStream in = GameCore.openResource("/" + SoundFiles.FILE_NAMES[id]);
          player = javax.microedition.media.Manager.createPlayer(in);
          player.prefetch();
          // This loop count is replaced before each start: 1 for play and -1 (endless) for
          // playLooped.
          player.setLoopCount(-1);
          in.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        players[id] = player;
      }
    }
    

    // 400 is the player's started state. A sound that could not be loaded stays silent.
    if (players[id] != null && players[id].getState() != 400) {
      try {
        players[id].setLoopCount(loops);
        players[id].start();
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
    // Ids outside 0 to 11 and sounds never created are silently ignored.
    if ((id < 0) || (id >= 12) || (players == null) || (players[id] == null)) {
      return;
    }
    
    javax.microedition.media.Player player = players[id];
    try {
      player.stop();
    } catch (javax.microedition.media.MediaException e) {
      e.printStackTrace();
    }
  }
}
