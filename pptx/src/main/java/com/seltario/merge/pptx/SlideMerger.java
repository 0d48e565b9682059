package com.seltario.merge.pptx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames the slides of a presentation, and the parts they depend on,
 * by adding a numeric suffix to each part name, and adjusts the
 * relationships and content type overrides to match.
 */
public class SlideMerger {
	
	protected static Logger log = LoggerFactory.getLogger(SlideMerger.class);

	
	PresentationMLPackage presentation;
	int suffix;
	protected Set<Part> processedParts = new HashSet<Part>();

	private static final String[] strings;

	static {
		String[] decoded = new String[40];
		int count = 0;
		String encoded = "6njxE|A}bgc\u001ex\u001cm\u007f Wh$xQz\u00189akz\u0010|\u0004|'vm\\i\u0018phj{Xa\u001c9sk((KbhiDa\u0003wtla@(\u0018xucmD(\u0002vs$a^(\u0018qb$xQk\u0007x`a2\u0010\u00116jazWm\u00084cak[&\u001cis|\u000fKbji]a\u0002~'wdYl\u00099\u0011XkvmQl\u00159uafQe\u0009}=$\r9uadQ|\u0005ob$|_(\u00049*:(\u0008\\\u007fpmBf\ru\u001eNoazU(\u0018qb$eY{\u001fpic(@i\u001em'siC(\u0001|s\u0016Wh$xQz\u00189akz\u0010|\u0004|'wdYl\u00099Iqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pca\u000eiwpp\u001ee\u0009k`a&Ta\u001eIqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pca\u0018KbhiDa\u0003wtla@(\u0003\u007f'tiB|Lmh$\u001aZhqdT(\u0002vs$fQe\u00099f$xQz\u00189akz\u0010\u0019KbhiDa\u0003wtla@(\u0003\u007f'wdYl\u00099sk(\u00049*:(Oqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pcaDQq\u0003lsOqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pcaEQ{\u0018|u";
		int encodedLength = "6njxE|A}bgc\u001ex\u001cm\u007f Wh$xQz\u00189akz\u0010|\u0004|'vm\\i\u0018phj{Xa\u001c9sk((KbhiDa\u0003wtla@(\u0018xucmD(\u0002vs$a^(\u0018qb$xQk\u0007x`a2\u0010\u00116jazWm\u00084cak[&\u001cis|\u000fKbji]a\u0002~'wdYl\u00099\u0011XkvmQl\u00159uafQe\u0009}=$\r9uadQ|\u0005ob$|_(\u00049*:(\u0008\\\u007fpmBf\ru\u001eNoazU(\u0018qb$eY{\u001fpic(@i\u001em'siC(\u0001|s\u0016Wh$xQz\u00189akz\u0010|\u0004|'wdYl\u00099Iqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pca\u000eiwpp\u001ee\u0009k`a&Ta\u001eIqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pca\u0018KbhiDa\u0003wtla@(\u0003\u007f'tiB|Lmh$\u001aZhqdT(\u0002vs$fQe\u00099f$xQz\u00189akz\u0010\u0019KbhiDa\u0003wtla@(\u0003\u007f'wdYl\u00099sk(\u00049*:(Oqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pcaDQq\u0003lsOqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pcaEQ{\u0018|u"
				.length();
		char chunkLength = '\u0010';
		int offset = -1;
		outer: while (true) {
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int nextMode = -1;
			while (true) {
				int mode = nextMode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int check;
				if (charCount <= 1) {
					check = 0;
				} else {
					check = 1;
				}
				while (true) {
					if (check != 0) {
						if (limit <= index) {
							String value = new String(buffer).intern();
							switch (mode) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										break;
									}
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										continue outer;
									}
									encoded = "XkvmQl\u00159uafQe\u0009}+$iD(\u0008\\\u007fpmBf\ru\u000eKbji]a\u0002~'tiB|L\u0012ZhqdT(\u0002vs$zU{\u0003uqa(\u0010IukkU{\u001fpic(@i\u001em'\rKbhiDa\u001ap}mfW(\u00119fciYf\u001fm'm|C(\u001cxup\u001a9oe{\u0010f\u00039thaTmLkbhiDa\u0003wtla@Qqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f`\rwck}DE\rjsaz\u0016JkmlU(\u001e|ke|Yg\u0002jomx\u0010|\u00039Oqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001ff\u0003mbwEQ{\u0018|u\u000eiwpp\u001ee\u0009k`a&Ta\u001eOqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pcaDQq\u0003ls\u001a_hhd_\u007f\u0005w`$zUd\rmnkfC`\u0005i'pg\u0010\u0011IukkU{\u001fpic(Cd\u0005}b$\u00049*:(\u0017JkmlU(\ruuaiTqLkbji]m\u0008#'Iqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f|\u0004|ja\u00049*:(\u0011KbhiDa\u001a|'piBo\u0009m=$";
									encodedLength = "XkvmQl\u00159uafQe\u0009}+$iD(\u0008\\\u007fpmBf\ru\u000eKbji]a\u0002~'tiB|L\u0012ZhqdT(\u0002vs$zU{\u0003uqa(\u0010IukkU{\u001fpic(@i\u001em'\rKbhiDa\u001ap}mfW(\u00119fciYf\u001fm'm|C(\u001cxup\u001a9oe{\u0010f\u00039thaTmLkbhiDa\u0003wtla@Qqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f`\rwck}DE\rjsaz\u0016JkmlU(\u001e|ke|Yg\u0002jomx\u0010|\u00039Oqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001ff\u0003mbwEQ{\u0018|u\u000eiwpp\u001ee\u0009k`a&Ta\u001eOqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f{\u0000pcaDQq\u0003ls\u001a_hhd_\u007f\u0005w`$zUd\rmnkfC`\u0005i'pg\u0010\u0011IukkU{\u001fpic(Cd\u0005}b$\u00049*:(\u0017JkmlU(\ruuaiTqLkbji]m\u0008#'Iqspx\n'Cjdlm]i\u001f7htm^p\u0001uakz]i\u0018j)kzW'\u0003\u007famkUL\u0003zrim^|C+74>\u001fz\u0009ufpa_f\u001fqnt{\u001f|\u0004|ja\u00049*:(\u0011KbhiDa\u001a|'piBo\u0009m=$".length();
									chunkLength = '\u0014';
									offset = -1;
									break;
							}
							offset++;
							chunk = encoded.substring(offset, offset + chunkLength);
							nextMode = 0;
							break;
						}
						check = 0;
						continue;
					}
					char[] target = buffer;
					int position = index;
					while (true) {
						char ch = target[position];
						int key;
						switch (index % 7) {
							case 0:
								key = 25;
								break;
							case 1:
								key = 7;
								break;
							case 2:
								key = 4;
								break;
							case 3:
								key = 8;
								break;
							case 4:
								key = 48;
								break;
							case 5:
								key = 8;
								break;
							default:
								key = 108;
								break;
						}
						target[position] = (char) (ch ^ key);
						index++;
						if (limit != 0) {
							check = 1;
							break;
						}
						target = buffer;
						position = limit;
					}
				}
			}
		}
		strings = decoded;
	}
	
	
	public SlideMerger(PresentationMLPackage pptx, int suffix) {
		this.presentation = pptx;
		this.suffix = suffix;
	}


	public void mergeSlides() {
		
		RelationshipsPart rp = presentation.getMainPresentationPart().getRelationshipsPart();
			
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			if (r.getType().equals(strings[11])) {

				log.info(strings[29] + r.getTarget());
				Part part = rp.getPart(r);

				if (part==null ) {
					log.error(strings[10] + r.getTarget());
					continue;
				}
				if (processedParts.contains(part)) {
					log.warn(strings[36] + r.getTarget());
					continue;
				}			

				log.info(strings[4] + r.getTarget() );
				
				try {
					PartName original = part.getPartName();
					
					// give the part a unique name
					PartName newEntryName = uniqueName(original);
					part.rename(newEntryName );
					
					// point the relationship in the presentation part at the new name
					r.setTarget(relativeTarget(this.presentation.getMainPresentationPart(), part.getPartName().getURI() ));
					
					this.presentation.getParts().getParts().put( newEntryName, part);
					moveOverride( original.getURI(), newEntryName.getURI() );
				} catch (InvalidFormatException e) {
					log.error(e.getMessage(), e);
				} 
				
				processSlide((SlidePart)part);
				
			} else {
				log.info(strings[33] + r.getTarget() );
				processPart(rp.getPart(r));
			}
		}	
	}
	
	
	/**
	 * Rename the parts a slide depends on, and adjust the slide's
	 * relationships to them, so that there are no naming conflicts.
	 *
	 * @param slidePart 
	 */
	private void processSlide(SlidePart slidePart) {
		
		// Don't revisit this one again
		processedParts.add(slidePart);

		log.info(strings[34] + slidePart.getPartName() + "\n");
		
		RelationshipsPart rp = slidePart.getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(strings[16] + r.getTarget());

			boolean external = r.getTargetMode() != null 
					&& r.getTargetMode().equals(strings[21]);
			
			if (!external && !r.getType().equals(strings[32])) {
						
				Part part = rp.getPart(r);
				
				String relTarget = r.getTarget();

				if (processedParts.contains(part)) {
					log.info(strings[20] + r.getTarget()); 
				} else if (part==null) {
					log.warn(strings[1] + r.getTarget());
					if(log.isDebugEnabled()) log.debug(strings[9], new Throwable());
				} else {
					log.debug(strings[22] + part.getPartName().getName());
					
					if (!r.getType().equals(strings[13])) {
						try {
							PartName original = part.getPartName(); 
							
							// give the part a unique name
							PartName newEntryName = uniqueName(part.getPartName());
							part.rename(newEntryName );
							
							r.setTarget(relativeTarget(slidePart, part.getPartName().getURI() ));					
							log.info(relTarget + strings[38] + r.getTarget());		            
							
							this.presentation.getParts().getParts().put( newEntryName, part);
							moveOverride( original.getURI(), newEntryName.getURI() );
						} catch (InvalidFormatException e) {
							log.error(e.getMessage(), e);
						}
						
						// Recurse
						processPart(part);
					}
				}
			}
			
			// point the notes slide back at the slide's current part name
			NotesSlidePart nsp = slidePart.getNotesSlidePart();
			if (nsp!=null) {
				Relationship nspRel = nsp.getRelationshipsPart().getRelationshipByType(strings[13]);
				if (nspRel==null) {
					log.info(nsp.getPartName().getName() + strings[27]);
				} else {
					nspRel.setTarget(relativeTarget(nsp, slidePart.getPartName().getURI() ));
				}
			}
		}
	}
	
    private void processPart(Part part) {

    	if (part==null ) return;
    	
    	// simply avoid loops
    	if (processedParts.contains(part)) {
    		return;
    	}
    	processedParts.add(part);

    	
    	/*
    	 *  process each rel in this part, but only the internal ones;
    	 * 	do each rel in sequence: rename if necessary, then recurse
    	 */
        	
    	log.info(strings[24] + part.getPartName() );
        	
    	RelationshipsPart rp = part.getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship() ) {

			log.info(strings[14] + r.getTarget());
			
			if (r.getTargetMode() != null 
					&& r.getTargetMode().equals(strings[8]) ) {
				continue;
			}
			
			if (r.getType().equals(strings[18])
					|| r.getType().equals(strings[37])) {
				processPart(rp.getPart(r));
				continue;
			}
			
			if (r.getType().equals(strings[13])
					|| r.getType().equals(strings[18])
					|| r.getType().equals(strings[19])
					|| r.getType().equals(strings[30])
					|| r.getType().equals(strings[28])) {
				continue;
			}
    		
    		Part nextPart = rp.getPart(r);
    		
    		String relTarget = r.getTarget();
    		
			if (processedParts.contains(nextPart)) {
				log.info(strings[5] + r.getTarget() );
    			continue;
    		}

		    if (nextPart==null) {
		    	
		    	log.info(strings[2] + r.getTarget());
		    	
	            URI relTargetURIresolved = null;
	            try {
	            	relTargetURIresolved = URIHelper.resolvePartUri(part.getPartName().getURI(), new URI(r.getTarget()) );
	            } catch (URISyntaxException e) {
	            	log.error(strings[23] + r.getTarget() + strings[26], e);
	            	continue;
	            }
	            
	            try {
	            	r.setTarget(relativeTarget(part, uniqueName(new PartName(relTargetURIresolved,true)).getURI()));
	            	log.info(relTarget + strings[35] + r.getTarget());
	            } catch (InvalidFormatException e) {
	            	log.error(strings[15] + relTargetURIresolved, e);
	            }
	            continue;
		    }
	    	
	        try {
	            
	            // get its original part name
	            PartName original = nextPart.getPartName(); 
	            
	            // give the part a unique name
	            PartName newEntryName = uniqueName(nextPart.getPartName());
	            nextPart.rename(newEntryName );
	            
	            r.setTarget(relativeTarget(part, nextPart.getPartName().getURI() ));
	            log.info(relTarget + strings[17] + r.getTarget());
	            
	            this.presentation.getParts().getParts().put( newEntryName, nextPart);
	            moveOverride( original.getURI(), newEntryName.getURI() );
	        } catch (InvalidFormatException e) {
	        	e.printStackTrace();
	        }
		            
	        // Recurse
			processPart(nextPart);			
		}				
	
	}
	
	/*
	 * Given two URIs, return the URI of the 2nd
	 * relative to the part name of the first.
	 * It relies on that 2nd one actually being in the same hierarchy.
	 */
	private String relativeTarget(Part base, URI absolute) {

		URI baseURI = base.getPartName().getURI();
		
		log.debug(strings[25] + absolute + strings[6] + baseURI);
				
		String relativeNoSuffix = URIHelper.relativizeURI(baseURI, absolute).toString();
		
		if (baseURI.getPath().equals("/")) {
			if (relativeNoSuffix.startsWith("/")) {
				relativeNoSuffix = relativeNoSuffix.substring(1);
			}
		}

		log.debug(strings[39] + relativeNoSuffix );


		return relativeNoSuffix;
		
	}	

	private PartName uniqueName(PartName original ) throws InvalidFormatException {
        String name = original.getName();
        String newName = name.substring(0, name.lastIndexOf(".") + 1);
        newName += "";
        newName += suffix;
        String extension = name.substring(name.lastIndexOf(".") + 1 );
        newName = newName + "." + extension;
        PartName newPartName = new PartName(newName);
        log.info(name + strings[7] +  newPartName);
        return newPartName;
	}	
	
	
	/* 
	 * Move a content type override from the original part name to the new one
	 */
	private void moveOverride(URI originalRelativeName, URI newRelativeName) {

		ContentTypeManager ctm = presentation.getContentTypeManager();
		
		CTOverride override = ctm.getOverrideContentType().remove(originalRelativeName );
		
		if (override==null) {
			return;
		}
		
		override.setPartName(newRelativeName.toASCIIString());
		
		ctm.addOverrideContentType(newRelativeName, override);
		
	}

	public static void main(String[] args) throws Exception {
		
		PresentationMLPackage pmlp = 
			(PresentationMLPackage)OpcPackage.load(new File(System.getProperty(strings[12]) + strings[0]));
		 
		SlideMerger sm = new SlideMerger(pmlp, 3);
		
		sm.mergeSlides();
		
		new SaveToZipFile(pmlp).save(new File(System.getProperty(strings[31]) + strings[3] ));		
		
	}
	
}
