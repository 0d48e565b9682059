/*
 * Keeps a copy of everything from a given offset to the end of the data.
 */
package com.seltario.ole.header;

import java.util.Arrays;

/**
 * The bytes of an OLE object that follow its header.
 */
public class OleBody {

	private final byte[] bytes;

	public OleBody(byte[] data, int offset) {
		// The clamp keeps copyOfRange from throwing when the offset runs past the end. For
		// example, 5 bytes with offset 7 becomes copyOfRange(data, 5, 5), an empty array.
		bytes = Arrays.copyOfRange(data, Math.min(offset, data.length), data.length);
	}

	public byte[] getBytes() {
		return bytes;
	}
}
