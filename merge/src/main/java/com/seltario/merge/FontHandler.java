package com.seltario.merge;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.wml.Fonts;
import org.docx4j.wml.RFonts;

/**
 * Declares the fonts that a merged run names in the result's font table.
 */
public class FontHandler {

	private final WordprocessingMLPackage result;
	private final WordprocessingMLPackage source;

	public FontHandler(WordprocessingMLPackage result, WordprocessingMLPackage source) {
		this.result = result;
		this.source = source;
	}

	public void handleFonts(RFonts rFonts) {
		try {
			Fonts fonts = fonts(result, true);
			for (String name : new String[] { rFonts.getAscii(), rFonts.getHAnsi(), rFonts.getEastAsia(), rFonts.getCs() }) {
				if (name == null || find(fonts, name) != null) {
					continue;
				}
				Fonts.Font declared = find(fonts(source, false), name);
				if (declared == null) {
					declared = Context.getWmlObjectFactory().createFontsFont();
					declared.setName(name);
				} else {
					declared = XmlUtils.deepCopy(declared);
				}
				fonts.getFont().add(declared);
			}
		} catch (Docx4JException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Fonts.Font find(Fonts fonts, String name) {
		if (fonts != null) {
			for (Fonts.Font font : fonts.getFont()) {
				if (name.equals(font.getName())) {
					return font;
				}
			}
		}
		return null;
	}

	/** The package's font table, made when it has none and create is set */
	private static Fonts fonts(WordprocessingMLPackage pkg, boolean create) throws Docx4JException {
		FontTablePart part = pkg.getMainDocumentPart().getFontTablePart();
		if (part == null) {
			if (!create) {
				return null;
			}
			part = new FontTablePart();
			part.setJaxbElement(Context.getWmlObjectFactory().createFonts());
			pkg.getMainDocumentPart().addTargetPart(part);
		}
		return part.getContents();
	}
}
