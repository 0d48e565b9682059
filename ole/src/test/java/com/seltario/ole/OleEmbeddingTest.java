/*
 * Exercises OleEmbedding on docx4j OleObjectBinaryPart. A part is made with newObjectPart and
 * given a template by writeEmbedding, then native data is stored and read back as OleFlags. The
 * tests also toggle the package header flag and delete streams. Stream listings and some header
 * checks reparse part.getBytes() instead of reading the live file system. That shows what each
 * operation actually wrote into the part, which a saved package would contain.
 */
package com.seltario.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.extract.OleFlags;
import com.seltario.ole.extract.OlePackageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.Entry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Test;

public class OleEmbeddingTest {

	static final byte[] CONTENT = "hello, embedded world".getBytes(StandardCharsets.US_ASCII);

	/**
	 * A fresh part holding only the template for the given type, before any native data.
	 */
	static OleObjectBinaryPart embedded(EmbeddingType type) throws Exception {
		OleObjectBinaryPart part = OleEmbedding.newObjectPart();
		new OleEmbedding(part).writeEmbedding(type);
		return part;
	}

	static Set<String> streams(OleObjectBinaryPart part) throws Exception {
		// Reading from getBytes rather than getFs lists what the part would save, not just
		// in-memory entries.
		POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(part.getBytes()));
		Set<String> names = new HashSet<String>();
		for (Entry e : fs.getRoot()) {
			names.add(e.getName());
		}
		return names;
	}

	@Test
	public void storedNativeDataReadsBackAndSurvivesSaving() throws Exception {
		OleObjectBinaryPart part = embedded(EmbeddingType.TXT);
		OleEmbedding embedding = new OleEmbedding(part);
		// The arguments are display name, file name, path and data, as the getters below confirm.
		embedding.storeNativeData("notes.txt", "Notes", "C:\\docs\\notes.txt", CONTENT);

		OleFlags flags = embedding.getNativeData();
		assertEquals("notes.txt", flags.getDisplayName());
		assertEquals("Notes", flags.getFileName());
		assertEquals("C:\\docs\\notes.txt", flags.getFilePath());
		assertArrayEquals(CONTENT, flags.getData());

		// Round-trips through a saved and reloaded package, fetching the part again by its own
		// part name, so the stored stream must survive docx4j serialisation.
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		pkg.getMainDocumentPart().addTargetPart(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		WordprocessingMLPackage loaded = WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
		OleObjectBinaryPart reloaded = (OleObjectBinaryPart) loaded.getParts().get(part.getPartName());
		OleFlags again = new OleEmbedding(reloaded).getNativeData();
		assertEquals("notes.txt", again.getDisplayName());
		assertArrayEquals(CONTENT, again.getData());
	}

	@Test
	public void nativeDataWithoutBytesReplacesTheOlderEntry() throws Exception {
		OleObjectBinaryPart part = embedded(EmbeddingType.CSV);
		OleEmbedding embedding = new OleEmbedding(part);
		embedding.storeNativeData("old.csv", "Old", "C:\\old.csv", CONTENT);
		// Storing without bytes replaces the earlier entry wholesale: all three names change and
		// the data size drops to 0.
		embedding.storeNativeDataNoBytes("table.csv", "Table", "C:\\table.csv");

		OleFlags flags = embedding.getNativeData();
		assertEquals("table.csv", flags.getDisplayName());
		assertEquals("Table", flags.getFileName());
		assertEquals("C:\\table.csv", flags.getFilePath());
		assertEquals(0, flags.getDataSize());
	}

	@Test
	public void nativeFlagRewritesThePackageHeader() throws Exception {
		OleObjectBinaryPart part = embedded(EmbeddingType.ZIP);
		OleEmbedding embedding = new OleEmbedding(part);

		// Each call rewrites the package header in place. Decoding it again after each call
		// captures both states.
		embedding.applyNativeFlag(true);
		byte[] on = OlePackageHeader.fromFileSystem(part.getFs()).encode().toByteArray();
		embedding.applyNativeFlag(false);
		byte[] off = OlePackageHeader.fromFileSystem(part.getFs()).encode().toByteArray();
		// The encoded header is six bytes, and the flag changes at least one of them.
		assertEquals(6, on.length);
		assertFalse(java.util.Arrays.equals(on, off));

		// The reparsed bytes hold the "off" state, so applyNativeFlag also writes the file system
		// back into the part. applyNativeFlagTo then does the same to a bare file system.
		POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(part.getBytes()));
		assertArrayEquals(off, OlePackageHeader.fromFileSystem(fs).encode().toByteArray());
		OleEmbedding.applyNativeFlagTo(fs, true);
		assertArrayEquals(on, OlePackageHeader.fromFileSystem(fs).encode().toByteArray());
		// only the width code is kept from what was read
		assertEquals(on[2], off[2]);
	}

	@Test
	public void deletesRemoveTheirStream() throws Exception {
		OleObjectBinaryPart part = embedded(EmbeddingType.DOC);
		OleEmbedding embedding = new OleEmbedding(part);
		embedding.storeNativeData("a.doc", "A", "C:\\a.doc", CONTENT);
		// Native data is stored first so the native stream exists and all four deletes have
		// something to remove.
		Set<String> before = streams(part);

		assertTrue(embedding.deleteObjectEntry());
		assertTrue(embedding.deleteClassEntry());
		assertTrue(embedding.deleteDataEntry());
		assertTrue(embedding.deleteNativeEntry());

		Set<String> after = streams(part);
		// Exactly four streams vanished and none were added.
		assertEquals(before.size() - 4, after.size());
		assertTrue(before.containsAll(after));
		try {
			// Deleting an absent stream throws FileNotFoundException rather than returning false.
			embedding.deleteObjectEntry();
			fail("the object stream is gone");
		} catch (FileNotFoundException expected) {
		}
		try {
			// A missing native stream surfaces as OLEException when read.
			embedding.getNativeData();
			fail("the native stream is gone");
		} catch (OLEException expected) {
		}
		// the package header stream is still there
		embedding.applyNativeFlag(true);
	}

	@Test
	public void packagedTypesHaveNoObjectStream() throws Exception {
		Set<String> pkg = streams(embedded(EmbeddingType.ZIP));
		Set<String> obj = streams(embedded(EmbeddingType.XLSX));
		// The object template (XLSX) has exactly one stream more than the packager template (ZIP)
		// and otherwise the same names.
		assertEquals(pkg.size() + 1, obj.size());
		assertTrue(obj.containsAll(pkg));
	}

	@Test
	public void nativeDataOfAnObjectWithAnObjectStreamIsRaw() throws Exception {
		// PPTX has an object stream, so getNativeData reads the native stream raw instead of
		// parsing names.
		OleObjectBinaryPart part = embedded(EmbeddingType.PPTX);
		OleEmbedding embedding = new OleEmbedding(part);
		embedding.storeNativeData("deck.pptx", "Deck", "C:\\deck.pptx", CONTENT);

		OleFlags flags = embedding.getNativeData();
		byte[] stored = new OleFlags("deck.pptx", "Deck", "C:\\deck.pptx", CONTENT).encode().toByteArray();
		// Raw data is everything after the 4-byte leading size, hence the encoded length minus 4.
		// The display name is not parsed out.
		assertEquals(stored.length - 4, flags.getDataSize());
		assertFalse("deck.pptx".equals(flags.getDisplayName()));
	}
}
