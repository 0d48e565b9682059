/*
 * Checks that OleFlags parses what it encodes and re-encodes identical bytes. It also covers the
 * form without data, raw mode, and the rejection of a too-short stream or an unknown header type
 * value.
 */
package com.seltario.ole.extract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltario.ole.OLEException;

import java.util.Arrays;

import org.junit.Test;

public class OleFlagsTest {

	static final byte[] DATA = { 1, 2, 3, 4, 5 };

	@Test
	public void readsWhatItWrites() throws Exception {
		byte[] stream = new OleFlags("a.bin", "A", "C:\\a.bin", DATA).encode().toByteArray();
		// Parsing the same array three times shows that reading leaves the input unchanged and
		// that each read re-encodes to the identical bytes.
		for (int i = 0; i < 3; i++) {
			OleFlags read = new OleFlags(stream, 0);
			assertEquals("a.bin", read.getDisplayName());
			assertEquals("A", read.getFileName());
			assertEquals("C:\\a.bin", read.getFilePath());
			assertArrayEquals(DATA, read.getData());
			assertArrayEquals(stream, read.encode().toByteArray());
		}
	}

	@Test
	public void readsAStreamWithoutData() throws Exception {
		byte[] stream = new OleFlags("b.txt", "B", "C:\\b.txt").encode().toByteArray();
		OleFlags read = new OleFlags(stream, 0);
		assertEquals("b.txt", read.getDisplayName());
		assertEquals("C:\\b.txt", read.getFilePath());
		assertEquals(0, read.getDataSize());
	}

	@Test
	public void rawDataIsEverythingAfterTheSize() throws Exception {
		byte[] stream = new OleFlags("a.bin", "A", "C:\\a.bin", DATA).encode().toByteArray();
		// The third argument selects raw mode: the data is every byte after the 4-byte leading
		// size.
		OleFlags raw = new OleFlags(stream, 0, true);
		assertArrayEquals(Arrays.copyOfRange(stream, 4, stream.length), raw.getData());
	}

	@Test(expected = OLEException.class)
	public void refusesAShortStream() throws Exception {
		new OleFlags(new byte[1], 0);
	}

	@Test
	public void refusesAnUnknownHeaderType() throws Exception {
		for (int type : new int[] { 2, 4 }) {
			byte[] stream = new OleFlags("c", "C", "p").encode().toByteArray();
			// the header type follows size, type, two names and the format id
			int at = 4 + 2 + 2 + 2 + 2;
			assertEquals(1, stream[at]);
			stream[at] = (byte) type;
			try {
				new OleFlags(stream, 0);
				throw new AssertionError("type " + type + " was read");
			} catch (OLEException expected) {
			}
		}
	}
}
