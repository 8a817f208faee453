/*
 * Works out, from headset plug broadcasts, whether a headset with a microphone is present, and
 * adjusts the ReaderController's audio path to match. On attach it suspends audio routing and
 * starts audio input when the input mode is AUDIO. On detach it resumes routing, reapplies the
 * controller's settings, resets the music stream volume and optionally restores ReaderConfig.
 * Other actions are ignored.
 */
package com.pos.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.a.a.ReaderConfig;

/**
 * Listens for headset plug events and adjusts audio input and volume accordingly.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
    /**
     * True only when the latest plug broadcast reports both a plugged headset and a microphone. A
     * missing extra reads as 0, so it counts as absent.
     */
    boolean microphoneAttached = false;
    /**
     * Becomes true on the first plug broadcast and is never reset in this class.
     */
    boolean plugEventSeen = false;
    private ReaderController terminal = null;

    HeadsetPlugReceiver(ReaderController terminal) {
        super();
        this.terminal = terminal;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if ( intentAction.equals(Intent.ACTION_HEADSET_PLUG) ) {
            this.plugEventSeen = true;

            int headsetState = intent.getExtras().getInt( "state" );
            int microphoneState = intent.getExtras().getInt( "microphone" );

            this.microphoneAttached =  headsetState != 0 && microphoneState != 0;

            AudioManager audioManager = ( AudioManager )( context.getSystemService( Context.AUDIO_SERVICE ) );

            if ( this.microphoneAttached ) {
                if ( this.terminal.audioRouting ) {
                    this.terminal.suspendAudio();
                }

                if ( this.terminal.getInputMode() != null && this.terminal.getInputMode() == InputMode.AUDIO ) {
                    this.terminal.startAudioInput();
                }
            } else {
                if ( this.terminal.audioRouting ) {
                    this.terminal.resumeAudio();
                }

                SettingsHelper settings = this.terminal.settings;

                settings.apply();

                // Volume handling either goes to a background AudioVolumeTask or sets STREAM_MUSIC
                // directly: to its maximum on one device model matched by Build.MODEL, and to 0
                // otherwise. A flags value of 0 changes the volume without showing the system
                // volume UI.
                if ( ReaderConfig.volumeTaskEnabled ) {
                    new Thread( new AudioVolumeTask( audioManager ) ).start();
                } else {
                    if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ), 0 );
                    } else {
                        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, 0, 0 );
                    }
                }

                // Runs after the volume change, and only when autoRestore is set.
                if ( ReaderConfig.autoRestore ) {
                    ReaderConfig.restore();
                }
            }
        }
    }
}
