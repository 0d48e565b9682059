/*
 * Tests that SlideMerger renames a two-slide deck with a numeric suffix, both through main, which
 * works on a file in a folder named by system properties, and through mergeSlides on a package in
 * memory. assertRenamed holds the rule both must meet: a part has ".suffix." in its name exactly
 * when it isn't shared deck-wide, and every override names a part that exists.
 */
package com.seltario.merge.pptx;

import static com.seltario.merge.pptx.Decks.assertConsistent;
import static com.seltario.merge.pptx.Decks.deck;
import static com.seltario.merge.pptx.Decks.reload;
import static com.seltario.merge.pptx.Decks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SlideMergerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The deck's slides and what they depend on carry the suffix; the parts they share keep their names. */
	static void assertRenamed(PresentationMLPackage pkg, int suffix) throws Exception {
		assertConsistent(pkg);
		List<SlidePart> slides = Decks.slides(pkg);
		assertEquals(Arrays.asList("S1 pic note", "S2 comment"), Arrays.asList(text(slides.get(0)), text(slides.get(1))));
		int renamed = 0;
		for (Part part : pkg.getParts().getParts().values()) {
			// shared != suffixed makes the sets exclusive and complete: no part may be both or
			// neither.
			boolean shared = part instanceof SlideLayoutPart || part instanceof SlideMasterPart || part instanceof NotesMasterPart
					|| part.getPartName().getName().contains("theme") || part == pkg.getMainPresentationPart()
					|| part == pkg.getMainPresentationPart().getCommentAuthorsPart();
			boolean suffixed = part.getPartName().getName().contains("." + suffix + ".");
			assertTrue(part.getPartName().getName(), shared != suffixed);
			renamed += suffixed ? 1 : 0;
		}
		// two slides, a picture, notes, comments
		assertEquals(5, renamed);
		for (URI override : pkg.getContentTypeManager().getOverrideContentType().keySet()) {
			assertNotNull(override.toString(), pkg.getParts().get(new PartName(override.toString())));
		}
	}

	@Test
	public void mainRenamesTheDeckInTheFolderWithSuffixThree() throws Exception {
		// main takes its file and property names from SlideMerger's private strings table, read
		// here through reflection so the test uses the same entries.
		Field f = SlideMerger.class.getDeclaredField("strings");
		f.setAccessible(true);
		String[] names = (String[]) f.get(null);
		File dir = folder.getRoot();
		deck("Title Slide", "a/b", "S1 pic note", "S2 comment").save(new File(dir, names[0]));
		// Both property names point at the temporary folder before main runs.
		System.setProperty(names[12], dir.getPath());
		System.setProperty(names[31], dir.getPath());

		SlideMerger.main(new String[0]);
		// main reads one table entry and writes another, and a run through main uses suffix 3.
		assertRenamed((PresentationMLPackage) PresentationMLPackage.load(new File(dir, names[3])), 3);
	}

	@Test
	public void mergeSlidesRenamesADeckInMemory() throws Exception {
		PresentationMLPackage pkg = deck("Title Slide", "a/b", "S1 pic note", "S2 comment");
		new SlideMerger(pkg, 7).mergeSlides();
		assertRenamed(pkg, 7);
		// Checking after a save and reload shows the new names and overrides persist.
		assertRenamed(reload(pkg), 7);
	}
}
