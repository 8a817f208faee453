/*
 * Drives the music stream volume from headset plug broadcasts. A plug with a microphone calls
 * BluetoothCallback.startVolume and raises the volume to the maximum less a per-model step. Any
 * other plug state calls stopVolume and silences the stream. For some models the change runs on a
 * separate thread or on the main handler instead of inline.
 */
package com.bluetooth.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetPlugReceiver extends BroadcastReceiver {

    boolean pluggedIn;

    @Override
    public final void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();

        if (action.equals("android.intent.action.HEADSET_PLUG")) {
            
            int state = intent.getExtras().getInt("state");
            int mic = intent.getExtras().getInt("microphone");

            // Both extras must be nonzero, so a headset without a microphone is handled the same
            // as an unplug.
            pluggedIn = (state != 0) && (mic != 0);

            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            if (pluggedIn) {
            
               int volStep = 0;
               
               BluetoothCallback.startVolume();

               // The first matching branch wins, so a model in an earlier list keeps its step even
               // when the later manufacturer test would also match. Unlisted devices keep a step
               // of 0, which means full volume.
               if (Build.MODEL.equalsIgnoreCase("HTC One"))
                  volStep = 4;
               else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6"))
                  volStep = 3;
               else if (Build.MODEL.equalsIgnoreCase("milestone") ||
            		   Build.MODEL.equalsIgnoreCase("mb860") ||
                	   Build.MODEL.equalsIgnoreCase("DROID RAZR") ||
                	   Build.MODEL.equalsIgnoreCase("droid2") ||
                       Build.MODEL.equalsIgnoreCase("GT-P3100") ||
                       Build.MODEL.equalsIgnoreCase("GT-P3110") ||
                       Build.MODEL.equalsIgnoreCase("GT-P3113") ||
                       Build.MODEL.equalsIgnoreCase("GT-I8250") ||
                       Build.MODEL.equalsIgnoreCase("GT-S5570I") ||
                       Build.MODEL.equalsIgnoreCase("ME525+"))
                  volStep = 2;
               else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") ||
                        Build.MODEL.equalsIgnoreCase("Galaxy Nexus") ||
                        Build.MODEL.equalsIgnoreCase("GT-P7510") ||
                        Build.MODEL.equalsIgnoreCase("U9500") ||
                        Build.MODEL.equalsIgnoreCase("T9200") ||
                        Build.MODEL.equalsIgnoreCase("MT870") || 
                        Build.MODEL.equalsIgnoreCase("GT-I9300") ||
                        Build.MODEL.equalsIgnoreCase("GT-I9500") ||
                        Build.MODEL.equalsIgnoreCase("GT-I9505") ||
                        Build.MODEL.equalsIgnoreCase("GT-S7568") ||
                        Build.MODEL.equalsIgnoreCase("ZTE N881E") ||
                        Build.MODEL.equalsIgnoreCase("XT1058") ||
                        Build.MODEL.equalsIgnoreCase("HTC One_M8"))
                  volStep = 1;

               // This model posts the change to the main handler and returns at once, skipping the
               // inline path below.
               if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
				   BluetoothCallback.mainHandler.post(new VolumeRunnable(audioManager, volStep));
				   return;
			   }
               
               if (Build.MODEL.equalsIgnoreCase("SPH-D600") ||
                   Build.MODEL.equalsIgnoreCase("SPH-M830") ||
                   Build.MODEL.equalsIgnoreCase("SPH-M950")) {
            	  
            	  // These three models set the volume on a new thread through VolumeRunnable, so
            	  // the broadcast thread does not wait.
            	  Thread delayedVolume = new Thread(new VolumeRunnable(audioManager, volStep));
            	  delayedVolume.start();
               }
               else {

                  // The 50 ms pause blocks the broadcast thread before the volume is set. For
                  // example, a maximum of 15 with a step of 2 sets the stream to 13.
                  try {
                      Thread.sleep(50);
                      
                  } catch (InterruptedException exc) {
                
                      exc.printStackTrace();
                  }
                  
                  int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - volStep, 0);
               }
            }
            else {

               BluetoothCallback.stopVolume();

               // The same three models that raise the volume on a separate thread also mute
               // through MuteRunnable on a new thread.
               if (Build.MODEL.equalsIgnoreCase("SPH-D600") ||
                   Build.MODEL.equalsIgnoreCase("SPH-M830") ||
                   Build.MODEL.equalsIgnoreCase("SPH-M950")) {
            	  Thread delayedVolume = new Thread(new MuteRunnable(audioManager));
            	  delayedVolume.start();
               }
               else
                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }
    }
    
}
