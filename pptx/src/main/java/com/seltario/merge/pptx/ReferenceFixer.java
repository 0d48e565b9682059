/*
 * Moves a part and every part it reaches through internal relationships into one presentation
 * package. Each call marks the part visited, stops if the package already holds another part of
 * that name, collects relationship targets, then moves the relationships part and the part and
 * recurses into the targets. The visited set lives as long as the instance, so a part reached
 * twice is handled once.
 */
package com.seltario.merge.pptx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

/**
 * Moves a part taken from another presentation, and every part it reaches
 * through its internal relationships, into the merged presentation, so
 * that its relationships find their targets there.
 */
public class ReferenceFixer {

	private static final String EXTERNAL = "External";

	private final PresentationMLPackage presentation;

	private final Set<Part> fixed = new HashSet<Part>();

	public ReferenceFixer(PresentationMLPackage presentation) {
		this.presentation = presentation;
	}

	public void fixReferences(Part part) {
		// Marking first also ends cycles such as a slide and its notes slide pointing at each
		// other; a part skipped below stays marked and its targets are not followed.
		if (part == null || !fixed.add(part)) {
			return;
		}
		Part existing = presentation.getParts().get(part.getPartName());
		if (existing != null && existing != part) {
			// the merged presentation's own part of that name serves
			return;
		}
		// find the targets where the part comes from, before it moves
		RelationshipsPart rp = part.getRelationshipsPart();
		List<Part> targets = new ArrayList<Part>();
		if (rp != null) {
			for (Relationship r : rp.getRelationships().getRelationship()) {
				if (!EXTERNAL.equals(r.getTargetMode())) {
					targets.add(rp.getPart(r));
				}
			}
			rp.setPackage(presentation);
		}
		part.setPackage(presentation);
		presentation.getParts().put(part);
		for (Part target : targets) {
			fixReferences(target);
		}
	}
}
