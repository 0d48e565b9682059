/*
 * Checks that HeaderFooterCollector, run by docx4j's TraversalUtil, gathers header and footer
 * references from every section properties element in document order. It finds them in plain
 * paragraphs, in block and run content controls, and in the body's own trailing sectPr. Because
 * the body's sectPr is not part of its content list, the test makes a second traversal over it
 * with the same collector so the lists keep growing.
 */
package com.seltario.merge;

import static com.seltario.merge.Docs.W;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTSdtContentRun;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtRun;
import org.junit.Test;

public class HeaderFooterCollectorTest {

	/**
	 * Wraps a sectPr in a paragraph's properties, the way a section ends mid-body. A null footer
	 * leaves out the footer reference, so a section can carry a header alone.
	 */
	static String sectPr(String header, String footer) {
		return "<w:p><w:pPr><w:sectPr><w:headerReference w:type=\"default\" r:id=\"" + header + "\"/>"
				+ (footer == null ? "" : "<w:footerReference w:type=\"default\" r:id=\"" + footer + "\"/>")
				+ "</w:sectPr></w:pPr></w:p>";
	}

	static List<String> ids(List<? extends CTRel> refs) {
		List<String> ids = new ArrayList<String>();
		for (CTRel ref : refs) {
			ids.add(ref.getId());
		}
		return ids;
	}

	@Test
	public void collectsReferencesOfEverySectPrAlsoInContentControls() throws Exception {
		Body body = ((Document) XmlUtils.unmarshalString("<w:document " + W + "><w:body>" + sectPr("h1", null)
				+ "<w:sdt><w:sdtContent>" + sectPr("h2", "f2") + "</w:sdtContent></w:sdt>"
				+ "<w:sectPr><w:headerReference w:type=\"default\" r:id=\"h4\"/><w:footerReference w:type=\"first\" r:id=\"f4\"/></w:sectPr>"
				+ "</w:body></w:document>")).getBody();
		// a run content control holding a section's paragraph
		SdtRun sdtRun = new SdtRun();
		CTSdtContentRun content = new CTSdtContentRun();
		// substring(5) drops the leading "<w:p>", which is five characters. The element can then
		// be reopened with the namespace declarations in W and unmarshalled on its own.
		content.getContent().add(XmlUtils.unmarshalString("<w:p " + W + ">" + sectPr("h3", "f3").substring(5)));
		sdtRun.setSdtContent(content);
		body.getContent().add(sdtRun);

		HeaderFooterCollector collector = new HeaderFooterCollector();
		new TraversalUtil(body.getContent(), collector);
		// This runs after the content traversal, so the body's own references come last in both
		// lists.
		new TraversalUtil(body.getSectPr(), collector);
		// The order is paragraph (h1), block control (h2), run control (h3, appended at the end of
		// the content), then the body sectPr (h4). Footers skip the first section, which has none,
		// and f4 counts even though its type is "first".
		assertEquals(java.util.Arrays.asList("h1", "h2", "h3", "h4"), ids(collector.headers));
		assertEquals(java.util.Arrays.asList("f2", "f3", "f4"), ids(collector.footers));
		// Confirms that the traversal leaves the run control's paragraph in place as a bare P.
		assertEquals(P.class, content.getContent().get(0).getClass());
	}
}
