package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.SldMaster;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideLayoutRemover {

	protected static Logger log;
	@SuppressWarnings("all")
	private static final String[] messages;
	static{
		// Decode the message table: length-prefixed segments in two packed strings
		String[] decoded = new String[8];
		int count = 0;
		String packed = "f^S\r2z)^P\n\u0010\"cf\\Z\u0010B\u0010\u007fQ_\u0011\"j)F^S\r2zz\u0010\u001f\u0018\nMO\u000f(xlN\u001fL\u0010(c)^WOB*oz^ZX\u0014\nHK\u0011g`f^\u001fC\u000cgzaO\u001fF\u000b4z\u001f\nVYB)a}\n^\n\u000e&wf_K\n\r!.}BVYB*oz^ZX\u0006\nJY\u00074.";
		int packedLength = packed.length();
		int chunkLength = 18;
		int pos = -1;
		boolean secondPass = false;
		while (true){
			++pos;
			decoded[count++] = unpack(packed.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos < packedLength){
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPass){
				break;
			}
			packed = "xZG\r1ggM\u001fF\u0003>a|^L\n\u000c(z)_LO\u0006\u001d\nMO\u000f(xlN\u001fL\u0010(c)^WOB+opEJ^B+gz^";
			packedLength = packed.length();
			chunkLength = 25;
			pos = -1;
			secondPass = true;
		}
		messages = decoded;
		log = LoggerFactory.getLogger(SlideLayoutRemover.class);
	}

	private static String unpack(String packed) {
		char[] chars = packed.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 42;
					break;
				case 3:
					key = 98;
					break;
				case 4:
					key = 71;
					break;
				case 5:
					key = 14;
					break;
				default:
					key = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void removeUnusedLayouts(PresentationMLPackage pptx) {

		log.info(messages[6]);
		
		Map<PartName, SlideLayoutPart> layoutsByName = new HashMap<PartName, SlideLayoutPart>();
		Collection<Part> parts = pptx.getParts().getParts().values();
		for (Part part: parts) {

			if (part instanceof SlideLayoutPart) {
				layoutsByName.put(part.getPartName(), (SlideLayoutPart)part);
			}
		}

		// What layouts are actually used, on a slide?
		Iterator<Part> iterPart = parts.iterator();
		while(iterPart.hasNext()) {

			Part part = iterPart.next();

			if (part instanceof SlidePart) {
			    SlidePart slidePart = (SlidePart)part;
			    SlideLayoutPart slideLayoutPart = slidePart.getSlideLayoutPart();
			    log.debug(part.getPartName() + messages[5] + slideLayoutPart.getPartName());
			    layoutsByName.remove(slideLayoutPart.getPartName());
			}
		}
		
		log.debug(messages[1]
			+ layoutsByName.size());

		// Remove unused slide layouts
		
		// Remove from content types too
		ContentTypeManager ctm =pptx.getContentTypeManager();
		
		// Visit the slide masters, so we can fix them
		Iterator<Part> iterator = parts.iterator();
		while(iterator.hasNext()) {
		
			Part part = iterator.next();

			if (part instanceof SlideMasterPart) {
				SlideMasterPart master=(SlideMasterPart)part;
				SldMaster sm = (SldMaster)master.getJaxbElement();
				
				SlideLayoutIdList sldLayoutIdLst = sm.getSldLayoutIdLst();
				
				Iterator<PartName> iter = layoutsByName.keySet().iterator();
				while( iter.hasNext() ) {
					PartName deleteme  = iter.next();
					log.debug(messages[0] + deleteme.getName());
					Relationship relationship = master.getRelationshipsPart().getRel(deleteme);
					if (relationship == null) {
						log.debug(deleteme + messages[4]);
						continue;
					} else {
						log.debug(deleteme + messages[2]);
						master.getRelationshipsPart().removeRelationship(
							relationship);
					
						// Remove the layout id
						removeLayoutId(sldLayoutIdLst, relationship);
						// Remove from content types
						ctm.getOverrideContentType().remove(deleteme.getURI());
					}
				}
			}
		}
		
		// Remove the unused layout parts from the package
		Iterator<PartName> names = layoutsByName.keySet().iterator();
		while( names.hasNext() ){
			PartName deleteme = names.next();	
			pptx.getParts().getParts().remove(deleteme);	
		}
		
		
	}
	
	private void removeLayoutId(SlideLayoutIdList sldLayoutIdLst,
			Relationship relationship) {
		String id = relationship.getId();
		Iterator<SlideLayoutIdList.SldLayoutId> iterator = sldLayoutIdLst.getSldLayoutId().iterator();
		SlideLayoutIdList.SldLayoutId doomed=null;
		while( iterator.hasNext() ){
			SlideLayoutIdList.SldLayoutId next = iterator.next();
			if (!next.getRid().equals(id)) {
				continue;
			}
			doomed= next;
			break;
		}
		
		if (doomed != null) {

			sldLayoutIdLst.getSldLayoutId().remove(doomed);
			log.info(id + messages[7]);
		} else {
			log.info(id + messages[3]);
		}
	}

}
