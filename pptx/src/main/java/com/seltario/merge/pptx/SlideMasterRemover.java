package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideMasterRemover {

	protected static Logger log;
	@SuppressWarnings("all")
	private static final String[] messages;
	static{
		// Decode the message table: length-prefixed segments in two packed strings
		String[] decoded = new String[7];
		int count = 0;
		String packed = "qJ\u001d.lisUXN3g;&ONTz\u001dnN\u00035\u007fr=[\u000b\u001b4|h6X\u000b\u001d6`\u007f6\u001cF\u000f)}~!O\u0014\u001c\\\u000f))u<H\u000b\u00074)o;Y\u000b\u00023zo'\u001cC\u000f))u<\u001cY\u000b6ho:SE\u001d2`ksZY\u00017)o;Y\u000b\u0003;`usLJ\u001c.\u001b\u001cY\u000b7fm6X\u000b\u0008(fvsHC\u000bzdz:R\u000b\u001e;{o";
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
			packed = "\u001cB\u001dz{~>S]\u000b>\u0016}\u000b\u0002;pt&H\u000b\u0006;z;=S\u000b\u0003;zo6N";
			packedLength = packed.length();
			chunkLength = 11;
			pos = -1;
			secondPass = true;
		}
		messages = decoded;
		log = LoggerFactory.getLogger(SlideMasterRemover.class);
	}

	private static String unpack(String packed) {
		char[] chars = packed.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 60;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 110;
					break;
				case 3:
					key = 90;
					break;
				case 4:
					key = 9;
					break;
				case 5:
					key = 27;
					break;
				default:
					key = 83;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private Map<PartName, SlideMasterPart> slideMastersByName = new HashMap<PartName, SlideMasterPart>();

	
	public void removeUnusedMasters(PresentationMLPackage pptx) {

		log.info(messages[1]);
		
		Collection<Part> parts = pptx.getParts().getParts().values();
		Iterator<Part> iterator = parts.iterator();
		Part part = null;
		while(iterator.hasNext()) {
			part = iterator.next();
			if (part instanceof SlideMasterPart) {
				SlideMasterPart slideMasterPart = (SlideMasterPart)part;
				slideMastersByName.put(part.getPartName(), slideMasterPart);
			}
		}
		
		// we'll now remove the used ones from the map

		iterator = parts.iterator();
		while( iterator.hasNext() ) {
            part = iterator.next();
			if (part instanceof SlideLayoutPart) {

				SlideLayoutPart slideLayoutPart = (SlideLayoutPart)part;
				
				SlideMasterPart slideMasterPart = slideLayoutPart.getSlideMasterPart();

				if (slideMasterPart == null) {
					
					log.warn(messages[6]); 
					continue;
				}
				
				if (slideMastersByName.remove(slideMasterPart.getPartName()) != null) {
					log.info(messages[0]
							 + slideMasterPart.getPartName());
				}
			}
		}
			
		// We're left with the unused ones
		
		// Remove from content types too
		ContentTypeManager ctm =pptx.getContentTypeManager();
		
		MainPresentationPart mpp = pptx.getMainPresentationPart();
		Presentation presentation = (Presentation) mpp.getJaxbElement();
			
		Presentation.SldMasterIdLst sldMasterIdLst = presentation.getSldMasterIdLst();
		Iterator<PartName> iter = slideMastersByName.keySet().iterator();
		while( iter.hasNext() ) {
			PartName deleteme  = iter.next();
			
			Relationship relationship = mpp.getRelationshipsPart().getRel(deleteme);
			if (relationship == null) {
		
				log.warn(deleteme + messages[3]);								
				continue;
				
			} else {
			
				log.info(deleteme + messages[4]);
				mpp.getRelationshipsPart().removeRelationship(relationship);
				
				// Remove the master id
				removeMasterId( sldMasterIdLst,	relationship.getId());
	
				// Remove from content types
				ctm.getOverrideContentType().remove(deleteme.getURI());
				
			}
		}
		
		
	}

	private void removeMasterId(Presentation.SldMasterIdLst sldMasterIdLst, String id) {
		
		Presentation.SldMasterIdLst.SldMasterId doomed=null;
		Iterator<Presentation.SldMasterIdLst.SldMasterId> iterator = sldMasterIdLst.getSldMasterId().iterator();
		while( iterator.hasNext() ) {
			Presentation.SldMasterIdLst.SldMasterId next  = iterator.next();
			if (!next.getRid().equals(id)) {
				continue;
			}
			doomed = next;
			break;
		}
		
		if (doomed != null) {

			sldMasterIdLst.getSldMasterId().remove(doomed);
			log.info(id + messages[5]);
		} else {
			log.info(id + messages[2]);
		}
	}

	
}
