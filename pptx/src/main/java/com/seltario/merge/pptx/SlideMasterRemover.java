package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTOverride;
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
		String[] unpackaged = new String[7];
		int packagingUnit = 0;
		String packaged = "qJ\u001d.lisUXN3g;&ONTz\u001dnN\u00035\u007fr=[\u000b\u001b4|h6X\u000b\u001d6`\u007f6\u001cF\u000f)}~!O\u0014\u001c\\\u000f))u<H\u000b\u00074)o;Y\u000b\u00023zo'\u001cC\u000f))u<\u001cY\u000b6ho:SE\u001d2`ksZY\u00017)o;Y\u000b\u0003;`usLJ\u001c.\u001b\u001cY\u000b7fm6X\u000b\u0008(fvsHC\u000bzdz:R\u000b\u001e;{o";
		int packedLength = packaged.length();
		int unpackagingUnit = 18;
		int iteration = -1;
		boolean secondPass = false;
		while (true){
			++iteration;
			unpackaged[packagingUnit++] = unpack(packaged.substring(iteration, iteration + unpackagingUnit));
			iteration += unpackagingUnit;
			if (iteration < packedLength){
				unpackagingUnit = packaged.charAt(iteration);
				continue;
			}
			if (secondPass){
				break;
			}
			packaged = "\u001cB\u001dz{~>S]\u000b>\u0016}\u000b\u0002;pt&H\u000b\u0006;z;=S\u000b\u0003;zo6N";
			packedLength = packaged.length();
			unpackagingUnit = 11;
			iteration = -1;
			secondPass = true;
		}
		messages = unpackaged;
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
		
		boolean b;
		Collection<Part> parts = pptx.getParts().getParts().values();
		Iterator<Part> iterator = parts.iterator();
		Part part = null;
		while(iterator.hasNext()) {
			part = iterator.next();
			b = part instanceof SlideMasterPart;
			if ( b ) {
				SlideMasterPart slideMasterPart = (SlideMasterPart)part;
				slideMastersByName.put(part.getPartName(), slideMasterPart);
			}
		}
		
		// we'll now remove the used ones from the map

		iterator = parts.iterator();
		while( iterator.hasNext() ) {
            part = iterator.next();
			b = part instanceof SlideLayoutPart;
			if ( b ) {

				SlideLayoutPart slideLayoutPart = (SlideLayoutPart)part;
				
				SlideMasterPart slideMasterPart = slideLayoutPart.getSlideMasterPart();

				boolean ql = slideMasterPart == null;
				if (ql) {
					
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
		
		MainPresentationPart pp = pptx.getMainPresentationPart();
			Presentation  ppril =           (Presentation  )pp.getJaxbElement();
			
		Presentation.SldMasterIdLst sldMasterIdLst = ppril.getSldMasterIdLst();
		Iterator<PartName> iter = slideMastersByName.keySet().iterator();
		while( iter.hasNext() ) {
			PartName deleteme  = iter.next();
			
			Relationship relationship = pp.getRelationshipsPart().getRel(deleteme);
			b = relationship != null;
			if (!b) {
		
				log.warn(deleteme + messages[3]);								
				continue;
				
			} else {
			
				log.info(deleteme + messages[4]);
				pp.getRelationshipsPart().removeRelationship(relationship);
				
				// Remove the master id
				removeMasterId( sldMasterIdLst,	relationship.getId());
	
				// Remove from content types
				CTOverride ct = ctm.getOverrideContentType().remove(deleteme.getURI());
				
			}
		}
		
		
	}

	private void removeMasterId(Presentation.SldMasterIdLst sldMasterIdLst, String id) {
		
		Presentation.SldMasterIdLst.SldMasterId doomed=null;
		boolean b;
		Iterator<Presentation.SldMasterIdLst.SldMasterId> iterator = sldMasterIdLst.getSldMasterId().iterator();
		while( iterator.hasNext() ) {
			Presentation.SldMasterIdLst.SldMasterId next  = iterator.next();
			b = next.getRid().equals(id);
			if (!b) {
				continue;
			}
			doomed = next;
			break;
		}
		
		b = doomed == null;
		if (!b) {

			sldMasterIdLst.getSldMasterId().remove(doomed);
			log.info(id + messages[5]);
		} else {
			log.info(id + messages[2]);
		}
	}

	
}
