/*
 * Copies into a target content type manager each default entry, keyed by extension, and each
 * override entry, keyed by part name, that the source has and the target lacks. Parts moved across
 * from the source then still have a declared type.
 */
package com.seltario.merge.pptx;

import java.net.URI;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTDefault;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;

/**
 * Gives a merged presentation the content types that the parts it took
 * from another presentation need.
 */
public class ContentTypeMerger {

	public static void mergeContentTypes(ContentTypeManager source, ContentTypeManager target) {
		for (Map.Entry<String, CTDefault> entry : source.getDefaultContentType().entrySet()) {
			// Entries already in the target win: a key present on both sides is never overwritten,
			// so the source's type for that key is dropped.
			if (!target.getDefaultContentType().containsKey(entry.getKey())) {
				target.addDefaultContentType(entry.getKey(), entry.getValue());
			}
		}
		for (Map.Entry<URI, CTOverride> entry : source.getOverrideContentType().entrySet()) {
			if (!target.getOverrideContentType().containsKey(entry.getKey())) {
				target.addOverrideContentType(entry.getKey(), entry.getValue());
			}
		}
	}
}
