/*
 * Test fixture that builds small decks in memory, can put their slides in sections, and
 * round-trips them through save and load, so tests start from packages as docx4j reads them.
 * slides and text read decks back in sldIdLst order, taking the first run of the first shape that
 * deck places. assertConsistent checks every part for a content type and every internal
 * relationship for a target.
 */
package com.seltario.merge.pptx;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.relationships.Relationship;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionSlideIdListEntry;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;
import org.pptx4j.pml.CTCommentList;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SldLayout;
import org.pptx4j.pml.SldMaster;

/** Builds small decks for the tests, and reads them back. */
class Decks {

	/**
	 * Namespace declarations put before the XML fragments unmarshalled below, binding p, a and r.
	 */
	static final String NS = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" "
			+ "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
			+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

	/**
	 * A deck with one slide a text; a slide text "pic" gets a picture, "note" notes,
	 * "comment" a comment by author (of "name/initials"). Saved and loaded again.
	 */
	static PresentationMLPackage deck(String layoutName, String author, String... texts) throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		MainPresentationPart mpp = pkg.getMainPresentationPart();
		// The deck starts from the layout createPackage provides at this name, and every slide
		// uses it.
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		((SldLayout) layout.getJaxbElement()).getCSld().setName(layoutName);
		// a master whose only layout no slide uses
		SlideMasterPart master = layout.getSlideMasterPart();
		SlideMasterPart spareMaster = new SlideMasterPart(new PartName("/ppt/slideMasters/slideMaster2.xml"));
		spareMaster.setJaxbElement(XmlUtils.deepCopy((SldMaster) master.getJaxbElement(), Context.jcPML));
		// Emptying the copied list drops entries that would point at the first master's layouts.
		spareMaster.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().clear();
		mpp.addSlideMasterIdListEntry(spareMaster);
		// The spare master shares the first master's theme part instead of a copy.
		spareMaster.addTargetPart(master.getRelationshipsPart().getPart(
				master.getRelationshipsPart().getRelationshipByType(Namespaces.THEME)));
		SlideLayoutPart spare = new SlideLayoutPart(new PartName("/ppt/slideLayouts/slideLayout2.xml"));
		spare.setJaxbElement(XmlUtils.deepCopy((SldLayout) layout.getJaxbElement(), Context.jcPML));
		spare.getJaxbElement().getCSld().setName("Spare");
		spareMaster.addSlideLayoutIdListEntry(spare);
		spare.addTargetPart(spareMaster);
		CTCommentAuthorList authors = new CTCommentAuthorList();
		int n = 0;
		for (String text : texts) {
			n++;
			// Slides are numbered from 1 in text order, and slide n's notes and comments take the
			// same n.
			SlidePart slide = PresentationMLPackage.createSlidePart(mpp, layout, new PartName("/ppt/slides/slide" + n + ".xml"));
			List<Object> shapes = slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
			String xml = "<p:sp><p:nvSpPr><p:cNvPr id=\"2\" name=\"Text\"/><p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr>"
					+ "<p:spPr/><p:txBody><a:bodyPr/><a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></p:txBody></p:sp>";
			if (text.contains("pic")) {
				BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
				// Colouring a pixel with the text's hash gives different texts different image
				// bytes, unless the hashes agree in the 24 bits TYPE_INT_RGB keeps.
				img.setRGB(0, 0, text.hashCode());
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				// The blip embeds the relationship id the slide got for the image, so the picture
				// resolves through the slide's relationships.
				Relationship rel = BinaryPartAbstractImage.createImagePart(pkg, slide, png.toByteArray()).getSourceRelationships().get(0);
				xml += ("<p:pic><p:nvPicPr><p:cNvPr id=\"3\" name=\"Picture\"/><p:cNvPicPr/><p:nvPr/></p:nvPicPr>"
						+ "<p:blipFill><a:blip r:embed=\"" + rel.getId() + "\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill>"
						+ "<p:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"9525\" cy=\"9525\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr></p:pic>");
			}
			// The fragment is wrapped in a whole sld only so that it can be unmarshalled; just its
			// shapes are copied, text box first, then the picture.
			Sld sld = (Sld) XmlUtils.unmarshalString("<p:sld " + NS + "><p:cSld><p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/>"
					+ "<p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr><p:grpSpPr/>" + xml + "</p:spTree></p:cSld></p:sld>", Context.jcPML);
			shapes.addAll(sld.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame());
			// Every noted slide is linked to the presentation's notes master.
			if (text.contains("note")) {
				PresentationMLPackage.createNotesSlidePart(slide, new PartName("/ppt/notesSlides/notesSlide" + n + ".xml"))
						.addTargetPart(mpp.getNotesMasterPart(true));
			}
			if (text.contains("comment")) {
				CTCommentAuthor a = new CTCommentAuthor();
				// Ids start at 5 and grow by one per comment, so each commented slide gets its own
				// author entry even when the name repeats; two comments by "a/b" get ids 5 and 6.
				a.setId(authors.getCmAuthor().size() + 5);
				// author must contain a slash, or index 1 is out of range.
				a.setName(author.split("/")[0]);
				a.setInitials(author.split("/")[1]);
				a.setLastIdx(1);
				authors.getCmAuthor().add(a);
				CTComment c = new CTComment();
				c.setAuthorId(a.getId());
				// Each list holds one comment with index 1, matching the author's lastIdx of 1.
				c.setIdx(1);
				c.setText(text);
				c.setPos(new CTPoint2D());
				CTCommentList list = new CTCommentList();
				list.getCm().add(c);
				CommentsPart comments = new CommentsPart(new PartName("/ppt/comments/comment" + n + ".xml"));
				comments.setJaxbElement(list);
				slide.addTargetPart(comments);
			}
		}
		// Decks without comments get no authors part at all.
		if (!authors.getCmAuthor().isEmpty()) {
			CommentAuthorsPart part = new CommentAuthorsPart();
			part.setJaxbElement(authors);
			mpp.addTargetPart(part);
		}
		// The returned deck holds parts docx4j loaded from bytes, not the objects built here.
		return reload(pkg);
	}

	/** Puts the deck's slides, in slide order, in sections of the given names and ids; slides beyond go in the last. */
	static PresentationMLPackage sections(PresentationMLPackage pkg, String... nameIdPairs) throws Exception {
		Presentation p = (Presentation) pkg.getMainPresentationPart().getJaxbElement();
		List<CTSection> sections = pkg.getMainPresentationPart().getSectionList(true).getSection();
		for (int i = 0; i < p.getSldIdLst().getSldId().size(); i++) {
			// Pair i opens a section at slide i; with Intro and Body and three slides, slide 1
			// goes to Intro and slides 2 and 3 to Body. With no pairs and no section already
			// listed, get(-1) throws.
			if (2 * i < nameIdPairs.length) {
				CTSection s = new CTSection();
				s.setName(nameIdPairs[2 * i]);
				s.setId(nameIdPairs[2 * i + 1]);
				sections.add(s);
			}
			CTSectionSlideIdListEntry e = new CTSectionSlideIdListEntry();
			e.setId(p.getSldIdLst().getSldId().get(i).getId());
			// Sections list slides by slide id, not relationship id.
			sections.get(sections.size() - 1).getSldIdLst().getSldId().add(e);
		}
		return reload(pkg);
	}

	/**
	 * The round trip goes through an in-memory byte stream.
	 */
	static PresentationMLPackage reload(PresentationMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return (PresentationMLPackage) OpcPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	static List<SlidePart> slides(PresentationMLPackage pkg) {
		MainPresentationPart mpp = pkg.getMainPresentationPart();
		List<SlidePart> slides = new ArrayList<SlidePart>();
		for (Presentation.SldIdLst.SldId id : ((Presentation) mpp.getJaxbElement()).getSldIdLst().getSldId()) {
			slides.add((SlidePart) mpp.getRelationshipsPart().getPart(id.getRid()));
		}
		return slides;
	}

	static String text(SlidePart slide) {
		// The casts assume the first tree element is the text shape deck built.
		Shape sp = (Shape) ((Sld) slide.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().get(0);
		CTTextParagraph p = sp.getTxBody().getP().get(0);
		return ((CTRegularTextRun) p.getEGTextRun().get(0)).getT();
	}

	/** Every part has a content type and every internal relationship finds its part. */
	static void assertConsistent(PresentationMLPackage pkg) {
		List<Part> parts = new ArrayList<Part>(pkg.getParts().getParts().values());
		for (Part part : parts) {
			// The part name is the message, so a failure names the part without a type.
			assertNotNull(part.getPartName().getName(), pkg.getContentTypeManager().getContentType(part.getPartName()));
			if (part.getRelationshipsPart() == null) {
				continue;
			}
			for (Relationship r : part.getRelationshipsPart().getRelationships().getRelationship()) {
				// External targets lie outside the package and are not looked up.
				if (!"External".equals(r.getTargetMode())) {
					assertNotNull(part.getPartName().getName() + " -> " + r.getTarget(), part.getRelationshipsPart().getPart(r));
				}
			}
		}
	}
}
