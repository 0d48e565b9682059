/*
 * Wraps one source presentation and, on first request, renames its parts through SlideMerger with
 * a process-wide suffix. It then forces every part's content to load and lists the slides in
 * presentation order, with the section each belongs to. The list and the section map are filled in
 * the same pass and cached, so getSection and later calls see the same part objects.
 */
package com.seltario.merge.pptx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.pml.Presentation;

/**
 * The slides of one presentation that are to be merged.
 */
public class SlideRange {

	/** Each range renames its presentation's parts with a suffix of its own */
	private static final AtomicInteger suffixes = new AtomicInteger();

	private final PresentationMLPackage pmlPackage;

	/**
	 * Null until the first getSlideParts call; being non-null is also what keeps the renaming from
	 * running a second time.
	 */
	private List<SlidePart> slideParts;
	private final Map<SlidePart, CTSection> sections = new HashMap<SlidePart, CTSection>();

	public SlideRange(PresentationMLPackage pmlPackage) {
		this.pmlPackage = pmlPackage;
	}

	public PresentationMLPackage getPackage() {
		return pmlPackage;
	}

	/**
	 * @return the slides in slide order, their parts renamed so that they
	 * don't clash with those of other ranges
	 */
	public List<SlidePart> getSlideParts() {
		if (slideParts == null) {
			// incrementAndGet hands the first range listed suffix 1 and the next 2, so no two
			// ranges listed in one process share a suffix.
			new SlideMerger(pmlPackage, suffixes.incrementAndGet()).mergeSlides();
			// parts load their content lazily from the package they come from,
			// which they leave when they are merged
			for (Part part : pmlPackage.getParts().getParts().values()) {
				if (part instanceof BinaryPart) {
					((BinaryPart) part).getBuffer();
				} else if (part instanceof JaxbXmlPart) {
					((JaxbXmlPart<?>) part).getJaxbElement();
				}
			}
			slideParts = new ArrayList<SlidePart>();
			MainPresentationPart mpp = pmlPackage.getMainPresentationPart();
			RelationshipsPart rp = mpp.getRelationshipsPart();
			for (Presentation.SldIdLst.SldId sldId : ((Presentation) mpp.getJaxbElement()).getSldIdLst().getSldId()) {
				// The slide is reached through the relationship id held in the slide id list, so
				// the order follows sldIdLst rather than part names.
				SlidePart slidePart = (SlidePart) rp.getPart(rp.getRelationshipByID(sldId.getRid()));
				slideParts.add(slidePart);
				sections.put(slidePart, mpp.getSection(slidePart));
			}
		}
		return slideParts;
	}

	/** @return the section of this range's presentation that lists the slide, or null */
	public CTSection getSection(SlidePart slidePart) {
		getSlideParts();
		return sections.get(slidePart);
	}
}
