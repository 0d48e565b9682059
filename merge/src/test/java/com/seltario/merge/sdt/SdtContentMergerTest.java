/*
 * Tests SdtContentMerger.mergeSdtContents on block content controls. A control tagged
 * contentRef=Name is replaced by the unwrapped children of the control tagged content=Name, and
 * that source control disappears. A reference with no namesake keeps its control and placeholder
 * text. A second test appends a marker, read by reflection from the merger's private STRINGS
 * array, to the content tag, and checks that the inserted content is then preceded by a paragraph
 * carrying the section that followed the placeholder.
 */
package com.seltario.merge.sdt;

import static com.seltario.merge.Docs.W;
import static com.seltario.merge.Docs.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SectPr;
import org.junit.Test;

public class SdtContentMergerTest {

	static String sdt(String tag, String content) {
		return "<w:sdt><w:sdtPr><w:tag w:val=\"" + tag + "\"/></w:sdtPr><w:sdtContent>" + content + "</w:sdtContent></w:sdt>";
	}

	/**
	 * Results are unwrapped from JAXBElement so assertions can test for P and SdtBlock directly.
	 */
	static List<Object> merged(String body) throws Exception {
		Document doc = (Document) XmlUtils.unmarshalString("<w:document " + W + "><w:body>" + body + "</w:body></w:document>");
		SdtContentMerger.mergeSdtContents(doc);
		List<Object> content = new ArrayList<Object>();
		for (Object o : doc.getBody().getContent()) {
			content.add(XmlUtils.unwrap(o));
		}
		return content;
	}

	@Test
	public void placeholdersTakeTheContentOfTheirNamesake() throws Exception {
		List<Object> body = merged(p(null, "start")
				+ sdt("seltario.merge.contentRef=Intro", p(null, "placeholder"))
				+ sdt("seltario.merge.contentRef=Missing", p(null, "left alone"))
				+ sdt("seltario.merge.content=Intro", p(null, "intro 1") + p(null, "intro 2"))
				+ p(null, "end"));
		List<String> texts = new ArrayList<String>();
		for (Object o : body) {
			texts.add(o instanceof SdtBlock ? "sdt:" + TextUtils.getText(o) : TextUtils.getText(o));
		}
		// Expected order: "start", the two Intro paragraphs in place of the placeholder, the
		// untouched Missing control, then "end". The content=Intro source control itself is gone.
		assertEquals(java.util.Arrays.asList("start", "intro 1", "intro 2", "sdt:left alone", "end"), texts);
	}

	@Test
	public void theMarkerCarriesTheFollowingSectPr() throws Exception {
		Field f = SdtContentMerger.class.getDeclaredField("STRINGS");
		f.setAccessible(true);
		// Index 5 is read from the class at run time, so the test follows whatever value the
		// merger holds.
		String marker = ((String[]) f.get(null))[5];
		List<Object> body = merged(sdt("seltario.merge.contentRef=A", p(null, "placeholder"))
				+ "<w:p><w:pPr><w:sectPr><w:pgSz w:w=\"100\" w:h=\"200\"/></w:sectPr></w:pPr></w:p>"
				+ sdt("seltario.merge.content=A&amp;" + marker, p(null, "a")));
		// Three elements remain: the carrying paragraph, the paragraph "a", and the original
		// sectPr paragraph. The source control is removed.
		assertEquals(3, body.size());
		SectPr carried = ((P) body.get(0)).getPPr().getSectPr();
		// The carried section is the very SectPr object of the paragraph that followed the
		// placeholder, not a copy.
		assertSame(((P) body.get(2)).getPPr().getSectPr(), carried);
		assertEquals("a", TextUtils.getText(body.get(1)));
		assertTrue(TextUtils.getText(body.get(0)).isEmpty());
	}
}
