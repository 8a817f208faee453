package com.bluetooth.link;

/**
 * Frame logging; like the audio library's log, it writes nothing.
 */
final class Logger {

	static void log() {
	}
}
