/*
 * Maps each embeddable file kind to the ProgID its OLE object is written with. Kinds without a
 * dedicated ProgID use the generic packager ID. getResourceName derives from that ID alone which
 * template resource the binary part starts from, so any type sharing PACKAGE gets package.bin.
 */
package com.seltario.ole;

/**
 * The kinds of file that can be embedded, with the ProgID that the object
 * is written with and the embedding template its binary part starts from.
 */
public enum EmbeddingType {

	ODT("Word.OpenDocumentText.12"),
	ODP("PowerPoint.OpenDocumentPresentation.12"),
	ODS("Excel.OpenDocumentSpreadsheet.12"),
	/**
	 * The qualified name avoids an illegal forward reference to a static field. As a compile-time
	 * constant, PACKAGE already holds its value when the constants are built.
	 */
	MMAP(EmbeddingType.PACKAGE),
	MSG(EmbeddingType.PACKAGE),
	PDF("AcroExch.Document.DC"),
	VSD("Visio.Drawing.11"),
	VSDX("Visio.Drawing.15"),
	VSDM("Visio.Drawing.15"),
	DOC("Word.Document.8"),
	PPT("PowerPoint.Show.8"),
	XLS("Excel.Sheet.8"),
	DOCX("Word.Document.12"),
	MPP("MSProject.Project.9"),
	ONE(EmbeddingType.PACKAGE),
	ONE_PKG(EmbeddingType.PACKAGE),
	PPTX("PowerPoint.Show.12"),
	XLSX("Excel.Sheet.12"),
	TXT(EmbeddingType.PACKAGE),
	CSV(EmbeddingType.PACKAGE),
	XML(EmbeddingType.PACKAGE),
	HTML(EmbeddingType.PACKAGE),
	MHT(EmbeddingType.PACKAGE),
	ZIP(EmbeddingType.PACKAGE),
	MOV(EmbeddingType.PACKAGE),
	WAV(EmbeddingType.PACKAGE),
	WMV(EmbeddingType.PACKAGE);

	/** The ProgID of the generic packager object */
	private static final String PACKAGE = "Package";

	private final String progId;

	EmbeddingType(String progId) {
		this.progId = progId;
	}

	public String getProgId() {
		return progId;
	}

	/** A packaged file keeps its bytes in the native stream; other objects have an object stream too. */
	public String getResourceName() {
		return PACKAGE.equals(progId) ? "package.bin" : "object.bin";
	}
}
