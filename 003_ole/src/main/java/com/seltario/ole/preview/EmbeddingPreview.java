package com.seltario.ole.preview;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class EmbeddingPreview {
	private final int height = 44;
	private int width = 0;
	private String progId;
	
	public EmbeddingPreview() {}


    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public String getProgId()
    {
        return progId;
    }

    public String getSizeString()
    {
        return SizeFormatter.format(width, height, 96.0d);
    }
       
	public byte[] renderFromStream(InputStream stream, String filename) throws IOException
    {
        Image img = null;
        img = ImageIO.read(stream);
        return renderPng(img, filename);
    }    
    
    public byte[] createPreview(EmbeddingType type, String filename) throws IOException
    {
        int calls = count;
        Image img;
        byte[] bytes;
        boolean rendered = false;
        InputStream inputStream = null;
        try
        {
            inputStream = openResource(type);
            if (inputStream == null)
            {
                throw new IOException(strings[16] + type.name());
            }
            // with a non-zero call count the filename is used without a null check
            if ((calls != 0 || filename != null) && !filename.equals(""))
            {
                img = ImageIO.read(inputStream);
                bytes = renderPng(img, filename);
                rendered = true;
            }
            else
            {
                width = 44;
                bytes = IOUtils.toByteArray(inputStream);
            }
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        
        if (rendered && OLEException.trackCount)
        {
            calls++;
            count = calls;
        }
        return bytes;
    }   
    
    private byte[] renderPng(Image img, String text) throws IOException
    {
    	ByteArrayOutputStream out = null;
        try
        {
    	
        int textWidth = Math.max(40, 6 * text.length()); 
        width = Math.round(textWidth);

        TextImage textImage = new TextImageImpl(width, 44, new Margin(0, -5));        
        int x = Math.round(textWidth / 2 - 16);
        textImage.write(img, x, 0);           
        
        
        textImage.setTextAligment(Alignment.CENTER);
        textImage.write(text, 36);                                                
        
        ImageWriter pngImageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);        
        out = new ByteArrayOutputStream();
        pngImageWriter.writeImageToOutputStream(textImage, out);
        
        return out.toByteArray();
        
        } finally {
                    out.close();
        }        
    }


  	private InputStream openResource(EmbeddingType type) throws IOException {
		int calls = count;
		String resourceName = null;
		progId = strings[30];
		
		// with a non-zero call count only the ODT lookup remains, without prefix
		if (calls != 0) {
			return EmbedDataUtil.loadResource(type.equals(EmbeddingType.ODT) ? strings[14] : null);
		}
		
		if (type.equals(EmbeddingType.ODT)) {
			resourceName = strings[5];
		}
		else if (type.equals(EmbeddingType.ODP)) {
			resourceName = strings[9];
		}		
		else if (type.equals(EmbeddingType.ODS)) {
			resourceName = strings[14];
		}			
		
		if (resourceName != null) {
		    return EmbedDataUtil.loadResource(strings[31] + resourceName);
		} else if (type.equals(EmbeddingType.MMAP)) {
		    return EmbedDataUtil.loadResource(strings[11]);
		} else if (type.equals(EmbeddingType.MSG)) {
		    return EmbedDataUtil.loadResource(strings[32]);
        } else if (type.equals(EmbeddingType.PDF)) {
            progId = strings[25];
            return EmbedDataUtil.loadResource(strings[18]);
		} else if (type.equals(EmbeddingType.VSD) || type.equals(EmbeddingType.VSDX) || type.equals(EmbeddingType.VSDM)) {
            return EmbedDataUtil.loadResource(strings[21]);
        }

        int size = 32;
        	
        if (type.equals(EmbeddingType.DOC)) {
            resourceName = strings[26] + size + strings[7];
        }
        else if (type.equals(EmbeddingType.PPT)) {
            resourceName = strings[28] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.XLS)) {
            resourceName = strings[2] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.DOCX)) {
            resourceName = strings[22] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.MPP)) {
            resourceName = strings[4] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.ONE) || type.equals(EmbeddingType.ONE_PKG)) {
            resourceName = strings[10] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.PPTX)) {
            resourceName = strings[23] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.XLSX)) {
            resourceName = strings[1] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.PDF)) {
            resourceName = strings[13] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.TXT)) {
            resourceName = strings[20] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.CSV)) {
            resourceName = strings[29] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.XML)) {
            resourceName = strings[27] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.HTML)) {
            resourceName = strings[0] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.MHT)) {
            resourceName = strings[12] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.ZIP)) {
            resourceName = strings[3] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.MOV)) {
            resourceName = strings[19] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.WAV)) {
            resourceName = strings[6] + size + strings[15];
        }
        else if (type.equals(EmbeddingType.WMV)) {
            resourceName = strings[24] + size + strings[15];
        }
      
		if (resourceName == null) {
			resourceName = strings[17];
		}
		else {
			resourceName = strings[8] + resourceName;
		}

		return EmbedDataUtil.loadResource(resourceName); 
	}
	
	public static int count=0;
	private static final String[] strings;

	    static {
	        String[] decoded = new String[33];
	        int index = 0;
	        String data = "";
	        int dataLength = "".length();
	        char chunkLength = '\u0005';
	        int pos = -1;
	        outer:
	        while (true) {
	            pos++;
	            String chunk = data.substring(pos, pos + chunkLength);
	            int pass = -1;
	            while (true) {
	                char[] chars = chunk.toCharArray();
	                int k = 0;
	                do {
	                    int key;
	                    switch (k % 7) {
	                        case 0:
	                            key = 31;
	                            break;
	                        case 1:
	                            key = 87;
	                            break;
	                        case 2:
	                            key = 2;
	                            break;
	                        case 3:
	                            key = 105;
	                            break;
	                        case 4:
	                            key = 112;
	                            break;
	                        case 5:
	                            key = 126;
	                            break;
	                        default:
	                            key = 56;
	                            break;
	                    }
	                    chars[k] = (char) (chars[k] ^ key);
	                    k++;
	                } while (k < chars.length);
	                String value = new String(chars).intern();
	                decoded[index++] = value;
	                pos += chunkLength;
	                if (pass == 0) {
	                    if (pos < dataLength) {
	                        chunkLength = data.charAt(pos);
	                    } else {
	                        strings = decoded;
	                        break outer;
	                    }
	                } else {
	                    if (pos < dataLength) {
	                        chunkLength = data.charAt(pos);
	                        continue outer;
	                    }
	                    data = "";
	                    dataLength = "".length();
	                    chunkLength = '\'';
	                    pos = -1;
	                }
	                pos++;
	                chunk = data.substring(pos, pos + chunkLength);
	                pass = 0;
	            }
	        }
	    }}
