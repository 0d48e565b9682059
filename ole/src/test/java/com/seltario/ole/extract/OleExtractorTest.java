/*
 * Tests OleExtractor. main reads its input and output locations from system properties, opens the
 * saved document, and writes the body of its embedded object to a file. Stream, file and property
 * names come by reflection from the class's private strings array, so the test uses whatever
 * values the class holds. A second test shows the constructor refuses a header shorter than 28
 * bytes.
 */
package com.seltario.ole.extract;

import static org.junit.Assert.assertArrayEquals;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OleExtractorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final byte[] BODY = { 9, 8, 7, 6, 5 };

	/** The names main and the reader use, as the class itself holds them. */
	static String[] names() throws Exception {
		Field f = OleExtractor.class.getDeclaredField("strings");
		f.setAccessible(true);
		return (String[]) f.get(null);
	}

	@Test
	public void mainWritesTheBodyOfTheDocumentsObject() throws Exception {
		String[] names = names();
		OleObjectBinaryPart part = OleEmbedding.newObjectPart();
		new OleEmbedding(part).writeEmbedding(EmbeddingType.XLS);
		// A 28-byte header followed by the body: a short 3 at offset 0, the body length as an int
		// at offset 8, and the body from offset 28.
		byte[] stream = new byte[28 + BODY.length];
		LittleEndian.putShort(stream, 0, (short) 3);
		LittleEndian.putInt(stream, 8, BODY.length);
		System.arraycopy(BODY, 0, stream, 28, BODY.length);
		POIFSFileSystem fs = part.getFs();
		// The stream is swapped by delete and create. writePOIFSFileSystem then puts the change
		// into the part's bytes before the package is saved.
		fs.getRoot().getEntry(names[8]).delete();
		fs.getRoot().createDocument(names[8], new ByteArrayInputStream(stream));
		part.writePOIFSFileSystem();

		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		pkg.getMainDocumentPart().addTargetPart(part);
		File in = folder.newFolder("in");
		File out = folder.newFolder("out");
		pkg.save(new File(in, names[2]));
		// main takes no arguments, so both locations must be set as properties before it runs.
		System.setProperty(names[5], in.getPath());
		System.setProperty(names[4], out.getPath());

		OleExtractor.main(new String[0]);
		assertArrayEquals(BODY, Files.readAllBytes(new File(out, names[6]).toPath()));
	}

	@Test(expected = OLEException.class)
	public void refusesAShortHeader() throws Exception {
		// 27 bytes is one short of the 28-byte header, which triggers the exception.
		new OleExtractor(new byte[27]);
	}
}
