/*
 * Tests the PNG previews from EmbeddingPreview. With a name, the image is 6 px wide per character,
 * and the preview's getWidth, getHeight and size string follow the last image made. Without a
 * name, null and empty give the same icon bytes, 32 px wide, while getWidth reports 44.
 * renderFromStream re-renders an existing PNG with a name.
 */
package com.seltario.ole.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltario.ole.EmbeddingType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class EmbeddingPreviewTest {

	static BufferedImage image(byte[] png) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(png));
	}

	@Test
	public void previewWithNameIsAsWideAsTheName() throws Exception {
		EmbeddingPreview preview = new EmbeddingPreview();
		BufferedImage named = image(preview.createPreview(EmbeddingType.DOCX, "quarterly-report.docx"));
		// "quarterly-report.docx" has 21 characters, giving 126 px. The size string is therefore
		// computed from 126 by 44 at 96 dpi.
		assertEquals(6 * "quarterly-report.docx".length(), named.getWidth());
		assertEquals(preview.getWidth(), named.getWidth());
		assertEquals(preview.getHeight(), named.getHeight());
		assertEquals(SizeFormatter.format(126, 44, 96), preview.getSizeString());

		image(preview.createPreview(EmbeddingType.TXT, "a.txt"));
		// Five characters would give 30 px, yet the reported width is 40.
		assertEquals(40, preview.getWidth());
	}

	@Test
	public void previewWithoutNameIsTheIconEveryTime() throws Exception {
		EmbeddingPreview preview = new EmbeddingPreview();
		for (EmbeddingType type : EmbeddingType.values()) {
			// A named preview comes first, so each icon call must replace the width left by it.
			preview.createPreview(type, "x.bin");
			byte[] icon = preview.createPreview(type, null);
			assertArrayEquals(type.name(), icon, preview.createPreview(type, ""));
			assertEquals(32, image(icon).getWidth());
			assertEquals(44, preview.getWidth());
		}
	}

	@Test
	public void rendersAnIconFromAStream() throws Exception {
		EmbeddingPreview preview = new EmbeddingPreview();
		byte[] icon = preview.createPreview(EmbeddingType.PDF, null);
		BufferedImage rendered = image(preview.renderFromStream(new ByteArrayInputStream(icon), "a-longer-name.pdf"));
		// "a-longer-name.pdf" has 17 characters, giving 102 px.
		assertEquals(6 * "a-longer-name.pdf".length(), rendered.getWidth());
	}
}
