/*
 * Turns bytes into hex text through the audio library, and hex text back into bytes by parsing
 * each two-character pair.
 */
package com.bluetooth.link;

import com.a.a.HexUtil;

final class HexCodec {

	static String toHex(byte[] data) {
		return HexUtil.bytesToHex(data);
	}

	static byte[] fromHex(String text) {
		// One byte per pair: "0aff" gives 2 bytes, and an odd last character is dropped.
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
