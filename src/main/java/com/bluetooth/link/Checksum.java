package com.bluetooth.link;

import com.a.a.CrcUtil;

/**
 * The frame checksum, the same function as the audio library's.
 */
final class Checksum {

	static byte compute(byte[] data) {
		return CrcUtil.calculate(data);
	}
}
