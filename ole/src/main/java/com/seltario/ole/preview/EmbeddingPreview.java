package com.seltario.ole.preview;

import com.seltario.ole.EmbeddingType;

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
        Image img = ImageIO.read(stream);
        return renderPng(img, filename);
    }    
    
    public byte[] createPreview(EmbeddingType type, String filename) throws IOException
    {
        Image img;
        byte[] bytes;
        InputStream inputStream = null;
        try
        {
            inputStream = openResource(type);
            if (inputStream == null)
            {
                throw new IOException(strings[16] + type.name());
            }
            if (filename != null && !filename.equals(""))
            {
                img = ImageIO.read(inputStream);
                bytes = renderPng(img, filename);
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
        return bytes;
    }   
    
    private byte[] renderPng(Image img, String text) throws IOException
    {
    	ByteArrayOutputStream out = null;
        try
        {
    	
        int textWidth = Math.max(40, 6 * text.length()); 
        width = textWidth;

        TextImage textImage = new TextImageImpl(width, height, new Margin(0, -5));        
        int x = textWidth / 2 - 16;
        textImage.write(img, x, 0);           
        
        
        textImage.setTextAligment(Alignment.CENTER);
        textImage.write(text, 36);                                                
        
        ImageWriter pngImageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);        
        out = new ByteArrayOutputStream();
        pngImageWriter.writeImageToOutputStream(textImage, out);
        
        return out.toByteArray();
        
        } finally {
                    if (out != null) out.close();
        }        
    }


  	private InputStream openResource(EmbeddingType type) throws IOException {
		String resourceName = null;
		progId = strings[30];
		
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
	
	private static final String[] strings;

	    static {
	        String[] decoded = new String[33];
	        int index = 0;
	        String data = "w#o\u0005/\u0005g;q\u0011/\u0004g;q6\u0004e>r6\u0004r'r6\u0007p3vG\u0000\u0010_\u0004h6t6\u00041'l\u000e 04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0007p3rG\u0000\u0010_\u0004p9g6(04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u001d\u0013Yoyr\u0007\u0017\u0004r?v6\u0004o3d6\u0007p3qG\u0000\u0010_\u00041'l\u000e";
	        int dataLength = "w#o\u0005/\u0005g;q\u0011/\u0004g;q6\u0004e>r6\u0004r'r6\u0007p3vG\u0000\u0010_\u0004h6t6\u00041'l\u000e 04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0007p3rG\u0000\u0010_\u0004p9g6(04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u001d\u0013Yoyr\u0007\u0017\u0004r?v6\u0004o3d6\u0007p3qG\u0000\u0010_\u00041'l\u000e".length();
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
	                    data = "Q8\"\u0019\u0002\u001bNv2uI\u0019\u001dWqwd\u0006\u0002^Lw2\"\u000c\u001d\u001c]{3k\u0007\u0017^Lf'gI+04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0017\u001bVz%k\n^\u000eVx'04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0000\u001a^1'l\u000e\u0004r8t6\u0004k/v6)04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0006\u0017Kv8,\u0019\u001e\u0019\u0005{8a\u0011/\u0005o'v\u0011/\u0004h:t6\u0014^4p\u00065\u0006[wyF\u0006\u0013\u000bUz9vG4=\u0004{8a6\u0004g:n6\u0004o'v6\u0004|$t6\u0007O6a\u0002\u0011\u0019]$04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u001f\u001a^0'04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u001d\r_1'l\u000e";
	                    dataLength = "Q8\"\u0019\u0002\u001bNv2uI\u0019\u001dWqwd\u0006\u0002^Lw2\"\u000c\u001d\u001c]{3k\u0007\u0017^Lf'gI+04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0017\u001bVz%k\n^\u000eVx'04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0000\u001a^1'l\u000e\u0004r8t6\u0004k/v6)04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u0006\u0017Kv8,\u0019\u001e\u0019\u0005{8a\u0011/\u0005o'v\u0011/\u0004h:t6\u0014^4p\u00065\u0006[wyF\u0006\u0013\u000bUz9vG4=\u0004{8a6\u0004g:n6\u0004o'v6\u0004|$t6\u0007O6a\u0002\u0011\u0019]$04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u001f\u001a^0'04m\u0004_\r]s#c\u001b\u0019\u0011\u0017p;gF\u0000\u000c]i>g\u001e_\u0017[p9qF\u001d\r_1'l\u000e".length();
	                    chunkLength = '\'';
	                    pos = -1;
	                }
	                pos++;
	                chunk = data.substring(pos, pos + chunkLength);
	                pass = 0;
	            }
	        }
	    }}
