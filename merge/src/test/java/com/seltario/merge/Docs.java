package com.seltario.merge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Document;
import org.docx4j.wml.Fonts;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

/** Builds small Word documents for the tests from WordprocessingML. */
public class Docs {

	public static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
			+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

	public static String p(String style, String text) {
		return "<w:p><w:pPr>" + (style == null ? "" : "<w:pStyle w:val=\"" + style + "\"/>") + "</w:pPr><w:r><w:t>" + text
				+ "</w:t></w:r></w:p>";
	}

	public static String style(String type, String id, String name, boolean isDefault, String rPr) {
		return "<w:style w:type=\"" + type + "\" w:styleId=\"" + id + "\"" + (isDefault ? " w:default=\"1\"" : "") + ">"
				+ "<w:name w:val=\"" + name + "\"/><w:rPr>" + rPr + "</w:rPr></w:style>";
	}

	/** A list of the given nsid whose first level shows the text */
	public static String list(int abstractNumId, String nsid, String lvlText) {
		return "<w:abstractNum w:abstractNumId=\"" + abstractNumId + "\"><w:nsid w:val=\"" + nsid + "\"/>"
				+ "<w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/><w:numFmt w:val=\"decimal\"/><w:lvlText w:val=\"" + lvlText
				+ "\"/></w:lvl></w:abstractNum>";
	}

	public static String numbered(int numId, String text) {
		return "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"" + numId + "\"/></w:numPr></w:pPr><w:r><w:t>"
				+ text + "</w:t></w:r></w:p>";
	}

	/**
	 * A document of the body, styles (a Normal default and those given), numbering (abstractNums, one num each,
	 * numbered from 1) and fonts, with a header of the given text referenced by its body sectPr.
	 */
	public static WordprocessingMLPackage doc(String body, String styles, String lists, String fonts, String header)
			throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = pkg.getMainDocumentPart();
		main.getStyleDefinitionsPart().setJaxbElement((Styles) XmlUtils.unmarshalString("<w:styles " + W + ">"
				+ (styles.contains("w:styleId=\"Normal\"") ? "" : style("paragraph", "Normal", "Normal", true, "")) + styles
				+ "</w:styles>"));
		if (lists != null) {
			StringBuilder nums = new StringBuilder();
			for (int i = 1; lists.contains("w:abstractNumId=\"" + (i - 1) + "\""); i++) {
				nums.append("<w:num w:numId=\"" + i + "\"><w:abstractNumId w:val=\"" + (i - 1) + "\"/></w:num>");
			}
			NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
			ndp.setJaxbElement((Numbering) XmlUtils.unmarshalString("<w:numbering " + W + ">" + lists + nums + "</w:numbering>"));
			main.addTargetPart(ndp);
		}
		if (fonts != null) {
			FontTablePart ftp = new FontTablePart();
			ftp.setJaxbElement((Fonts) XmlUtils.unmarshalString("<w:fonts " + W + ">" + fonts + "</w:fonts>"));
			main.addTargetPart(ftp);
		}
		String sectPr = "<w:sectPr>";
		if (header != null) {
			HeaderPart hp = new HeaderPart();
			hp.setJaxbElement((Hdr) XmlUtils.unmarshalString("<w:hdr " + W + ">" + p(null, header) + "</w:hdr>"));
			sectPr += "<w:headerReference w:type=\"default\" r:id=\"" + main.addTargetPart(hp).getId() + "\"/>";
		}
		main.setJaxbElement((Document) XmlUtils.unmarshalString("<w:document " + W + "><w:body>" + body + sectPr
				+ "<w:pgSz w:w=\"11906\" w:h=\"16838\"/></w:sectPr></w:body></w:document>"));
		return reload(pkg);
	}

	public static WordprocessingMLPackage reload(WordprocessingMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The body's paragraphs, outside tables */
	public static List<P> paragraphs(WordprocessingMLPackage pkg) {
		List<P> ps = new ArrayList<P>();
		for (Object o : pkg.getMainDocumentPart().getContent()) {
			if (XmlUtils.unwrap(o) instanceof P) {
				ps.add((P) XmlUtils.unwrap(o));
			}
		}
		return ps;
	}

	public static String text(Object o) {
		return TextUtils.getText(o);
	}

	public static Style styleOf(WordprocessingMLPackage pkg, P p) throws Exception {
		return pkg.getMainDocumentPart().getStyleDefinitionsPart().getContents().getStyle().stream()
				.filter(s -> s.getStyleId().equals(p.getPPr().getPStyle().getVal())).findFirst().get();
	}
}
