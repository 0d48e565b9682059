/*
 * Tests AltChunkCollector, which gets the body's final sectPr at construction and is then fed the
 * body content by TraversalUtil. Entries come back last to first, each paired with the sectPr of
 * the section that holds its chunk. Missing margins are filled with defaults.
 */
package com.seltario.merge.altchunk;

import static com.seltario.merge.Docs.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.math.BigInteger;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.junit.Test;

public class AltChunkCollectorTest {

	static String chunk(String id) {
		return "<w:altChunk r:id=\"" + id + "\"/>";
	}

	/**
	 * Only the left margin varies, so the tests can tell which section an entry was paired with.
	 */
	static String sectPr(int left) {
		return "<w:sectPr><w:pgMar w:top=\"10\" w:right=\"20\" w:bottom=\"30\" w:left=\"" + left + "\" w:header=\"5\" w:footer=\"6\" w:gutter=\"0\"/></w:sectPr>";
	}

	static List<AltChunkCollector.AltChunkEntry> collect(String body) throws Exception {
		Body b = ((Document) XmlUtils.unmarshalString("<w:document " + W + "><w:body>" + body + "</w:body></w:document>")).getBody();
		// The body's trailing sectPr is not in getContent, so the collector is handed it to govern
		// chunks after the last paragraph-level sectPr.
		AltChunkCollector collector = new AltChunkCollector(b.getSectPr());
		new TraversalUtil(b.getContent(), collector);
		return collector.getEntries();
	}

	@Test
	public void collectsFromLastToFirstWithTheirSectionsMargins() throws Exception {
		// rId1 ends up in the section closed by the paragraph sectPr (left 111), while rId2 and
		// rId3 fall in the body's final section (left 222).
		List<AltChunkCollector.AltChunkEntry> entries = collect(chunk("rId1") + "<w:p><w:pPr>" + sectPr(111) + "</w:pPr></w:p>"
				+ chunk("rId2") + chunk("rId3") + sectPr(222));
		assertEquals(3, entries.size());
		assertEquals("rId3", entries.get(0).getChunk().getId());
		assertEquals("rId2", entries.get(1).getChunk().getId());
		assertEquals("rId1", entries.get(2).getChunk().getId());
		assertEquals(BigInteger.valueOf(222), entries.get(0).getSectPr().getPgMar().getLeft());
		// Chunks in the same section share one SectPr instance, not copies.
		assertSame(entries.get(0).getSectPr(), entries.get(1).getSectPr());
		assertEquals(BigInteger.valueOf(111), entries.get(2).getSectPr().getPgMar().getLeft());
		// The bottom margin from the helper shows the rest of the pgMar survives alongside the
		// left value.
		assertEquals(BigInteger.valueOf(30), entries.get(2).getSectPr().getPgMar().getBottom());
		// The XML sets no section type, yet both sections come back with one, and it is the same
		// value for both.
		assertNotSame(entries.get(0).getSectPr().getType(), null);
		assertEquals(entries.get(0).getSectPr().getType().getVal(), entries.get(2).getSectPr().getType().getVal());
	}

	@Test
	public void aSectionWithoutMarginsGetsTheDefaults() throws Exception {
		// A body with no sectPr at all still yields a margin set, with left 1440 and header 720.
		List<AltChunkCollector.AltChunkEntry> entries = collect(chunk("rId1"));
		assertEquals(BigInteger.valueOf(1440), entries.get(0).getSectPr().getPgMar().getLeft());
		assertEquals(BigInteger.valueOf(720), entries.get(0).getSectPr().getPgMar().getHeader());
	}
}
