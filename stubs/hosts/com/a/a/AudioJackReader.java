/*
 * Stand-in for the card reader behind the audio jack (a device; test and example scope only).
 * It hears what the phone plays through Robolectric's ShadowAudioTrack data listener, decodes
 * each frame with the audio line code and checks its checksum, and speaks into the microphone
 * through ShadowAudioRecord's source, paced in real time, with silence between frames. It answers
 * a command it understood with a status frame, a command with a bad checksum with a NAK (sub-code
 * 0x15), nothing while told to stay silent, a NAK while told to refuse, and on request it swipes
 * a card: the card-data frame built from the fields it is given, the card data masked with a
 * random number.
 */
package com.a.a;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public final class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    /** Every frame heard with a good checksum, in order. */
    public final List<byte[]> heard = new CopyOnWriteArrayList<>();
    /** While set, commands get no answer. */
    public volatile boolean silent;
    /** While set, commands are refused with a NAK. */
    public volatile boolean refusing;
    /** When set, commands are answered with a data frame of their code carrying these bytes. */
    public volatile byte[] dataAnswer;
    /** Peak of the spoken signal, and how many samples each sample of the line code lasts. */
    public volatile int amplitude = 25600;
    public volatile int stretch = 1;

    private final ToneDecoder ear = new ToneDecoder(SignalState.SILENCE, ReaderConfig.DEFAULT_THRESHOLD,
            ReaderConfig.DEFAULT_SHORT_PULSE, ReaderConfig.DEFAULT_LONG_PULSE);
    private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
    private static final SecureRandom random = new SecureRandom();
    private long startNanos = -1;
    private long bytesServed;

    /** Plugs the reader into the jack: the phone hears the plug, and the reader hears the phone. */
    public void plugIn(Context context) {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    public void unplug(Context context) {
        ShadowAudioTrack.removeAudioDataListener(this);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 0));
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
        for (int i = 0; i + 1 < audio.length; i += 2) {
            if (ear.addSample((short) (((audio[i] & 0xFF) - 128) << 8))) {
                hear(ear.getFrame());
            }
        }
    }

    private void hear(byte[] frame) {
        if (frame.length < 5) {
            return;
        }
        byte[] covered = Arrays.copyOf(frame, frame.length - 1);
        if (CrcUtil.calculate(covered) != frame[frame.length - 1]) {
            speak(status(frame[0], (byte) 0x15));
            return;
        }
        heard.add(frame);
        if (silent) {
            return;
        }
        byte[] data = dataAnswer;
        speak(refusing ? status(frame[0], (byte) 0x15) : data != null ? HexUtil.dataFrame(frame[0], (byte) 0, data) : status(frame[0], (byte) 0));
    }

    private static byte[] status(byte code, byte subCode) {
        return new byte[] { (byte) 0xF1, code, subCode, CrcUtil.calculate(new byte[] { (byte) 0xF1, code, subCode }) };
    }

    /** Says a data frame. */
    public void send(byte code, byte subCode, byte[] data) {
        speak(HexUtil.dataFrame(code, subCode, data));
    }

    /** Swipes a card: its track data and PAN are masked, each with a random number of its own. */
    public void swipe(String track, String pan, String panSequence, String expiry) {
        speak(cardFrame(track, pan, panSequence, expiry));
    }

    /** The card-data frame of a swipe, built from the card's fields. */
    public static byte[] cardFrame(String track, String pan, String panSequence, String expiry) {
        byte[] trackKey = randomBytes(8);
        byte[] panKey = randomBytes(8);
        byte[] encTrack = mask(track.getBytes(StandardCharsets.US_ASCII), trackKey);
        byte[] encPan = mask(pan.getBytes(StandardCharsets.US_ASCII), panKey);
        byte[] ksn = randomBytes(10);
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        card.write(0);
        card.write(0);
        card.write(0);
        card.write(encTrack.length >> 8);
        card.write(encTrack.length);
        card.write(trackKey.length);
        card.write(panKey.length);
        card.write(ksn.length);
        card.write(encPan.length);
        for (byte[] part : new byte[][] { encTrack, trackKey, ksn, encPan, panKey,
                panSequence.getBytes(StandardCharsets.US_ASCII), expiry.getBytes(StandardCharsets.US_ASCII),
                randomBytes(4), randomBytes(4) }) {
            card.write(part, 0, part.length);
        }
        return HexUtil.dataFrame(ReaderController.CARD_DATA, (byte) 1, card.toByteArray());
    }

    /** A swipe the reader could not read whole: card data too short to hold a card. */
    public void badSwipe() {
        send(ReaderController.CARD_DATA, (byte) 1, new byte[] { 0, 0, 0 });
    }

    /** XOR with a repeated key: masks and unmasks. */
    public static byte[] mask(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Says a raw frame: its audio goes into the microphone as 16-bit mono samples. */
    public void speak(byte[] frame) {
        byte[] pcm = ToneDecoder.modulate(frame);
        synchronized (speech) {
            for (int i = 0; i < pcm.length; i += 2) {
                int sample = ((pcm[i] & 0xFF) - 128) * amplitude / 100;
                for (int k = 0; k < stretch; k++) {
                    speech.write(sample);
                    speech.write(sample >> 8);
                }
            }
        }
    }

    @Override
    public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        long dueAt = startNanos + (bytesServed + size) * 1_000_000_000L / 88200;
        long wait = dueAt - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                return 0;
            }
        }
        Arrays.fill(audioData, offset, offset + size, (byte) 0);
        synchronized (speech) {
            byte[] pending = speech.toByteArray();
            int count = Math.min(size, pending.length);
            System.arraycopy(pending, 0, audioData, offset, count);
            speech.reset();
            speech.write(pending, count, pending.length - count);
        }
        bytesServed += size;
        return size;
    }
}
