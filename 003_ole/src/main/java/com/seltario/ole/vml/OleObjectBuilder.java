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
		JAXBElement<CTObject> tmp = wmlFactory.createRObject(vmlObject);				
		
		if (includeTemplate) {
			try {
				vmlObject.getAnyAndAny().add(loadShapeTypeTemplate());
			} catch (JAXBException e) {
				throw new OLEException(e);
			}
		}
		
		CTShape s = createShape(styleStr, vmlImageId);
		String vmlId = s.getVmlId();
		
		JAXBElement<CTShape> element = factory.createShape(s);
		vmlObject.getAnyAndAny().add(element);

		// Add expected element
		CTOLEObject ole = createOleObject(vmlId, progId, vmlOleId, asIcon);
		JAXBElement<CTOLEObject> oleE =  officeFactory.createOLEObject(ole);
		vmlObject.getAnyAndAny().add(oleE); 
		
		return tmp;		
		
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
        JAXBElement<CTImageData> i = factory.createImagedata(imgData );
        shape.getPathOrFormulasOrHandles().add(i);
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
		unpack("", (char) 766, strings, 0);
		STRINGS = strings;
	}
	
}
