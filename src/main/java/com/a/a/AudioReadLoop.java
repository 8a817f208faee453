/*
 * Runs on the recorder's read thread: it pulls raw PCM from the shared AudioRecorder, drops an
 * initial warm-up span, optionally copies bytes into the capture buffer, and feeds each 16-bit
 * sample to the tone decoder. Whenever the decoder completes a frame, onFrame checks its length
 * and CRC, logs it, and dispatches it to the ReaderController as a StatusCommand or a DataCommand.
 * All shared state (the recording flag, decoder, error count and reset flag) lives on the
 * AudioRecorder, so the loop ends as soon as stopRecording clears recording.
 */
package com.a.a;

import java.util.Locale;

final class AudioReadLoop implements Runnable {
    private AudioRecorder recorder;

    AudioReadLoop(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        // 4096 bytes hold 2048 mono 16-bit samples per read.
        byte[] input = new byte[4096];
        // Number of bytes discarded at the start of recording
        this.recorder.warmupSamples = 26460;

        // recording is volatile and is cleared by stopRecording, which then joins this thread
        // before it releases the AudioRecord.
        while(this.recorder.recording) {
            int bytesRead = this.recorder.recorder.read(input, 0, input.length);

            // warmupSamples goes down by the byte count of each read, so when every read fills the
            // buffer, the first seven reads (28672 bytes) are discarded before decoding starts.
            if(this.recorder.warmupSamples > 0) {
                this.recorder.warmupSamples -= bytesRead;
            } else if(bytesRead > 0) {
                // Raw bytes, not decoded samples, are captured; takeSamples later rebuilds them
                // into shorts.
                if(this.recorder.capturing) {
                    this.recorder.capturedBytes.write(input, 0, bytesRead);
                }

                // Stepping by two and stopping before bytesRead - 1 pairs the bytes into samples;
                // an odd trailing byte is not decoded.
                for(int sampleIndex = 0; sampleIndex < bytesRead - 1; sampleIndex += 2) {
                    // Little-endian 16-bit PCM puts the low byte first, e.g. bytes 0x34, 0x12 give
                    // 0x1234 (4660); the cast to short below restores the sign for values above
                    // 0x7FFF.
                    int sampleValue = (input[sampleIndex] & 255) | ((input[sampleIndex + 1] & 255) << 8);
                    byte[] parsedBytes = null;

                    // addSample returns true once the decoder has completed a frame, which
                    // getFrame then hands back.
                    boolean recognized = this.recorder.decoder.addSample((short) sampleValue);
                    if(recognized) {
                        parsedBytes = this.recorder.decoder.getFrame();
                    }

                    if(parsedBytes != null) {
                        onFrame(parsedBytes);
                    }
                }
            }
        }
    }

    /**
     * Checks one frame from the reader (its length and checksum) and hands it on; StreamReadLoop
     * calls it for the frames it cuts from a connection's bytes.
     */
    final void onFrame(byte[] parsedBytes) {
        ParseResult parseResult;
        int frameLength;
        byte[] filteredBytes;
        String messageToLog;

        // Even a status frame needs four bytes: three of content and one CRC.
        if(parsedBytes.length < 4) {
            parseResult = ParseResult.LENGTH_INCORRECT;
        } else if(parsedBytes[0] == -15) {
            filteredBytes = new byte[3];
            System.arraycopy(parsedBytes, 0, filteredBytes, 0, filteredBytes.length);

            if(CrcUtil.calculate(filteredBytes) != parsedBytes[filteredBytes.length]) {
                parseResult = ParseResult.CRC_ERROR;
            } else {
                filteredBytes = new byte[4];
                System.arraycopy(parsedBytes, 0, filteredBytes, 0, 4);
                parsedBytes = filteredBytes;
                parseResult = ParseResult.SUCCESS;
            }
        } else if(parsedBytes.length < 5) {
            parseResult = ParseResult.LENGTH_INCORRECT;
        } else {
            // Data frames are code, subcode, a big-endian payload length in bytes 2-3, the
            // payload, then one CRC byte at index length + 4; e.g. length bytes 0x00 0x05 give 5,
            // so at least 10 bytes are needed and the CRC at index 9 covers bytes 0-8.
            frameLength = (parsedBytes[2] & 255) << 8 | (parsedBytes[3] & 255);

            if(parsedBytes.length < frameLength + 5) {
                // Frames of type 81 with the high bit set may carry one byte less than announced
                if(parsedBytes[0] == 81 && (parsedBytes[1] & -128) != 0) {
                    frameLength--;
                    if(parsedBytes.length < frameLength + 5) {
                        parseResult = ParseResult.LENGTH_INCORRECT;
                    } else {
                        filteredBytes = new byte[frameLength + 4];
                        System.arraycopy(parsedBytes, 0, filteredBytes, 0, filteredBytes.length);

                        if(CrcUtil.calculate(filteredBytes) != parsedBytes[filteredBytes.length]) {
                            // In this shortened case a CRC mismatch is reported as a length error,
                            // not as a CRC error.
                            parseResult = ParseResult.LENGTH_INCORRECT;
                        } else {
                            filteredBytes = new byte[frameLength + 5];
                            System.arraycopy(parsedBytes, 0, filteredBytes, 0, frameLength + 5);
                            parsedBytes = filteredBytes;
                            parseResult = ParseResult.SUCCESS;
                        }
                    }
                } else {
                    parseResult = ParseResult.LENGTH_INCORRECT;
                }
            } else {
                // Longer inputs are accepted; only the first length + 5 bytes are kept, which
                // drops trailing bytes from the decoder.
                filteredBytes = new byte[frameLength + 4];
                System.arraycopy(parsedBytes, 0, filteredBytes, 0, filteredBytes.length);

                if(CrcUtil.calculate(filteredBytes) != parsedBytes[filteredBytes.length]) {
                    parseResult = ParseResult.CRC_ERROR;
                } else {
                    filteredBytes = new byte[frameLength + 5];
                    System.arraycopy(parsedBytes, 0, filteredBytes, 0, frameLength + 5);
                    parsedBytes = filteredBytes;
                    parseResult = ParseResult.SUCCESS;
                }
            }
        }

        // The logged bytes are the trimmed frame on success and the untrimmed input otherwise.
        messageToLog = "in: " + HexUtil.bytesToHex(parsedBytes);

        if(parseResult == ParseResult.SUCCESS) {
            messageToLog += " (CRC Success)";
        } else {
            // Failed frames that begin with either of these byte prefixes set needsReset on the
            // recorder; the check runs on lowercased hex text, so it matches whatever letter case
            // HexUtil produces.
            if(messageToLog.toLowerCase(Locale.ENGLISH).startsWith("in: 4b0000fe") || messageToLog.toLowerCase(Locale.ENGLISH).startsWith("in: 0212")) {
                this.recorder.needsReset = true;
            }

            if(parseResult == ParseResult.CRC_ERROR) {
                messageToLog += " (CRC Error)";
            } else if(parseResult == ParseResult.LENGTH_INCORRECT) {
                messageToLog += " (Length Incorrect)";
            }
        }
        DebugLog.log(messageToLog);

        // Called for every frame, valid or not, before any dispatch.
        this.recorder.listener.onFrameReceived();

        if(parseResult == ParseResult.SUCCESS) {
            // A good frame resets the count of consecutive failures.
            this.recorder.errorCount = 0;
            if(parsedBytes[0] == -15) {
                // Status frames carry the code in byte 1 and the subcode in byte 2.
                StatusCommand statCmd = new StatusCommand(parsedBytes[1], parsedBytes[2]);
                this.recorder.listener.onStatus(statCmd);
            } else {
                try {
                    // The payload length is read again from bytes 2-3 and the payload is copied
                    // from index 4; any exception while building or dispatching the command is
                    // swallowed, and the frame is dropped.
                    filteredBytes = new byte[(parsedBytes[2] & 0xFF) << 8 | (parsedBytes[3] & 0xFF)];
                    System.arraycopy(parsedBytes, 4, filteredBytes, 0, filteredBytes.length);
                    DataCommand dataCmd = new DataCommand(parsedBytes[0], parsedBytes[1], filteredBytes);
                    ReaderController.onDataCommand(dataCmd);
                } catch (Exception err) {}
            }
        } else if(!ReaderConfig.autoConfig) {
            // Failures are counted only while auto-configuration is off.
            this.recorder.errorCount++;
            // The error fires on exactly the third consecutive failure; later failures keep
            // counting but do not repeat it until a good frame resets the count.
            if(this.recorder.errorCount == 3) {
                this.recorder.listener.onError(ReaderError.COMM_ERROR);
            }
        }
    }
}
