/*
 * Marks the end of a merge job, built either from the job alone or from the start event it
 * answers.
 */
package com.seltario.merge.pptx;

import org.docx4j.events.EventFinished;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.StartEvent;

/**
 * Published when a merge, or the merge of one slide range, has finished.
 */
public class MergePptxEventFinished extends EventFinished {

	public MergePptxEventFinished(JobIdentifier job) {
		super(job);
	}

	public MergePptxEventFinished(StartEvent startEvent) {
		super(startEvent);
	}
}
