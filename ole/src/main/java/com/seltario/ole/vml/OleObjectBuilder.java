package com.seltario.ole.vml;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Random;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

public class OleObjectBuilder {

	static final ObjectFactory factory = new ObjectFactory();
	static final org.docx4j.vml.officedrawing.ObjectFactory officeFactory = new org.docx4j.vml.officedrawing.ObjectFactory();

	static final Random random = new Random();

	private static final String[] STRINGS;

	public static JAXBElement<CTObject> createObject(boolean includeTemplate, EmbeddingType embType, String vmlOleId, String vmlImageId, boolean asIcon)
	throws OLEException {
	
		return createObjectWithId(includeTemplate, embType, vmlOleId, vmlImageId, null, asIcon);
	
	}

	public static JAXBElement<CTObject> createObjectWithId(boolean includeTemplate, EmbeddingType embType, String vmlOleId,
			String vmlImageId, String styleStr, boolean asIcon) throws OLEException {
	
		return buildObject(includeTemplate, embType.getProgId(), vmlOleId, vmlImageId, styleStr, asIcon);
	
	}

	/**
	 * Create and return w:object, the element that holds the
	 * (optional) shape type template, the shape and the oleObject.
	 * 
	 * @param progId
	 * @param vmlOleId
	 * @param vmlImageId
	 * @return
	 * @throws OLEException
	 */
	private static JAXBElement<CTObject> buildObject(boolean includeTemplate, String progId, String vmlOleId, String vmlImageId, String styleStr, boolean asIcon) throws OLEException {

		org.docx4j.wml.ObjectFactory wmlFactory = new org.docx4j.wml.ObjectFactory();
		CTObject vmlObject = wmlFactory.createCTObject();
		JAXBElement<CTObject> objectElement = wmlFactory.createRObject(vmlObject);				
		
		if (includeTemplate) {
			try {
				vmlObject.getAnyAndAny().add(loadShapeTypeTemplate());
			} catch (JAXBException e) {
				throw new OLEException(e);
			}
		}
		
		CTShape shape = createShape(styleStr, vmlImageId);
		String vmlId = shape.getVmlId();
		
		JAXBElement<CTShape> element = factory.createShape(shape);
		vmlObject.getAnyAndAny().add(element);

		// Add expected element
		CTOLEObject ole = createOleObject(vmlId, progId, vmlOleId, asIcon);
		JAXBElement<CTOLEObject> oleElement = officeFactory.createOLEObject(ole);
		vmlObject.getAnyAndAny().add(oleElement); 
		
		return objectElement;		
		
	}

	
	/**
	 * Create the Microsoft office office:OLEObject element
	 * @param shapeId
	 */
	private static CTOLEObject createOleObject(String shapeId,
			String progId, String vmlOleId, boolean asIcon) {

		CTOLEObject ole = officeFactory.createCTOLEObject();

		if (asIcon) {
			ole.setDrawAspect(STOLEDrawAspect.ICON);
		} else {
			ole.setDrawAspect(STOLEDrawAspect.CONTENT);
		}
		

		// ole.objectId 
		int objectId = random.nextInt(Integer.MAX_VALUE);
		ole.setObjectID(Integer.valueOf(objectId).toString());
		
		ole.setProgID(progId);
		
		ole.setShapeID(shapeId);
		
		
		ole.setId(vmlOleId);
		
		ole.setType(STOLEType.EMBED);		
		
		return ole;
		
	}
	
	@SuppressWarnings("unchecked")
	private static JAXBElement<CTShapetype> loadShapeTypeTemplate() throws JAXBException {
		
		return (JAXBElement<CTShapetype>) XmlUtils.unmarshalString(STRINGS[0]);		

	}
	
	/**
	 * Create the VML shape that holds the image data
	 * of the ole object.
	 * 
	 * @return
	 */
	private static CTShape createShape(String style, String imageId) {
		
		CTShape shape = factory.createCTShape();

		shape.setStyle( style );		
		
		int vmlId = random.nextInt(Integer.MAX_VALUE);
		shape.setVmlId(STRINGS[2] + vmlId);
		
		shape.setHralign(STHrAlign.LEFT);
		shape.setInsetmode(STInsetMode.CUSTOM);
		shape.setConnectortype(STConnectorType.STRAIGHT);

		shape.setOle("");
	
        CTImageData imgData = factory.createCTImageData();
        JAXBElement<CTImageData> imageDataElement = factory.createImagedata(imgData );
        shape.getPathOrFormulasOrHandles().add(imageDataElement);
        imgData.setTitle("");
        imgData.setId(imageId);
		
		shape.setType(STRINGS[1]);
              
		return shape;

	}

	/**
	 * Decodes the length-prefixed segments of packed into out, starting at
	 * index, and returns the next free index.
	 */
	private static int unpack(String packed, char firstLength, String[] out, int index) {
		int length = packed.length();
		int start = 0;
		char segmentLength = firstLength;
		while (true) {
			char[] chars = packed.substring(start, start + segmentLength).toCharArray();
			int k = 0;
			do {
				chars[k] = (char) (chars[k] ^ keyAt(k));
				k++;
			} while (k < chars.length);
			out[index++] = new String(chars).intern();
			start += segmentLength;
			if (start >= length) {
				return index;
			}
			segmentLength = packed.charAt(start);
			start++;
		}
	}

	private static int keyAt(int position) {
		switch (position % 7) {
		case 0:
			return 87;
		case 1:
			return 104;
		case 2:
			return 29;
		case 3:
			return 13;
		case 4:
			return 123;
		case 5:
			return 44;
		default:
			return 54;
		}
	}

	static {
		String[] strings = new String[3];
		unpack("k\u001e'~\u0013MF2\u001cd}\u001e\u000cN:\u0004s~AZ\u000bu\u001docA_U?\rpl\u0008\u0001[>\u000bob\u0008CP#E~b\u0016\u0016@:\u0004?-\u0003AZ9\u001b'bF\u000eC%\u0006'~\u0018DS:\u0009n \u0016EU%\u0007nb\u001dX\u001b4\u0007p7\u0014JP>\u000bx7\u0014JP>\u000bx/[ERjJBuK\u001c\u0006g7i:N\u000e\u00164\u0007r\u007f\u001f__-\r /I\u001d\u0000gX1?J\u001a\u0006gJ=bA_F#U?:N\u000e\u00168Rm\u007f\u001eJS%\u001axa\u001aX_!\r /\u000f\u000e\u0016'\u0009ieF\u000e[\u0017\\]8\u0017l\u0002\u0017Y,MBl\u0007f($MNTSuH{d\u0017@S3U?kY\u000cE#\u001arf\u001eH\u000bu\u000e?3GZ\u000c$\u001cob\u0010I\u0016=\u0007tc\u0008XO;\r /\u0016EB2\u001a?\"E\u0010@m\u000er\u007f\u0016YZ6\u001b#1\r\u0016Pw\rlcF\u000e_1Hqd\u0015Ir%\u0009jc[\\_/\rqA\u0012BS\u0000\u0001yy\u0013\u000c\u0006uG#1\r\u0016Pw\rlcF\u000eE\"\u0005=MK\u000c\u0007wX?\"E\u0010@m\u000e=h\nB\u000bu\u001bh`[\u001c\u0016gH]<Y\u0003\u0008k\u001e'k[IG9U?}\u0009CRw(/-J\u000c\u0004uG#1\r\u0016Pw\rlcF\u000eF%\u0007y-;\u001f\u0016eY+=K\u000cF>\u0010xa,ER#\u0000?\"E\u0010@m\u000e=h\nB\u000bu\u0018ob\u001f\u000cvdH/<M\u001c\u0006w\u0018tu\u001e@~2\u0001ze\u000f\u000e\u0019iTk7\u001d\u000cS&\u0006 /\u0008Y[w(--K\u000c\u0007uG#1\r\u0016Pw\rlcF\u000eF%\u0007y-;\u001a\u0016fH//T\u0012\n!R{-\u001e]XjJm\u007f\u0014H\u0016\u0017_=?J\u001a\u0006gHmd\u0003IZ\u0000\u0001yy\u0013\u000e\u0019iTk7\u001d\u000cS&\u0006 /\u0008Y[w(%-I\u001d\u0000gX==Y\u0003\u0008k\u001e'k[IG9U?}\u0009CRw(*-I\u001d\u0000gX=}\u0012TS; xd\u001cDBuG#1\r\u0016Pw\rlcF\u000eE\"\u0005=MJ\u001c\u0016eY+=K\u000c\u0006uG#1TZ\u000c1\u0007o`\u000e@W$V!{A\\W#\u0000=bAIN#\u001ah~\u0012CX8\u0003 /\u001d\u000e\u00160\u001a|i\u0012IX#\u001bul\u000bIY<U?yY\u000cYm\u000brc\u0015IU#\u001cd}\u001e\u0011\u0014%\r~yY\u0003\u0008k\u0007'a\u0014O]w\u001e'h\u0003X\u000bu\ryd\u000f\u000e\u00166\u001bmh\u0018XD6\u001ctbF\u000eBuG#1TZ\u000c$\u0000|}\u001eXO'\r#\u000bt7e=K\u001c\u0006\u0008\u001c*8\u0008\u0008\u0010-=K\u001ci>", (char) 766, strings, 0);
		STRINGS = strings;
	}
	
}
