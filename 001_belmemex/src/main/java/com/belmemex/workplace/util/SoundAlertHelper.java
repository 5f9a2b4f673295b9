/*
 * Plays short alert sounds from the plugin's sounds folder. initSoundsLocation must resolve that
 * folder first; until it does, every play request is ignored. Each request is throttled per file.
 * File bytes are cached on the first successful read and never evicted, then played on a new Clip
 * that closes itself when playback stops.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SoundAlertHelper {
  private static final String SOUNDS_DIRECTORY = "sounds/";
  
  private static final int MINIMAL_TIMEOUT = 1000;
  
  private static String soundsLocation = null;
  
  private static Map<String, byte[]> sSoundCache = new HashMap<String, byte[]>();
  
  private static Map<String, Date> sSoundsTimeRecord = new HashMap<String, Date>();
  
  private static final Log log = LogService.getLog(SoundAlertHelper.class);
   
  public static void playSound(final String filename) {
      playSoundForObject(filename, null);
  }
  
  /**
   * The filename is appended to the sounds folder path as is. Playback is asynchronous, and
   * failures while opening or starting the clip are logged, not thrown.
   */
  public static void playSoundForObject(final String filename, final IObject iObj) {
    if (soundsLocation == null) {
      return;
    }
    
    String soundFullPath = soundsLocation + filename;
    
    // A repeat of the same file within the minimum timeout is dropped.
    if (checkSoundTiming(soundFullPath)) {
      return;
    }
    
    byte[] soundData = null;
    soundData = getSoundData(soundFullPath);
    if (soundData != null) {
        try {
            final Clip clip = AudioSystem.getClip();
            clip.addLineListener(new LineListener() {
                public void update(LineEvent event) {
                    // The clip is released once it has played.
                    if (event.getType() == LineEvent.Type.STOP) {
                        clip.close();
                    }
                }
            });
            clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(soundData)));
            clip.start();
        } catch (Exception e) {
            log.error("playSound()", e);
        }
    }
}

  private static byte[] getSoundData(String soundFullPath) {
    InputStream in = null;
    byte[] soundData = null;
    
    try {
        // Only successful reads are cached, so a missing file is retried and logged on every
        // request.
        if (sSoundCache.containsKey(soundFullPath)) {
            soundData = sSoundCache.get(soundFullPath);
        } else {
            in = new FileInputStream(soundFullPath);
            soundData = in.readAllBytes();
            sSoundCache.put(soundFullPath, soundData);
        }
    } catch (FileNotFoundException e) {
        log.error("Sound not found");
    } catch (IOException io) {
        log.error("Error loading sound");
    } finally {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                log.error("playSound()", e);
            }
        }
    }
    
    return soundData;
}
  
  /**
   * Synchronized so two requests for one path cannot both pass. The time is recorded only when
   * play is allowed: with requests at 0, 600 and 1200 ms, the second is dropped and the third
   * plays, being 1200 ms after the last allowed play.
   */
  private static synchronized boolean checkSoundTiming(final String fullPath) {
    final boolean disallowCurrentPlay;
    final Date soundTime = new Date();
    
    if (sSoundsTimeRecord.containsKey(fullPath)) {
      if (soundTime.getTime() - sSoundsTimeRecord.get(fullPath).getTime() < MINIMAL_TIMEOUT) {
        disallowCurrentPlay = true;
      } else {
        sSoundsTimeRecord.put(fullPath, soundTime);
        disallowCurrentPlay = false;
      }
    } else {
      sSoundsTimeRecord.put(fullPath, soundTime);
      disallowCurrentPlay = false;
    }
    
    return disallowCurrentPlay;
  }
  
  public static void playConflictBinSizeExceededSound() {
      // The sound file name comes from the UI property alert.sound.bin.exceed.
      playSound(UIPropertiesHelper.getProperty("alert.sound.bin.exceed"));
  }
  
  /**
   * Resolves the bundle's sounds entry to a local file system path. Any exception is swallowed and
   * leaves soundsLocation null, which silences all sounds.
   */
  public static void initSoundsLocation() {
    try {
      final URL entry = WorkplacePlugin.getDefault().getBundle().getEntry(SOUNDS_DIRECTORY);
      
      soundsLocation = new Path(Platform.asLocalURL(entry).getPath()).toString();
    } catch (Exception e) {}
  }
}
