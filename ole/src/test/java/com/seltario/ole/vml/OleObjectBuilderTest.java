/*
 * Tests that OleObjectBuilder produces a w:object for the given embedding type. With the template
 * flag it holds a shapetype, a shape and an OLE object; without it, only the shape and the OLE
 * object. The test checks the links between them: the shape's type is "#" plus the shapetype's id,
 * its image data takes the second relationship id, and the OLE object takes the first. The OLE
 * object's shapeID names the shape, and the last flag picks the icon or content draw aspect.
 */
package com.seltario.ole.vml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltario.ole.EmbeddingType;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.R;
import org.junit.Test;

public class OleObjectBuilderTest {

	static Object value(List<Object> list, int i) {
		return XmlUtils.unwrap(list.get(i));
	}

	@Test
	public void objectWithTemplateShapeAndOleObject() throws Exception {
		// The first id is the object part's and the second the image's, as the assertions on
		// ole.getId and image.getId show.
		JAXBElement<CTObject> object = OleObjectBuilder.createObjectWithId(true, EmbeddingType.DOCX,
				"rId7", "rId8", "width:33pt;height:33pt", true);

		// it marshals inside a run and reads back
		R run = new R();
		run.getContent().add(object);
		// Marshalling inside a run and parsing back proves that the generated element serialises
		// and keeps its ids.
		R again = (R) XmlUtils.unmarshalString(XmlUtils.marshaltoString(run));
		List<Object> content = ((CTObject) XmlUtils.unwrap(again.getContent().get(0))).getAnyAndAny();
		assertEquals(3, content.size());

		CTShapetype shapetype = (CTShapetype) value(content, 0);
		CTShape shape = (CTShape) value(content, 1);
		CTOLEObject ole = (CTOLEObject) value(content, 2);
		assertEquals("#" + shapetype.getVmlId(), shape.getType());
		assertEquals("width:33pt;height:33pt", shape.getStyle());
		CTImageData image = (CTImageData) XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0));
		assertEquals("rId8", image.getId());
		assertEquals(EmbeddingType.DOCX.getProgId(), ole.getProgID());
		assertEquals("rId7", ole.getId());
		assertEquals(shape.getVmlId(), ole.getShapeID());
		assertEquals(STOLEDrawAspect.ICON, ole.getDrawAspect());
	}

	@Test
	public void objectWithoutTemplateShowsContent() throws Exception {
		// createObject takes no style argument, unlike createObjectWithId.
		JAXBElement<CTObject> object = OleObjectBuilder.createObject(false, EmbeddingType.ZIP, "rId1", "rId2", false);
		List<Object> content = object.getValue().getAnyAndAny();
		assertEquals(2, content.size());
		assertTrue(value(content, 0) instanceof CTShape);
		assertEquals(STOLEDrawAspect.CONTENT, ((CTOLEObject) value(content, 1)).getDrawAspect());
	}
}
