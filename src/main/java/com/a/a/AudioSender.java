/*
 * Drives the speaker side of the link. Callers enqueue commands into a synchronized pending list,
 * and a MessageQueueThread wakes on queueLock, takes them in order and calls transmit. transmit
 * sets the media volume, plays the command's 8-bit stereo PCM payload through an AudioTrack, and
 * starts a ResponseWatchdog for data commands. Only one data command may be outstanding:
 * lastCommand holds it until a matching status reply (cancelOnMatch), a timeout or stopQueue
 * clears it, and each clear also cancels the watchdog. Retries go straight into pending and are
 * counted in retryCount, which enqueue resets.
 */
package com.a.a;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AudioSender {
    protected static final byte[] tagBytes = {100, 100, 105, 110, 103, 0};
    private boolean awaitingReply = false;
    protected static final byte[] checkBytes = { -60, 75, -122, 110 };
    ReaderController listener;
    private MessageQueueThread queueThread;
    ResponseWatchdog timeoutThread;
    /**
     * Synchronized because enqueue, retries and the watchdog add to it from other threads while
     * the queue thread removes from index 0.
     */
    List pending;
    boolean volumeBoost;
    AudioTrack audioTrack;
    /**
     * The data command awaiting a reply; null when none is outstanding.
     */
    DataCommand lastCommand;
    Context context;
    /**
     * outputLock serializes playback in transmit; queueLock is the monitor the queue thread waits
     * on.
     */
    final Object outputLock;
    final Object queueLock;
    int retryCount;

    protected AudioSender(ReaderController listener, Context context)
    {
        this.pending = Collections.synchronizedList(new ArrayList<>());
        this.outputLock = new Object();
        this.queueLock = new Object();
        this.listener = listener;
        this.context = context;

        // In streaming mode one AudioTrack plays continuously and transmit only writes to it;
        // otherwise transmit builds a static track for each command.
        if(ReaderConfig.streamingOutput)
        {
            if(this.audioTrack != null)
            {
                try {
                    this.audioTrack.stop();
                    this.audioTrack.release();
                } catch(Exception ex){}
            }

            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
            this.audioTrack.setStereoVolume(1, 1);
            this.audioTrack.play();
        }
    }

    protected final void resetAudioTrack()
    {
        if(this.audioTrack != null)
        {
            try{
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }catch(Exception ex){}
        }

        if(ReaderConfig.streamingOutput)
        {
            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
            this.audioTrack.setStereoVolume(1, 1);
            this.audioTrack.play();
        }
    }

    protected final boolean enqueue(Command cmd)
    {
        // A new data command is refused while one is still awaiting its reply; status commands are
        // always accepted.
        if(this.lastCommand != null && cmd instanceof DataCommand)
        {
            return false;
        }

        if(cmd instanceof DataCommand)
        {
            this.awaitingReply =  false;
        }

        // Each accepted command starts a fresh retry count; retries bypass this method, so their
        // count carries on.
        this.retryCount = 0;
        this.pending.add(cmd);

        // The command is added before the notify under queueLock, so a queue thread that checks
        // the size under the lock afterwards sees it.
        synchronized(this.queueLock)
        {
            this.queueLock.notify();
        }
        return true;
    }

    private void sendCommand(DataCommand cmd)
    {
        if(this.timeoutThread != null)
        {
            this.timeoutThread.cancelled = true;
            this.timeoutThread = null;
        }

        // The watchdog gets a copy, so setting its subcode to 1 for resends leaves lastCommand
        // unchanged; the configure command keeps its subcode.
        cmd = (DataCommand)cmd.copyCommand();
        if(cmd.getCode() != ReaderController.CONFIGURE_COMMAND)
        {
            cmd.setSubCode((byte) 1);
        }
        this.timeoutThread = new ResponseWatchdog(this, cmd);
        this.timeoutThread.start();
    }

    protected final byte getLastCommandId()
    {
        if(this.lastCommand != null)
        {
            return this.lastCommand.getCode();
        }
        return -1;
    }

    protected final void clearLastCommand()
    {
        this.lastCommand = null;
        if(this.timeoutThread != null)
        {
            this.timeoutThread.cancelled = true;
            this.timeoutThread = null;
        }
    }

    protected final void cancelOnMatch(StatusCommand cmd)
    {
        boolean cancel = false;

        // A status reply clears the outstanding command when its code matches, when code -122
        // answers -121, or whenever its subcode is -15.
        if(this.lastCommand != null && (cmd.getCode() == this.lastCommand.getCode() || (cmd.getCode() == -122 && this.lastCommand.getCode() == -121)))
        {
            cancel = true;
        }
        else if(cmd.getSubCode() == -15)
        {
            cancel = true;
        }

        if(cancel)
        {
            this.clearLastCommand();
        }
    }

    protected final void retryLast()
    {
        if(this.lastCommand != null)
        {
            if(this.timeoutThread != null)
            {
                this.timeoutThread.cancelled = true;
                this.timeoutThread = null;
            }
            // Kept before clearLastCommand nulls the field, so it can be queued again.
            DataCommand last = this.lastCommand;
            this.clearLastCommand();
            // Four retries are allowed; once retryCount is already 4, the CRC error is reported
            // and the command is dropped.
            if(this.retryCount >= 4)
            {
                this.listener.onError(ReaderError.CRC_ERROR);
            }
            else
            {
                this.retryCount++;
                this.pending.add(last);
                synchronized(this.queueLock)
                {
                    this.queueLock.notify();
                }
            }
        }
    }

    protected final void startQueue()
    {
        // Stopping first signals any previous queue thread to exit before a new one starts; it
        // also clears lastCommand.
        this.stopQueue();
        this.queueThread = new MessageQueueThread(this);
        this.queueThread.start();

        if(ReaderConfig.streamingOutput)
        {
            if(this.audioTrack != null)
            {
                try {
                    this.audioTrack.stop();
                    this.audioTrack.release();
                } catch(Exception ex){}
            }

            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
            this.audioTrack.setStereoVolume(1, 1);
            this.audioTrack.play();
        }

        if(this.lastCommand != null)
        {
            this.sendCommand(this.lastCommand);
        }
    }

    protected final void stopQueue()
    {
        if(this.queueThread != null)
        {
            // The flag plus the notify wakes a waiting queue thread so that it sees stopped and
            // exits; this method does not join it.
            this.queueThread.stopped = true;
            synchronized(this.queueLock)
            {
                this.queueLock.notify();
            }
            this.queueThread = null;
        }
        this.clearLastCommand();
    }

    protected final void toggleVolumeBoost()
    {
        this.volumeBoost = !this.volumeBoost;
    }

    protected final void clearVolumeBoost()
    {
        this.volumeBoost = false;
    }

    void transmit(Command cmd)
    {
        // Any running watchdog is cancelled; a new one starts after playback, so its timeout
        // counts from the end of sending.
        if(this.timeoutThread != null)
        {
            this.timeoutThread.cancelled = true;
            this.timeoutThread = null;
        }
        if(cmd instanceof DataCommand)
        {
            this.lastCommand = (DataCommand)cmd;
        }

        byte[] commandBytes = cmd.getPayload();
        synchronized(this.outputLock)
        {
            AudioManager audioMgr = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
            // The target volume is the stream maximum minus volumeOffset, and boost adds 4 capped
            // at the maximum; e.g. a maximum of 15 and an offset of 2 give 13, or 15 when boosted.
            int desiredVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ReaderConfig.volumeOffset;

            if(this.volumeBoost)
            {
                desiredVolume = Math.min(audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), desiredVolume + 4);
            }

            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
            // If the system did not apply the volume, the listener is warned and the change is
            // tried again with the volume UI shown.
            if(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) != desiredVolume)
            {
                this.listener.onError(ReaderError.VOLUME_WARNING_NOT_ACCEPTED);
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, AudioManager.FLAG_SHOW_UI);
            }

            if(!ReaderConfig.streamingOutput)
            {
                if(this.audioTrack != null)
                {
                    try {
                        this.audioTrack.stop();
                        this.audioTrack.release();
                        this.audioTrack = null;
                    } catch(Exception e) {}
                }

                // A static track must hold the whole payload, so the buffer is at least the
                // payload length.
                int bufferSize = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), commandBytes.length);
                this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);
                this.audioTrack.setStereoVolume(1, 1);
                this.audioTrack.write(commandBytes, 0, commandBytes.length);
                this.audioTrack.play();

                // Wait until the static buffer has been played out
                try {
                    // 8-bit stereo at 44100 Hz plays 88200 bytes per second, so the wait is the
                    // payload's duration rounded up plus 30 ms; e.g. 8820 bytes wait 100 + 30 =
                    // 130 ms.
                    Thread.sleep(30 + (int)Math.ceil(1000.0d * commandBytes.length / 88200.0d));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                try {
                    this.audioTrack.write(commandBytes, 0, commandBytes.length);
                } catch(Exception ex){}
            }
        }

        // lastCommand stays set until cleared, so sending a status command also restarts the
        // watchdog for an outstanding data command.
        if(this.lastCommand != null && this.lastCommand instanceof DataCommand)
        {
            this.sendCommand(this.lastCommand);
        }
    }

    boolean isAwaitingReply()
    {
        return false;
    }
}
