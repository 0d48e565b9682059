/*
 * Start event for a merge job; the second constructor also hands the slide range's source package
 * to the docx4j StartEvent.
 */
package com.seltario.merge.pptx;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.StartEvent;

/**
 * Published when a merge, or the merge of one slide range, starts.
 */
public class MergePptxStartEvent extends StartEvent {

	public MergePptxStartEvent(JobIdentifier job) {
		super(job);
	}

	public MergePptxStartEvent(JobIdentifier job, SlideRange slideRange) {
		super(job, slideRange.getPackage());
	}
}
