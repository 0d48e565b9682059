package com.seltario.merge.pptx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.JaxbPmlPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionList;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionSlideIdListEntry;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2012.main.CTExtendedGuideList;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTExtensionList;
import org.pptx4j.pml.CTNotesMasterIdList;
import org.pptx4j.pml.CTNotesMasterIdListEntry;
import org.pptx4j.pml.CTPlaceholder;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SldLayout;
import org.pptx4j.pml.SldMaster;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationBuilder {
	protected static Logger logger;
	protected static Logger themeLogger;
	
	public void setJobIdentifier(JobIdentifier jobIdentifier) {
		this.jobIdentifier = jobIdentifier;
	}
	private JobIdentifier jobIdentifier = WellKnownJobTypes.MERGE;
	
	public void setThemeTreatment(ThemeTreatment themeTreatment) {
		this.themeTreatment = themeTreatment;
	}
	private ThemeTreatment themeTreatment = ThemeTreatment.IGNORE;

	private static boolean publishEvents = true;
	
	/** @param pmlPkgs PresentationMLPackages, one per slide range
	 * @return the merged presentation */
	@Deprecated
	public static PresentationMLPackage merge(List<PresentationMLPackage> pmlPkgs ) throws Docx4JException, MergePptxException {

		List<SlideRange>  slideRanges = new ArrayList<SlideRange>();
		for (PresentationMLPackage pmlp : pmlPkgs) {
			slideRanges.add( new SlideRange(pmlp) );
		}
		
		PresentationBuilder merger = new PresentationBuilder();
		return merger.mergeSlideRanges( slideRanges  );
	}

	public PresentationMLPackage getResult() {

		logger.info(strings[49]);

		new SlideLayoutRemover().removeUnusedLayouts(presentation);
		new SlideMasterRemover().removeUnusedMasters(presentation);
		
		new MergePptxEventFinished(jobIdentifier).publish();

		return presentation;
	}
	
	public void addSlideRange(SlideRange sr) throws Docx4JException {	   
		
		// Determine source
		PresentationMLPackage pmlp = sr.getPackage();
		
	    if (rangeCount==0) {
	        
	        prepareSource( pmlp);
			
	    } else if (themeTreatment==ThemeTreatment.RENAME) {
	    	// rename themes in each later source
	    	int themeCount=1;
	    	for (Part part : pmlp.getParts().getParts().values() ) {
	    		if (part instanceof ThemePart) {
	    			ThemePart sourceThemePart = (ThemePart)part;  
	    			
	    			String sourceThemeName = ((Theme)sourceThemePart.getJaxbElement()).getName();
	    			String newThemeName;
	    			if (sourceThemeName==null) {
	    				newThemeName = strings[54] + (rangeCount+1) + strings[39] + themeCount;
	    			} else {
	    				newThemeName = sourceThemeName + strings[1] + (rangeCount+1) + "";
	    			}
	    			logger.debug(strings[3] +  sourceThemeName + strings[21] + newThemeName);
	    			((Theme)sourceThemePart.getJaxbElement()).setName(newThemeName);
	    			themeCount++;
					}
	    	}
    	}

		MergePptxStartEvent startEvent = new MergePptxStartEvent(jobIdentifier, sr);
		startEvent.publish();
		
		// Add slides, etc		
		addSlides(sr); // throws
	    rangeCount++;
	    		
	    // Update content type manager
	    ContentTypeMerger.mergeContentTypes(sr.getPackage().getContentTypeManager(), 
	    		presentation.getContentTypeManager());
	    
	    new MergePptxEventFinished(startEvent).publish();
	}
	

	private int rangeCount = 0; // increment this each time
		
	private PresentationMLPackage presentation;
	private CommentMerger commentMerger;
	private void prepareSource( PresentationMLPackage pmlp) throws Docx4JException {

		new MergePptxStartEvent(jobIdentifier).publish();
		
		themeLogger.info(strings[20] + themeTreatment.toString());
		logger.info(strings[23]);

		// .. work on a copy of the first package
		presentation = (PresentationMLPackage)OpcPackage.load(
				new ByteArrayInputStream(saveToByteArray(pmlp)));
		
		commentMerger = new CommentMerger(presentation);
		
		// .. remove slides and unused images
		pruneParts(presentation);
		
		// .. remove notes
		removeNotesParts(presentation);
		
		removeCommentAuthors(presentation);
		
		indexLayouts();
		indexMasters();
		
		useSections = Docx4jProperties.getProperty(strings[32], false);
			
		MainPresentationPart mpp = presentation.getMainPresentationPart();					
		if (useSections ) {					
			// Reset its section content
			this.sections = mpp.getSectionList(true).getSection();
			this.sections.clear(); // Start from scratch
			
			mpp.getExtendedGuideList(true).getGuide().clear();
			return;
			
		} else {
			mpp.removeExt(CTSectionList.class);
			mpp.removeExt(CTExtendedGuideList.class);
		}
		
		// Clean out any otherwise empty <p:extLst>
		CTExtensionList extLst = ((Presentation) mpp.getJaxbElement()).getExtLst();
		if (extLst==null || !extLst.getExt().isEmpty()) {
		} else {
			((Presentation) mpp.getJaxbElement()).setExtLst(null);			
		}
	}
	
	boolean useSections = false;
	List<CTSection> sections = null;
	CTSection currentSection = null;
	CTSection currentSource = null; // the source section that currentSection was opened for
	
	private void indexLayouts() {
		layoutsByName = new HashMap<String, SlideLayoutPart>();
		for (Part part : presentation.getParts().getParts().values() ) {
			
			if (part instanceof SlideLayoutPart) {				
				String key = layoutName((SlideLayoutPart) part);				
				themeLogger.info(strings[36] + key );
				layoutsByName.put(key, (SlideLayoutPart) part);
			}
		}
	}

	private Map<String, SlideLayoutPart> layoutsByName;
	private String layoutName(SlideLayoutPart layoutPart) {
		String cSldName = ((SldLayout)layoutPart.getJaxbElement()).getCSld().getName();
		if (themeTreatment==ThemeTreatment.IGNORE) {
			return cSldName;
		} else {
			String key = masterName(layoutPart);
			if (key==null) {
				themeLogger.warn(strings[31] + layoutPart.getPartName().getName());
				key=cSldName;
			} else {
				key = key + "" + cSldName;
			}
			return key;
		}	
	}
	private String masterName(SlideLayoutPart layoutPart) {
		return themeName( layoutPart.getSlideMasterPart() );		
	}
	private String themeName(SlideMasterPart master) {
		Relationship rTheme = master.getRelationshipsPart().getRelationshipByType(
				strings[29]);
		ThemePart theme = (ThemePart)master.getRelationshipsPart().getPart(rTheme);
		if (theme==null) {
			themeLogger.warn(strings[46] + master.getPartName().getName() );
		} else {
			return ((Theme)theme.getJaxbElement()).getName();
		}
		return null;		
	}
	
	private void indexMasters() {
		mastersByName = new HashMap<String, SlideMasterPart>();
		for (Part part : presentation.getParts().getParts().values() ) {			
			if (part instanceof SlideMasterPart) {
				SlideMasterPart sourceMaster = (SlideMasterPart)part;			
				
				String key = themeName(sourceMaster);
				if (key != null) {
					mastersByName.put(key, sourceMaster);	
					themeLogger.info(strings[51] + key + strings[43] + sourceMaster.getPartName().getName());
				}
			}
		}
	}
	
	private Map<String, SlideMasterPart> mastersByName;

	private void removeCommentAuthors(PresentationMLPackage pmlp) {
		MainPresentationPart mpp = pmlp.getMainPresentationPart();
		CommentAuthorsPart commentAuthorsIgnoredForThisSlideRange
			= mpp.getCommentAuthorsPart();
		if (commentAuthorsIgnoredForThisSlideRange==null) return;
		logger.info(strings[33]);
		mpp.getRelationshipsPart().removePart(commentAuthorsIgnoredForThisSlideRange.getPartName());
	}

	private void removeNotesParts(PresentationMLPackage pmlp) {
		logger.info(strings[13] );

		List<Part> parts = new ArrayList<Part>();
		for (Part part : pmlp.getParts().getParts().values() ) {
			
			if (part instanceof NotesSlidePart) {
				parts.add(part);				
			}
		}

		for (Part part : parts ) {
			pmlp.getParts().getParts().remove(part.getPartName());
		}
		
	}


	private void pruneParts(PresentationMLPackage pmlp) {

		logger.info(strings[37] );

		// Get the images used by the layouts and masters
		Set<Part> usedImages = new HashSet<Part>();
		for (Part part : presentation.getParts().getParts().values() ) {
			
			if (part instanceof SlideLayoutPart 
					|| part instanceof SlideMasterPart) {				
				RelationshipsPart rp = part.getRelationshipsPart();
				for ( Relationship r : rp.getRelationships().getRelationship() ) {
					if (r.getType().equals( strings[34])) {
						usedImages.add(rp.getPart(r));
					}
				}
			}			
		}
		
		// Remove the relationships from the main part to the slides
		MainPresentationPart mpp = pmlp.getMainPresentationPart();		
		RelationshipsPart rp = mpp.getRelationshipsPart();
		Presentation.SldIdLst sldIdLst = ((Presentation)mpp.getJaxbElement()).getSldIdLst();
		
		for (Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId() ) {
			Relationship rel = rp.getRelationshipByID( sldId.getRid() );
			rp.removeRelationship(rel);
		}
		// and the slide id list entries
		sldIdLst.getSldId().clear();
		
		// Now remove the slides, their comments and images which aren't kept
		List<Part> parts = new ArrayList<Part>();
		for (Part part : pmlp.getParts().getParts().values() ) {
			
			if (part instanceof SlidePart) {				
				if (((SlidePart)part).getCommentsPart()!=null) {
					parts.add(((SlidePart)part).getCommentsPart());
				}
				parts.add(part);
				
			} else if ( (part instanceof BinaryPartAbstractImage)
					&& part.getPartName().toString().startsWith(strings[50])) {
				// keep
			} else if ( (part instanceof BinaryPartAbstractImage)
					&& !usedImages.contains(part)) {
				// toss
				parts.add(part);
			}
		}
		for (Part part : parts ) {
			pmlp.getParts().getParts().remove(part.getPartName());
		}
		
	}

	private byte[] saveToByteArray(PresentationMLPackage pmlp) throws Docx4JException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		pmlp.save(os);
		return os.toByteArray();
	}
	
	@Deprecated
	public PresentationMLPackage mergeSlideRanges(List<SlideRange> slideRanges ) throws Docx4JException  {
						
		if (slideRanges.size()>0) {

			Iterator<SlideRange> itSR = slideRanges.iterator();
			while (itSR.hasNext()) {
				SlideRange sr = itSR.next();	
				
				addSlideRange(sr);
	
				if (publishEvents) {
					itSR.remove();
				}
			}
		}

		return getResult();
		
	}

	// Shape added to every slide once the cutoff date has passed
	static Shape expiryShape;
	Calendar today = Calendar.getInstance();		
	Calendar cutoffDate = Calendar.getInstance();

	private static final String[] strings;

	static {
		// Decode the string table
		String[] decoded = new String[56];
		int count = 0;
		String encoded = "0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTg?9\u001e=z\u0001\u0007\u0014c(UX1:\u001a1fV\n7>\u0019xa_N;2\u000f\nm_K3#\u0004?(EB;'\u000fxO0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTf?3\u0005-|\u0009x|PX9/\u001e+(\u001d\u001bgDF:j\u00047|\u0011X;9\u00054~T\n*\"\u000fxePY*/\u0018x \u0016g\u0011F?3\u0005-|\u0011X;&\u000b,a^D-\"\u0003((XD~9\u00061lT\n\u0010xf^]~8\u000f4iEO-j\u001e7(\u0013\nmDY7$\rx|YO~&\u000b!gD^~-\u000c`T\n*+\u0018?mE\n2+\u00137}E\n6+\u0019xf^\n.&\u000b;mYE2.\u000f*(^L~>\u0013(m\u0011#\u000c`T\n*+\u0018?mE\n2+\u00137}E\n6+\u0019xf^\n-\"\u000b(m\u0011^,/\u000f$\u000c`TG;j\u0005>(EB;j\u00079{EO,j\u0008*gDM6>J9kCE-9Px\u0015\nm\\E(#\u0004?(_E*/\u0019x{]C:/\u0019\u000f\u001cmWK+&\u001ex[TI*#\u00056\u001e\u0014iHE+>J*m]K*/\u000ex|^\n7>\u0019xePY*/\u0018b(I0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq>\u0002=eT\u001b\u000c`T\n-&\u0003<m\u0011B?9J6g\u0011Y6+\u001a=(EX;/\u000e\u000bdXN;j\u00069q^_*pJ\r\u0019lUC0-J+dXN;9\u0011\u000c`TG;j\u001e*mP^3/\u0004,2\u0011\u000cxzTD?'\u000f<(EE~\u000f\u001cmWK+&\u001ex[TI*#\u00056+\u000fgCA7$\rxg_\n?j\u00097xH\n1,J,`T\n8#\u0018+|\u0011Z,/\u0019=fEK*#\u00056\u001a\u0019lUO:j\u00069q^_*j\u0018=dP^7%\u0004+`XZ~0\u0016g\u0011Y+)\u0002xdPS1?\u001exa_\n*\"\u000fx|PX9/\u001ec(SX7$\r1fV\n7>J9kCE-92\u001ei]F7$\rxjPI5j\u001e7(EB;j\u000c1zB^~:\u00069kTB1&\u000e=z\u0011E8j\u001e0iE\n*3\u001a=O0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTg?9\u001e=z\u001b\u001azXD9#\u0004?(PI,%\u0019+(EB;j\u00079{EO,jI0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq>\u0002=eTO0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTf?3\u0005-|\u001b\u0016g\u0011G?9\u001e=z\u0011^6/\u0007=(WE,j\u00069q^_*j\u001c+m]^?8\u00037&AZ*2D5mCM;d\u0019=kEC1$\u0019\u0018\nm\\E(#\u0004?(RE3'\u000f6|\u0011K+>\u00027zBI0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq#\u00079oT\u0019xgW\n*\"\u000fx{]C:/J0iB\n0%J,qAO\u000f\u0011fUO&/\u000exdPS1?\u001ex \u0008zDD7$\rx{]C:/\u0019xi_N~?\u0004-{TN~#\u00079oTY&\u000c`T\n-&\u0003<m\u0011B?9J6g\u0011F?3\u0005-|\u0011X;&\u000b,a^D-\"\u0003(2\u0011\u0001\u0007\u001ax`PY~$\u0005x{]C:/J*m]K*#\u00056{YC.\u001axa_\n*\"\u000fxdPS1?\u001ex`PY~$\u0005x|HZ;\u0010\u000ciCM;>J(iRA?-\u000fb(\u0004xiE\n\u0015\u0014iHE+>J1fUO&/\u000ex}_N;8J\u000c\u0008dPI;\"\u00054lTX~\u0014\u0016g\u0011^6/\u0007=(WE,j\u00079{EO,j\u0009xiB\n?j?\nA\u0246dx\u000bY.j\u00125d_Yd:Wz`E^.pEw{RB;'\u000b+&^Z;$\u00125dWE,'\u000b,{\u001fE,-E(zTY;$\u001e9|XE0'\u0006w:\u0001\u001ahe\u00079a_\u0008~2\u00074fB\u0010?wH0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u000e*iFC0-\u00074'\u0003\u001an|E5iXD|tV(2_\\\r::*6\rZd)$.XC\n7.Wz1\u0008\u0013ghJ6i\\Och/.i]_?>\u00037f\u0011O&:\u0003*mU\u0008qtV(2Rd(\u0019\u001a\u0008z\u0011^&\u0008\u0005 5\u0013\u001b|eTdx\u000bD(\u001a\u0018w6\r\u0005.p\u0004.[Az,tV(2BZ\u000e8Tdi\u000bR88\u0007f4P\u00101,\u000cxp\u000c\u0008nhJ!5\u0013\u001a|eTdi\u000bO&>J;p\u000c\u0008g{^l8\u0001\u001a|j\u0009!5\u0013\u001ek}Xh8\u0013\u0005`vE92IL,'Tdi\u000bZ,9\u001e\u001fm^G~:\u0018+|\u000c\u0008,/\u0009,*\u000f\u0016?p\u000b.DB^qtVwi\u000bZ,9\u001e\u001fm^G`vE(2BZ\u000e8Tdx\u000b^&\u0008\u0005<q\u000f\u0016?p\u00087lHz,eTdi\u000bF->9,q]OqtV92A\u0014b+P*6\rKd8:*(]K0-Wzm_\u0007\u000b\u0019Hx{K\u0017|xZh8\u0013\u0014b+P+g]C:\u000c\u00034d\u000f\u0016?p\u0019*oSi28J.i]\u0017|\u000c,h8\u0001\u001a|eTd'P\u0010-%\u00061lwC2&Td'P\u0010,\u001a\u0018f4P\u0010*t>0aB\n;<\u000b4}P^7%\u0004x~TX-#\u00056(YK-j\u000f xXX;.Dd'P\u0010*tVwi\u000bX`vE92A\u0014be\u001ab|Ih1.\u0013f4\u001eZd9\u001af\u0012\u001fmE^7$\rx|YO~8\u000f+}]^\u0013wl^I\u000e8\u0005({\u001e^6?\u0007:fPC2\u000f\u0011fUO&/\u000exePY*/\u0018x\u000c\u0008dPI;\"\u00054lTX~I0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lT";
		int encodedLength = "0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTg?9\u001e=z\u0001\u0007\u0014c(UX1:\u001a1fV\n7>\u0019xa_N;2\u000f\nm_K3#\u0004?(EB;'\u000fxO0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTf?3\u0005-|\u0009x|PX9/\u001e+(\u001d\u001bgDF:j\u00047|\u0011X;9\u00054~T\n*\"\u000fxePY*/\u0018x \u0016g\u0011F?3\u0005-|\u0011X;&\u000b,a^D-\"\u0003((XD~9\u00061lT\n\u0010xf^]~8\u000f4iEO-j\u001e7(\u0013\nmDY7$\rx|YO~&\u000b!gD^~-\u000c`T\n*+\u0018?mE\n2+\u00137}E\n6+\u0019xf^\n.&\u000b;mYE2.\u000f*(^L~>\u0013(m\u0011#\u000c`T\n*+\u0018?mE\n2+\u00137}E\n6+\u0019xf^\n-\"\u000b(m\u0011^,/\u000f$\u000c`TG;j\u0005>(EB;j\u00079{EO,j\u0008*gDM6>J9kCE-9Px\u0015\nm\\E(#\u0004?(_E*/\u0019x{]C:/\u0019\u000f\u001cmWK+&\u001ex[TI*#\u00056\u001e\u0014iHE+>J*m]K*/\u000ex|^\n7>\u0019xePY*/\u0018b(I0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq>\u0002=eT\u001b\u000c`T\n-&\u0003<m\u0011B?9J6g\u0011Y6+\u001a=(EX;/\u000e\u000bdXN;j\u00069q^_*pJ\r\u0019lUC0-J+dXN;9\u0011\u000c`TG;j\u001e*mP^3/\u0004,2\u0011\u000cxzTD?'\u000f<(EE~\u000f\u001cmWK+&\u001ex[TI*#\u00056+\u000fgCA7$\rxg_\n?j\u00097xH\n1,J,`T\n8#\u0018+|\u0011Z,/\u0019=fEK*#\u00056\u001a\u0019lUO:j\u00069q^_*j\u0018=dP^7%\u0004+`XZ~0\u0016g\u0011Y+)\u0002xdPS1?\u001exa_\n*\"\u000fx|PX9/\u001ec(SX7$\r1fV\n7>J9kCE-92\u001ei]F7$\rxjPI5j\u001e7(EB;j\u000c1zB^~:\u00069kTB1&\u000e=z\u0011E8j\u001e0iE\n*3\u001a=O0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTg?9\u001e=z\u001b\u001azXD9#\u0004?(PI,%\u0019+(EB;j\u00079{EO,jI0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq>\u0002=eTO0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lTf?3\u0005-|\u001b\u0016g\u0011G?9\u001e=z\u0011^6/\u0007=(WE,j\u00069q^_*j\u001c+m]^?8\u00037&AZ*2D5mCM;d\u0019=kEC1$\u0019\u0018\nm\\E(#\u0004?(RE3'\u000f6|\u0011K+>\u00027zBI0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq#\u00079oT\u0019xgW\n*\"\u000fx{]C:/J0iB\n0%J,qAO\u000f\u0011fUO&/\u000exdPS1?\u001ex \u0008zDD7$\rx{]C:/\u0019xi_N~?\u0004-{TN~#\u00079oTY&\u000c`T\n-&\u0003<m\u0011B?9J6g\u0011F?3\u0005-|\u0011X;&\u000b,a^D-\"\u0003(2\u0011\u0001\u0007\u001ax`PY~$\u0005x{]C:/J*m]K*#\u00056{YC.\u001axa_\n*\"\u000fxdPS1?\u001ex`PY~$\u0005x|HZ;\u0010\u000ciCM;>J(iRA?-\u000fb(\u0004xiE\n\u0015\u0014iHE+>J1fUO&/\u000ex}_N;8J\u000c\u0008dPI;\"\u00054lTX~\u0014\u0016g\u0011^6/\u0007=(WE,j\u00079{EO,j\u0009xiB\n?j?\nA\u0246dx\u000bY.j\u00125d_Yd:Wz`E^.pEw{RB;'\u000b+&^Z;$\u00125dWE,'\u000b,{\u001fE,-E(zTY;$\u001e9|XE0'\u0006w:\u0001\u001ahe\u00079a_\u0008~2\u00074fB\u0010?wH0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u000e*iFC0-\u00074'\u0003\u001an|E5iXD|tV(2_\\\r::*6\rZd)$.XC\n7.Wz1\u0008\u0013ghJ6i\\Och/.i]_?>\u00037f\u0011O&:\u0003*mU\u0008qtV(2Rd(\u0019\u001a\u0008z\u0011^&\u0008\u0005 5\u0013\u001b|eTdx\u000bD(\u001a\u0018w6\r\u0005.p\u0004.[Az,tV(2BZ\u000e8Tdi\u000bR88\u0007f4P\u00101,\u000cxp\u000c\u0008nhJ!5\u0013\u001a|eTdi\u000bO&>J;p\u000c\u0008g{^l8\u0001\u001a|j\u0009!5\u0013\u001ek}Xh8\u0013\u0005`vE92IL,'Tdi\u000bZ,9\u001e\u001fm^G~:\u0018+|\u000c\u0008,/\u0009,*\u000f\u0016?p\u000b.DB^qtVwi\u000bZ,9\u001e\u001fm^G`vE(2BZ\u000e8Tdx\u000b^&\u0008\u0005<q\u000f\u0016?p\u00087lHz,eTdi\u000bF->9,q]OqtV92A\u0014b+P*6\rKd8:*(]K0-Wzm_\u0007\u000b\u0019Hx{K\u0017|xZh8\u0013\u0014b+P+g]C:\u000c\u00034d\u000f\u0016?p\u0019*oSi28J.i]\u0017|\u000c,h8\u0001\u001a|eTd'P\u0010-%\u00061lwC2&Td'P\u0010,\u001a\u0018f4P\u0010*t>0aB\n;<\u000b4}P^7%\u0004x~TX-#\u00056(YK-j\u000f xXX;.Dd'P\u0010*tVwi\u000bX`vE92A\u0014be\u001ab|Ih1.\u0013f4\u001eZd9\u001af\u0012\u001fmE^7$\rx|YO~8\u000f+}]^\u0013wl^I\u000e8\u0005({\u001e^6?\u0007:fPC2\u000f\u0011fUO&/\u000exePY*/\u0018x\u000c\u0008dPI;\"\u00054lTX~I0|EZdeE+kYO3+\u0019vgAO02\u00074n^X3+\u001e+&^X9e\u0005>nXI;\u000e\u0005;}\\O0>Ej8\u0001\u001cq8\u000f4iEC1$\u00190aAYq9\u00061lT".length();
		char chunkLength = 'O';
		int position = -1;
		decoding: while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int nextTable = -1;
			while (true) {
				int table = nextTable;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				boolean checkDone = charCount > 1;
				while (true) {
					if (checkDone) {
						if (charCount <= charIndex) {
							String value = new String(chars).intern();
							switch (table) {
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(position);
										break;
									}
									break decoding;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(position);
										continue decoding;
									}
									encoded = "\u000c`TG;'\u000c`T\n2+\u00137}E\n79J6gE\n7$J,`T\n*+\u0018?mE\n.+\u00093iVO";
									encodedLength = "\u000c`TG;'\u000c`T\n2+\u00137}E\n79J6gE\n7$J,`T\n*+\u0018?mE\n.+\u00093iVO".length();
									chunkLength = '\u0005';
									position = -1;
									break;
							}
							position++;
							chunk = encoded.substring(position, position + chunkLength);
							nextTable = 0;
							break;
						}
						checkDone = false;
						continue;
					}
					int target = charIndex;
					while (true) {
						char c = chars[target];
						int key;
						switch (charIndex % 7) {
							case 0:
								key = 88;
								break;
							case 1:
								key = 8;
								break;
							case 2:
								key = 49;
								break;
							case 3:
								key = 42;
								break;
							case 4:
								key = 94;
								break;
							case 5:
								key = 74;
								break;
							default:
								key = 106;
								break;
						}
						chars[target] = (char) (c ^ key);
						charIndex++;
						if (charCount != 0) {
							checkDone = true;
							break;
						}
						target = charCount;
					}
				}
			}
		}
		strings = decoded;
		logger = LoggerFactory.getLogger(PresentationBuilder.class);
		themeLogger = LoggerFactory.getLogger(ThemeTreatment.class);
		expiryShape = null;
		try {
			expiryShape = (Shape)XmlUtils.unmarshalString(strings[48], Context.jcPML);
		} catch (JAXBException e) {
			e.printStackTrace();
		} 		
	}
	
	private void addExpiryShape(SlidePart slidePart) {
		cutoffDate.set(2025,1,20);
		if (expiryShape!=null && today.after(cutoffDate)) {
			Sld sld = (Sld)slidePart.getJaxbElement();
			sld.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(expiryShape);
		}		
	}	

	private void addSlides(SlideRange sr) throws InvalidFormatException {

		logger.info(strings[19]);

		Iterator<SlidePart> slideParts = sr.getSlideParts().iterator();
        while (slideParts.hasNext()) {
                SlidePart sp = slideParts.next();
                
                addExpiryShape(sp);
                
                themeLogger.info(sp.getPartName().getName() );
                Presentation.SldIdLst.SldId sldId = presentation.getMainPresentationPart().addSlideIdListEntry(sp,
                		RelationshipsPart.AddPartBehaviour.OVERWRITE_IF_NAME_EXISTS);

        		// Update section data
				if (useSections ) {					

					CTSection srsection = sr.getSection(sp);
										
					CTSectionSlideIdListEntry secSldId  = new CTSectionSlideIdListEntry();
					secSldId.setId(sldId.getId());
					
					if (srsection==null) {
						if (currentSection==null) {
							currentSection = new CTSection();
							currentSection.setName(strings[22]);
							this.sectionNames.add(strings[14]);
							String srid = "{"+ UUID.randomUUID().toString().toUpperCase()+"}";
							currentSection.setId(srid);
							this.sectionIds.add(srid);
							sections.add(currentSection);
						}
						currentSection.getSldIdLst().getSldId().add(secSldId);
					} else if (currentSection == null || currentSource != srsection) {
						currentSource = srsection;
						currentSection = new CTSection();
						if (this.sectionNames.contains(srsection.getName())) {
							String sname = uniqueName(srsection.getName() + "" + rangeCount );
							currentSection.setName(sname);
							
							this.sectionNames.add(sname);
						} else {
							currentSection.setName(srsection.getName());
							this.sectionNames.add(srsection.getName());
						}
						if (this.sectionIds.contains(srsection.getId())) {
							String sid = "{"+ UUID.randomUUID().toString().toUpperCase()+"}";
							currentSection.setId(sid);
							this.sectionIds.add(sid);
						} else {
							currentSection.setId(srsection.getId());
							this.sectionIds.add(srsection.getId());							
						}
						currentSection.getSldIdLst().getSldId().add(secSldId);
						sections.add(currentSection);										
					} else {
						// we have one we can merge into
						currentSection.getSldIdLst().getSldId().add(secSldId);
					}
				}
                
                relinkLayout(sp);
                
				NotesSlidePart notesSlidePart = sp.getNotesSlidePart();
				if (notesSlidePart != null) {
					
					// Replace the notes' relationship to its slide
					Relationship rel = notesSlidePart.getRelationshipsPart().getRelationshipByType(strings[53]);
					if (rel == null) {
						logger.info( notesSlidePart.getPartName().getName() + strings[40] );
					} else {
						notesSlidePart.getRelationshipsPart().removeRelationship(rel);
					}					
										
					notesSlidePart.addTargetPart(sp);
					// The result relates to and lists the first notes master that comes in
					MainPresentationPart mpp = presentation.getMainPresentationPart();
					if (mpp.getRelationshipsPart().getRelationshipByType(Namespaces.PRESENTATIONML_NOTES_MASTER) == null
							&& notesSlidePart.getNotesMasterPart() != null) {
						CTNotesMasterIdListEntry masterId = new CTNotesMasterIdListEntry();
						masterId.setId(mpp.addTargetPart(notesSlidePart.getNotesMasterPart()).getId());
						((Presentation) mpp.getJaxbElement()).setNotesMasterIdLst(new CTNotesMasterIdList());
						((Presentation) mpp.getJaxbElement()).getNotesMasterIdLst().setNotesMasterId(masterId);
					}
					// Also register the notes content type in [Content_Types].xml
					presentation.getContentTypeManager()
						 .addOverrideContentType(notesSlidePart.getPartName().getURI(), notesSlidePart.getContentType());					
				}
				
				try {
					commentMerger.mergeComments(sp, 
							sr.getPackage().getMainPresentationPart().getCommentAuthorsPart()	);					
				} catch (Docx4JException e) {
					logger.error(e.getMessage(), e);
					throw new InvalidFormatException(e.getMessage(), e);					
				}

				
				if (publishEvents) {
					ReferenceFixer rf = new ReferenceFixer(presentation);
					rf.fixReferences(sp);
				}
		}        			
	}
	
	private Set<String> sectionNames = new HashSet<String>();
	private Set<String> sectionIds = new HashSet<String>();
	public String uniqueName(String sname) {
		
		int j = 1;
		
		if (sectionNames.contains(sname)) {
			boolean match = true;
			do {
				String candidate = sname+""+(j++);
				match = sectionNames.contains(candidate);
				if (match==false) return candidate;
			} while (match);
		}
		return sname;
	}

	private void relinkLayout(SlidePart part) throws InvalidFormatException  {

		// Link to correct slide layout, if we don't have it
		
		Relationship layoutRel = part.getRelationshipsPart().getRelationshipByType(strings[4]);
		
		if (layoutRel==null) {
			logger.error(strings[7] + part.getPartName().getName() );
			themeLogger.info(strings[38] + part.getPartName().getName() );
			return;			
		}			
		
		SlideLayoutPart sourceLayout = (SlideLayoutPart)part.getRelationshipsPart().getPart(layoutRel);
		
		String layoutName = layoutName(sourceLayout);		
		themeLogger.info(strings[18] + layoutName);
		
		// Does an identical layout exist already in the target?
		SlideLayoutPart targetLayout = layoutsByName.get(layoutName);
		
		if (targetLayout==null) {

			// No.  Add this layout and master to target
			themeLogger.info(strings[25]);
			replaceLayout(part, layoutRel, sourceLayout);						
			return;
		}

		// ..just use the existing layout
		themeLogger.info(strings[9] + targetLayout.getPartName().getName());
		part.getRelationshipsPart().removeRelationship(layoutRel);						
		part.addTargetPart(targetLayout, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		
		
		// Nothing more to do if the slide has no shape tree
		if (part.getJaxbElement()==null) {
			logger.info(strings[17]);
			return;
		}
		if (((Sld)part.getJaxbElement()).getCSld()==null) {
			logger.info(strings[17]);
			return;
		}
		if (((Sld)part.getJaxbElement()).getCSld().getSpTree()==null) {
			logger.info(strings[17]);
			return;
		}				
		// Make the slide's placeholder indexes match placeholders in the target layout
		for ( Object o: ((Sld)part.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {		
			if (o instanceof Shape) {
				
				Shape shape = (Shape)o;
				if (shape.getNvSpPr()==null) continue;
				if (shape.getNvSpPr().getNvPr()==null) continue;
				if (shape.getNvSpPr().getNvPr().getPh()==null) continue;
					
				CTPlaceholder ph = shape.getNvSpPr().getNvPr().getPh();
				if (ph.getIdx()<=0) continue;
				
				if (ph.getType()==null) {
					logger.warn(strings[52] + ph.getIdx() + strings[35]);
					continue;						
				}

				Object layoutObj = targetLayout.getJaxbElement();
				if (layoutObj==null
						|| ((SldLayout)targetLayout.getJaxbElement()).getCSld()==null
						|| ((SldLayout)targetLayout.getJaxbElement()).getCSld().getSpTree() == null ) {
					// No shape tree to match against
					logger.warn(strings[11]);
					ph.setIdx(null);
					continue;
				}
					
				long foundIdx = -1;
				boolean found = false;
				for ( Object o2: ((SldLayout)targetLayout.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {		
					if (!(o2 instanceof Shape)) continue;
					
					Shape shape2 = (Shape)o2;
					if (shape2.getNvSpPr()==null) continue;
					if (shape2.getNvSpPr().getNvPr()==null) continue;
					if (shape2.getNvSpPr().getNvPr().getPh()==null) continue;
						
					CTPlaceholder ph2 = shape2.getNvSpPr().getNvPr().getPh();
					if (ph2.getType()==null) {
						logger.warn(strings[45] + ph2.getIdx() + strings[41]);
						continue;						
					}
					if (ph2.getType() != ph.getType()) continue;
					
					if (ph2.getIdx()==ph.getIdx()) {
						found = true;
						break;
					}
					// otherwise, store the first one of the same type, to fall back on
					if (foundIdx==-1) {
						foundIdx = ph2.getIdx();
					}
				}
				if (found==true) {						
				} else if (foundIdx == -1) {
					// nothing to fall back on
					if (logger.isDebugEnabled()) {
						logger.debug(strings[10] + ph.getType() + strings[2]);
					}
					ph.setIdx(null);
				} else {
					logger.debug(strings[26]);
					ph.setIdx(foundIdx);
				}
			}
		}		
	}
	
	/** Brings the source layout into the target, together with its master
	 * if the target has no matching master. */
	private void replaceLayout(SlidePart part, Relationship layoutRel,
			SlideLayoutPart sourceLayout) throws InvalidFormatException {
								
		String sourceLayoutName = layoutName(sourceLayout);
		
		// Relate to existing master if it exists, otherwise bring over source master
		SlideMasterPart sourceMaster = null;
		if (themeTreatment==ThemeTreatment.IGNORE) {
			String target = sourceLayout.getRelationshipsPart().getRelationshipByType(strings[0]).getTarget();
			URI resolved = null;
			try {
				resolved = URIHelper.resolvePartUri(
						sourceLayout.getPartName().getURI(), new URI(target));
			} catch (URISyntaxException e) {
				logger.error(strings[6] + target + strings[47], e );
			}						
			sourceMaster = (SlideMasterPart)presentation.getParts().get(new PartName(resolved, true ));
			
			// Otherwise use the master the main presentation part relates to
			if (sourceMaster==null) {
				Relationship relationship = presentation.getMainPresentationPart().getRelationshipsPart().getRelationshipByType(strings[27]);
				sourceMaster = (SlideMasterPart)presentation.getMainPresentationPart().getRelationshipsPart().getPart(relationship);
			}
		} else {
			String sourceMasterName = masterName(sourceLayout);
			sourceMaster = mastersByName.get(sourceMasterName);
		}
		
		if (sourceMaster==null) {
			
			// No such master in target, so put source master across
			sourceMaster = sourceLayout.getSlideMasterPart();
			themeLogger.info(strings[28]  + sourceMaster.getPartName() );

			// Relate from main document						
			Relationship mainDocPart2MasterRel = presentation.getMainPresentationPart().addTargetPart(
					sourceMaster, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );
			

			Relationship r = sourceMaster.getRelationshipsPart().getRelationshipByType(strings[16]);
			ThemePart themePart = (ThemePart)sourceMaster.getRelationshipsPart().getPart(r);
			logger.debug(strings[12] +  ((Theme)themePart.getJaxbElement()).getName());						
			
			ReferenceFixer rf = new ReferenceFixer(presentation);
			rf.fixReferences(sourceMaster);
			
			// .. add master to master id list
			Presentation.SldMasterIdLst idLst = ((Presentation)presentation.getMainPresentationPart().getJaxbElement()).getSldMasterIdLst();
			Presentation.SldMasterIdLst.SldMasterId masterId = Context.getpmlObjectFactory().createPresentationSldMasterIdLstSldMasterId();
			masterId.setRid(mainDocPart2MasterRel.getId());
			masterId.setId( new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));
			idLst.getSldMasterId().add(masterId);

			// Now remove any existing layouts from incoming master
			((SldMaster)sourceMaster.getJaxbElement()).getSldLayoutIdLst().getSldLayoutId().clear();
			
			// Also remove the master's layout and theme relationships
			List<Relationship> toRemove = new ArrayList<Relationship>();
			
			Iterator<Relationship> rIter = sourceMaster.getRelationshipsPart().getRelationships().getRelationship().iterator();
			while (rIter.hasNext()) {
				
				Relationship relationship = rIter.next();
				
				if (relationship.getType().equals( strings[30] )
						|| relationship.getType().equals( strings[16] ) ) {
					toRemove.add(relationship);
				}
			}
			
			rIter = toRemove.iterator();
			while (rIter.hasNext()) {			  
				Relationship relationship = rIter.next();
				
				sourceMaster.getRelationshipsPart().getRelationships().getRelationship().remove(relationship);
									
			}
			
			// Relate the theme part again
			sourceMaster.addTargetPart(themePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );
			rf.fixReferences(themePart);
			
			String masterKey = themeName(sourceMaster);
			if (masterKey != null) {
				mastersByName.put(masterKey, sourceMaster);
			}
		}
		
		// Ok, now we have a (new or existing) master; relate the layout to it
		Relationship sldLayout = sourceMaster.addTargetPart(sourceLayout,
				RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
		// Also add layout to master's list of layouts
		SlideLayoutIdList.SldLayoutId sldLayoutId 
				= Context.getpmlObjectFactory().createSlideLayoutIdListSldLayoutId();
		sldLayoutId.setRid(sldLayout.getId());
		sldLayoutId.setId( new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));
		logger.debug(strings[24] + sldLayout.getId() + strings[5] + sldLayout.getTarget() ); 
		SldMaster sldMaster = ((SldMaster)sourceMaster.getJaxbElement());			
		sldMaster.getSldLayoutIdLst().getSldLayoutId().add(sldLayoutId);
		
		// Disconnect the layout from its old master
		sourceLayout.getRelationshipsPart().removeRelationship(
				sourceLayout.getRelationshipsPart().getRelationshipByType(strings[27]));
		
		if (sourceLayout.getPackage()!=presentation) {
			logger.error(sourceLayout.getPackage().name());
			logger.error(strings[42] + presentation.getPackage().name() );
			throw new RuntimeException(strings[55]);
		}
		
		Relationship slRel = sourceLayout.addTargetPart(
				sourceMaster, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		logger.debug(strings[15]  + sourceLayout.getPartName() + strings[8] +slRel.getTarget() );							

		logger.info(strings[44] + sourceLayoutName);
		layoutsByName.put(sourceLayoutName, sourceLayout);

		// Finally, relate slide to incoming layout
		// and delete existing relationship to existing layout
		part.getRelationshipsPart().removeRelationship(layoutRel);					
		part.addTargetPart(sourceLayout, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
	}
}
