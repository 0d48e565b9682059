/*
 * Repoints the comments of a slide taken from another presentation at authors in the merged
 * presentation. Each comment's author id is resolved in the source authors part, then matched by
 * name and initials in the target list. If there is no match, a new author is added with the next
 * free id. The comment then gets that author's id and a new index one past the author's lastIdx.
 * Call it once per merged slide, with that slide's source authors part. The target list is found,
 * or created, through the main presentation part's relationship.
 */
package com.seltario.merge.pptx;

import java.util.Objects;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;

/**
 * Points the comments of a slide taken from another presentation at their
 * authors in the merged presentation's comment authors part.
 */
public class CommentMerger {

	private final PresentationMLPackage presentation;

	public CommentMerger(PresentationMLPackage presentation) {
		this.presentation = presentation;
	}

	public void mergeComments(SlidePart slidePart, CommentAuthorsPart sourceAuthors) throws Docx4JException {
		CommentsPart comments = slidePart.getCommentsPart();
		// Without comments or source authors there is nothing to map, and the comments keep their
		// ids.
		if (comments == null || sourceAuthors == null) {
			return;
		}
		CTCommentAuthorList authors = authors();
		for (CTComment comment : comments.getContents().getCm()) {
			CTCommentAuthor source = find(sourceAuthors.getContents(), comment.getAuthorId());
			if (source == null) {
				// A comment whose author is absent from the source list aborts the merge. Comments
				// handled before it stay changed.
				throw new Docx4JException("No author " + comment.getAuthorId() + " for a comment on "
						+ slidePart.getPartName().getName());
			}
			CTCommentAuthor author = null;
			long nextId = 0;
			// One pass both finds a match (the last one wins if names repeat) and computes the
			// next id as the largest id plus one. Ids 0 and 3 give 4; an empty list gives 0.
			for (CTCommentAuthor a : authors.getCmAuthor()) {
				if (Objects.equals(a.getName(), source.getName()) && Objects.equals(a.getInitials(), source.getInitials())) {
					author = a;
				}
				nextId = Math.max(nextId, a.getId() + 1);
			}
			if (author == null) {
				author = new CTCommentAuthor();
				author.setId(nextId);
				author.setName(source.getName());
				author.setInitials(source.getInitials());
				author.setClrIdx(source.getClrIdx());
				authors.getCmAuthor().add(author);
			}
			// a comment's index is unique among its author's comments
			author.setLastIdx(author.getLastIdx() + 1);
			// For example, an author with lastIdx 5 moves to 6, and this comment takes 6.
			comment.setIdx(author.getLastIdx());
			comment.setAuthorId(author.getId());
		}
	}

	/**
	 * Linear search by id; returns null when no author has it.
	 */
	private static CTCommentAuthor find(CTCommentAuthorList list, long id) {
		for (CTCommentAuthor a : list.getCmAuthor()) {
			if (a.getId() == id) {
				return a;
			}
		}
		return null;
	}

	/** The merged presentation's comment authors, made when it has none */
	private CTCommentAuthorList authors() throws Docx4JException {
		MainPresentationPart mpp = presentation.getMainPresentationPart();
		// looked up through the relationship, since a removed part stays the shortcut
		Relationship rel = mpp.getRelationshipsPart().getRelationshipByType(Namespaces.PRESENTATIONML_COMMENT_AUTHORS);
		// An absent relationship means no authors part yet, so a new one is made below.
		CommentAuthorsPart part = rel == null ? null : (CommentAuthorsPart) mpp.getRelationshipsPart().getPart(rel);
		if (part == null) {
			part = new CommentAuthorsPart();
			part.setJaxbElement(new CTCommentAuthorList());
			// Adding it as a target of the main presentation part creates the relationship, so
			// later calls find this part rather than making another.
			mpp.addTargetPart(part);
		}
		return part.getContents();
	}
}
