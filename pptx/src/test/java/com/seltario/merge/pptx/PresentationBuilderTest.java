/*
 * Tests that PresentationBuilder merges decks built by Decks through each entry point, checking
 * the result after a save and reload. The checks cover slide order and layouts, notes and their
 * back-links, pictures, comment authors and the shape added to every slide. Other tests cover
 * theme treatment, sections switched by a docx4j property, and a later deck's notes master.
 * decks() builds fresh packages on every call, so no two merges share input parts.
 */
package com.seltario.merge.pptx;

import static com.seltario.merge.pptx.Decks.assertConsistent;
import static com.seltario.merge.pptx.Decks.deck;
import static com.seltario.merge.pptx.Decks.reload;
import static com.seltario.merge.pptx.Decks.slides;
import static com.seltario.merge.pptx.Decks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.Docx4jProperties;
import org.docx4j.dml.Theme;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionList;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SldLayout;
import org.junit.Test;

public class PresentationBuilderTest {

	/**
	 * The first and third decks use the layout name "Title Slide" and the second "Own Layout"; the
	 * first two share author Ann Lee.
	 */
	static List<PresentationMLPackage> decks() throws Exception {
		return new ArrayList<PresentationMLPackage>(Arrays.asList(
				deck("Title Slide", "Ann Lee/AL", "A1 pic note", "A2 comment"),
				deck("Own Layout", "Ann Lee/AL", "B1 pic comment note"),
				deck("Title Slide", "Bo Ng/BN", "C1 comment")));
	}

	/**
	 * way 0 uses the static merge of packages, way 1 mergeSlideRanges, and any other value
	 * addSlideRange then getResult; ranges are built every time but way 0 ignores them.
	 */
	static PresentationMLPackage merged(int way) throws Exception {
		List<SlideRange> ranges = new ArrayList<SlideRange>();
		for (PresentationMLPackage deck : decks()) {
			ranges.add(new SlideRange(deck));
		}
		if (way == 0) {
			return PresentationBuilder.merge(decks());
		} else if (way == 1) {
			return new PresentationBuilder().mergeSlideRanges(ranges);
		}
		PresentationBuilder builder = new PresentationBuilder();
		for (SlideRange range : ranges) {
			builder.addSlideRange(range);
		}
		return builder.getResult();
	}

	static long count(PresentationMLPackage pkg, Class<?> type) {
		// isInstance also counts subclasses of the type.
		return pkg.getParts().getParts().values().stream().filter(type::isInstance).count();
	}

	@Test
	public void mergesEveryWayIn() throws Exception {
		for (int way = 0; way < 3; way++) {
			PresentationMLPackage result = reload(merged(way));
			assertConsistent(result);
			List<SlidePart> slides = slides(result);
			List<String> texts = new ArrayList<String>();
			Set<String> authors = new HashSet<String>();
			for (SlidePart slide : slides) {
				texts.add(text(slide));
				String layout = ((SldLayout) slide.getSlideLayoutPart().getJaxbElement()).getCSld().getName();
				// Only the B deck used "Own Layout"; the A and C slides must end on the layout
				// named "Title Slide".
				assertEquals(text(slide).startsWith("B") ? "Own Layout" : "Title Slide", layout);
				assertEquals(text(slide).contains("note"), slide.getNotesSlidePart() != null);
				if (slide.getNotesSlidePart() != null) {
					RelationshipsPart notesRels = slide.getNotesSlidePart().getRelationshipsPart();
					// The notes slide must point back at the merged slide object itself.
					assertEquals(slide, notesRels.getPart(notesRels.getRelationshipByType(Namespaces.PRESENTATIONML_SLIDE)));
				}
				boolean pic = false;
				for (Relationship r : slide.getRelationshipsPart().getRelationships().getRelationship()) {
					pic |= slide.getRelationshipsPart().getPart(r) instanceof BinaryPartAbstractImage;
				}
				assertEquals(text(slide).contains("pic"), pic);
				if (slide.getCommentsPart() != null) {
					for (CTComment c : slide.getCommentsPart().getContents().getCm()) {
						CTCommentAuthor author = null;
						// The author is found by id in the merged list, so an id the merge left
						// unmapped fails assertNotNull.
						for (CTCommentAuthor a : result.getMainPresentationPart().getCommentAuthorsPart().getContents().getCmAuthor()) {
							if (a.getId() == c.getAuthorId()) {
								author = a;
							}
						}
						assertNotNull(author);
						// The comment text's first character is the deck letter, pairing each
						// author with a deck.
						authors.add(author.getName() + " " + c.getText().charAt(0));
					}
				}
				List<Object> shapes = ((Sld) slide.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
				Shape last = (Shape) shapes.get(shapes.size() - 1);
				// Every slide ends with a shape named like PresentationBuilder.expiryShape, placed
				// after the slide's own shapes.
				assertEquals(PresentationBuilder.expiryShape.getNvSpPr().getCNvPr().getName(), last.getNvSpPr().getCNvPr().getName());
			}
			assertEquals(Arrays.asList("A1 pic note", "A2 comment", "B1 pic comment note", "C1 comment"), texts);
			assertEquals(new HashSet<String>(Arrays.asList("Ann Lee A", "Ann Lee B", "Bo Ng C")), authors);
			// Every deck gave its author id 5, yet two entries remain: the two Ann Lee entries
			// become one, and Bo Ng must get an id of its own for the lookup above to pass.
			assertEquals(2, result.getMainPresentationPart().getCommentAuthorsPart().getContents().getCmAuthor().size());
			// Each deck also held a spare master and layout that no slide used; these counts show
			// none are carried over.
			assertEquals(2, count(result, SlideLayoutPart.class));
			assertEquals(1, count(result, SlideMasterPart.class));
		}
	}

	/**
	 * Follows slide to layout to master to the master's theme relationship.
	 */
	static String themeOf(SlidePart slide) {
		SlideMasterPart master = slide.getSlideLayoutPart().getSlideMasterPart();
		return ((Theme) ((ThemePart) master.getRelationshipsPart().getPart(
				master.getRelationshipsPart().getRelationshipByType(Namespaces.THEME))).getJaxbElement()).getName();
	}

	@Test
	public void renamedThemesKeepLaterDecksOnTheirOwnMaster() throws Exception {
		for (ThemeTreatment treatment : ThemeTreatment.values()) {
			PresentationBuilder builder = new PresentationBuilder();
			builder.setThemeTreatment(treatment);
			builder.addSlideRange(new SlideRange(deck("Title Slide", "a/b", "A1")));
			builder.addSlideRange(new SlideRange(deck("Title Slide", "a/b", "C1")));
			PresentationMLPackage result = reload(builder.getResult());
			assertConsistent(result);
			List<SlidePart> slides = slides(result);
			String first = themeOf(slides.get(0));
			String second = themeOf(slides.get(1));
			// Two identical decks: with IGNORE they share one layout and master; with RENAME the
			// second theme name starts with the first, contains 2 and differs, giving it its own
			// master and layout.
			if (treatment == ThemeTreatment.IGNORE) {
				assertEquals(slides.get(0).getSlideLayoutPart(), slides.get(1).getSlideLayoutPart());
				assertEquals(1, count(result, SlideMasterPart.class));
			} else {
				assertTrue(second, second.startsWith(first) && second.contains("2") && !second.equals(first));
				assertEquals(2, count(result, SlideMasterPart.class));
				assertEquals(2, count(result, SlideLayoutPart.class));
			}
		}
	}

	@Test
	public void sectionsFollowTheProperty() throws Exception {
		String id = "{5D1A1C8E-0D2F-4E38-9E4B-2B9A1E0C7F11}";
		for (boolean on : new boolean[] { true, false }) {
			// The property is set before merging and put back to false straight after, so later
			// tests start with sections off.
			Docx4jProperties.setProperty("seltario.pptx.merge.sections", on);
			// Four sections with distinct names and ids must come out: the first deck, which has
			// none, gets one, and the two Intro sections sharing name and id end up distinct.
			PresentationMLPackage result = reload(PresentationBuilder.merge(Arrays.asList(
					deck("Title Slide", "a/b", "C1"),
					Decks.sections(deck("Title Slide", "a/b", "A1", "A2"), "Intro", id, "Body", "{0B5E9A41-6C3D-4F7A-8E21-3D4C5B6A7980}"),
					Decks.sections(deck("Title Slide", "a/b", "B1"), "Intro", id))));
			Docx4jProperties.setProperty("seltario.pptx.merge.sections", false);
			CTSectionList list = result.getMainPresentationPart().getSectionList(false);
			if (!on) {
				assertNull(list);
				continue;
			}
			List<SlidePart> slides = slides(result);
			Set<String> names = new HashSet<String>();
			Set<String> ids = new HashSet<String>();
			for (CTSection section : list.getSection()) {
				names.add(section.getName());
				ids.add(section.getId());
				// Every id, kept or generated, must have the braced 36-character GUID form.
				assertTrue(section.getId(), section.getId().matches("\\{[0-9A-F-]{36}\\}"));
			}
			assertEquals(4, names.size());
			assertEquals(4, ids.size());
			assertTrue(names.containsAll(Arrays.asList("Intro", "Body")));
			assertTrue(ids.contains(id));
			// Each section holds one slide, and section i lists slide i's id, so sections follow
			// slide order.
			int[] perSection = { 1, 1, 1, 1 };
			for (int i = 0; i < 4; i++) {
				CTSection section = list.getSection().get(i);
				assertEquals(perSection[i], section.getSldIdLst().getSldId().size());
				assertEquals(result.getMainPresentationPart().getRelationshipsPart().getPart(
						((Presentation) result.getMainPresentationPart().getJaxbElement()).getSldIdLst().getSldId().get(i).getRid()),
						slides.get(i));
				assertEquals(((Presentation) result.getMainPresentationPart().getJaxbElement()).getSldIdLst().getSldId().get(i).getId(),
						section.getSldIdLst().getSldId().get(0).getId());
			}
		}
	}

	@Test
	public void aSectionWhoseIdIsTakenStaysWhole() throws Exception {
		String id = "{7C2E4A10-3B5D-4F6E-8A9B-0C1D2E3F4A5B}";
		List<PresentationMLPackage> decks = new ArrayList<PresentationMLPackage>();
		for (int i = 0; i < 2; i++) {
			decks.add(Decks.sections(deck("Title Slide", "a/b", "B1", "B2"), "Part B", id));
		}
		Docx4jProperties.setProperty("seltario.pptx.merge.sections", true);
		PresentationMLPackage result;
		try {
			result = reload(PresentationBuilder.merge(decks));
		} finally {
			Docx4jProperties.setProperty("seltario.pptx.merge.sections", false);
		}
		List<CTSection> sections = result.getMainPresentationPart().getSectionList(false).getSection();
		// The two sections share name and id but are not joined: each keeps its two slides and the
		// later one gets a fresh id.
		assertEquals(2, sections.size());
		assertEquals(2, sections.get(0).getSldIdLst().getSldId().size());
		assertEquals(2, sections.get(1).getSldIdLst().getSldId().size());
		assertTrue(sections.get(1).getId().matches("\\{[0-9A-F-]{36}\\}"));
		assertNotEquals(sections.get(0).getId(), sections.get(1).getId());
	}

	@Test
	public void aLaterDecksNotesMasterIsListed() throws Exception {
		// Only the second deck has notes, so its notes master must be listed in notesMasterIdLst
		// and be the one its notes slide points at.
		PresentationMLPackage result = reload(PresentationBuilder.merge(Arrays.asList(
				deck("Title Slide", "a/b", "C1"), deck("Title Slide", "a/b", "A1 note"))));
		assertConsistent(result);
		MainPresentationPart mpp = result.getMainPresentationPart();
		// The notes master entry's id is a relationship id of the main presentation part.
		Part master = mpp.getRelationshipsPart().getPart(
				((Presentation) mpp.getJaxbElement()).getNotesMasterIdLst().getNotesMasterId().getId());
		assertTrue(master instanceof NotesMasterPart);
		RelationshipsPart notesRels = slides(result).get(1).getNotesSlidePart().getRelationshipsPart();
		assertEquals(master, notesRels.getPart(notesRels.getRelationshipByType(Namespaces.PRESENTATIONML_NOTES_MASTER)));
	}
}
