/*
 * Plays sounds through the MIDP media API with two static players: a background player driven by
 * playLoop and a clip player driven by playClip. Each player is remembered with its source, so a
 * repeat of the same source rewinds the player instead of reloading it. createPlayer does the
 * shared work: it picks a content type from the file extension, reuses or replaces the player, and
 * applies the volume. A volume of zero or less stops the matching player, and setClipVolume
 * restarts an endless clip when its volume is raised again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   private static Player loopPlayer;
   private static String loopSource;
   private static Player clipPlayer;
   private static String clipSource;
   private static int clipLoops;
   public static byte defaultVolume = 33;
   public static byte defaultClipVolume = 33;
   private static byte volume;
   private static byte clipVolume;

   static {
      // Loop volume defaults to 0 unless the platform name contains symbian or series60, and at
      // level 0 createPlayer never builds a loop player. Any error here, such as a null name,
      // keeps 33.
      try {
         String platform;
         if ((platform = GameHall.platformName.toLowerCase()).indexOf("symbian") == -1 && platform.indexOf("series60") == -1) {
            defaultVolume = 0;
         }
      } catch (Exception e) {
      }

      volume = defaultVolume;
      clipVolume = defaultClipVolume;
   }

   public static void stopAll() {
      stopLoop();
      stopClip();
      clipSource = null;
      loopSource = null;
   }

   private static void releasePlayer(Player player) {
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }

         try {
            player.deallocate();
         } catch (Exception e) {
         }

         try {
            player.close();
         } catch (Exception e) {
         }
      }

   }

   public static void playClip(String source, int loops) {
      // Forced, so it plays even while the loop player is running; the source and loop count are
      // kept for the restart in setClipVolume.
      clipPlayer = createPlayer(clipPlayer, source, loops, true, clipVolume, clipSource);
      clipSource = source;
      clipLoops = loops;
   }

   public static void playLoop(String source, int loops, boolean force) {
      Player player;
      // A null result means another player was busy and the call was not forced; the current loop
      // player and source are then kept.
      if ((player = createPlayer(loopPlayer, source, loops, force, volume, loopSource)) != null) {
         loopPlayer = player;
         loopSource = source;
      }

   }

   // Returns null when not forced and another player is already started.
   private static Player createPlayer(Player player, String source, int loops, boolean force, int level, String currentSource) {
      // The busy check looks at both players, not just the one being replaced.
      if (!force && (loopPlayer != null && loopPlayer.getState() == Player.STARTED || clipPlayer != null && clipPlayer.getState() == Player.STARTED)) {
         return null;
      } else {
         int sameSource = player != null && currentSource != null && source.equals(currentSource) ? 1 : 0;
         // At level 0 or below nothing is loaded or played, and the current player comes back
         // unchanged.
         if (level <= 0) {
            return player;
         } else {
            String contentType;
            if (source.endsWith(".wav")) {
               contentType = "audio/x-wav";
            } else if (source.endsWith(".mp3")) {
               contentType = "audio/mpeg";
            } else if (source.endsWith(".amr")) {
               contentType = "audio/amr";
            } else {
               // Any other extension is treated as MIDI.
               contentType = "audio/midi";
            }

            // With the same source on an existing player, it is rewound and restarted; only if
            // start fails is it released and rebuilt below.
            if (sameSource != 0) {
               try {
                  player.stop();
               } catch (Exception e) {
               }

               try {
                  player.setMediaTime(0L);
               } catch (Exception e) {
               }

               try {
                  player.start();
                  return player;
               } catch (Exception e) {
               }
            }

            releasePlayer(player);

            try {
               InputStream stream;
               if ((stream = DataReader.open(source)) == null) {
                  return player;
               }

               (player = Manager.createPlayer(stream, contentType)).realize();
               player.prefetch();
               VolumeControl control;
               if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
                  control.setLevel(level);
               }

               if (loops != 0) {
                  player.setLoopCount(loops);
                  player.start();
               }
            } catch (Exception e) {
            }

            return player;
         }
      }
   }

   private static void stopLoop() {
      releasePlayer(loopPlayer);
      loopPlayer = null;
   }

   private static void stopClip() {
      releasePlayer(clipPlayer);
      clipPlayer = null;
   }

   public static void setVolume(byte level) {
      // An unchanged level is ignored. At 0 or below the loop player is released, while a positive
      // level only adjusts a live player and never starts one.
      if (volume != level) {
         volume = level;
         if (level <= 0) {
            stopLoop();
         } else {
            if (loopPlayer != null) {
               try {
                  VolumeControl control;
                  if ((control = (VolumeControl)loopPlayer.getControl("VolumeControl")) != null) {
                     control.setLevel(level);
                  }
               } catch (Exception e) {
               }
            }

         }
      }
   }

   public static void setClipVolume(byte level) {
      // Works like setVolume, except that a positive level with no clip player left restarts a
      // clip whose loop count was -1.
      if (clipVolume != level) {
         clipVolume = level;
         if (level <= 0) {
            stopClip();
         } else {
            if (clipPlayer != null) {
               try {
                  VolumeControl control;
                  if ((control = (VolumeControl)clipPlayer.getControl("VolumeControl")) != null) {
                     control.setLevel(level);
                  }
               } catch (Exception e) {
               }
            } else if (clipLoops == -1 && clipSource != null) {
               // Restart an endlessly looping clip that was stopped by muting
               stopClip();
               playClip(clipSource, clipLoops);
            }

         }
      }
   }

   public static byte getVolume() {
      return volume;
   }

   public static byte getClipVolume() {
      return clipVolume;
   }
}
