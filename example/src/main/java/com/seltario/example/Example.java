package com.seltario.example;

import com.seltario.merge.DocumentBuilder;
import com.seltario.merge.pptx.PresentationBuilder;
import com.seltario.merge.sdt.SdtContentMerger;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.preview.EmbeddingPreview;
import com.seltario.ole.vml.OleObjectBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/**
 * Merges the .pptx files given, merges the .docx files given, and embeds any
 * other file given as an OLE object in a new document; prints each file written.
 *
 * Usage: Example OUTPUT_FOLDER FILE...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java -jar example.jar OUTPUT_FOLDER FILE...");
			System.exit(2);
		}
		File out = new File(args[0]);
		out.mkdirs();
		List<PresentationMLPackage> decks = new ArrayList<PresentationMLPackage>();
		List<WordprocessingMLPackage> documents = new ArrayList<WordprocessingMLPackage>();
		List<File> others = new ArrayList<File>();
		for (int i = 1; i < args.length; i++) {
			File file = new File(args[i]);
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (name.endsWith(".pptx")) {
				decks.add(PresentationMLPackage.load(file));
			} else if (name.endsWith(".docx")) {
				documents.add(WordprocessingMLPackage.load(file));
			} else {
				others.add(file);
			}
		}

		if (!decks.isEmpty()) {
			File merged = new File(out, "merged.pptx");
			PresentationBuilder.merge(decks).save(merged);
			System.out.println(merged.getPath());
		}

		if (!documents.isEmpty()) {
			File merged = new File(out, "merged.docx");
			WordprocessingMLPackage result = DocumentBuilder.merge(documents);
			SdtContentMerger.mergeSdtContents(result.getMainDocumentPart().getContents());
			result.save(merged);
			System.out.println(merged.getPath());
		}

		for (File file : others) {
			File embedded = new File(out, file.getName() + ".docx");
			embed(file).save(embedded);
			System.out.println(embedded.getPath());
		}
	}

	/** A new document holding the file as an OLE object, shown by its icon */
	static WordprocessingMLPackage embed(File file) throws Exception {
		String name = file.getName();
		String extension = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
		EmbeddingType type = extension.equals("ONEPKG") ? EmbeddingType.ONE_PKG : EmbeddingType.valueOf(extension);

		WordprocessingMLPackage doc = WordprocessingMLPackage.createPackage();
		OleObjectBinaryPart part = OleEmbedding.newObjectPart();
		OleEmbedding embedding = new OleEmbedding(part);
		embedding.writeEmbedding(type);
		embedding.storeNativeData(name, name, file.getAbsolutePath(), Files.readAllBytes(file.toPath()));
		String oleId = doc.getMainDocumentPart().addTargetPart(part).getId();

		EmbeddingPreview preview = new EmbeddingPreview();
		BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(doc, preview.createPreview(type, name));
		String imageId = image.getSourceRelationships().get(0).getId();

		R run = Context.getWmlObjectFactory().createR();
		run.getContent().add(OleObjectBuilder.createObjectWithId(true, type, oleId, imageId, preview.getSizeString(), true));
		P p = Context.getWmlObjectFactory().createP();
		p.getContent().add(run);
		doc.getMainDocumentPart().getContent().add(p);
		return doc;
	}
}
