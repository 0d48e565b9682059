package com.seltario.ole.extract;

import com.seltario.ole.OLEException;
import com.seltario.ole.header.OleBody;
import com.seltario.ole.header.OleHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the header and the body of an OLE object stored in an OLE binary part.
 */
public class OleExtractor implements OleSource {

	protected static Logger log;

	private OleHeader header;
	private OleBody body;

	/**
	 * throws UnsupportedOperationException
	 */
	@Override
	public ByteArrayOutputStream encode() throws OLEException{
		throw new UnsupportedOperationException(strings[1]);
	}
	
	public static OleExtractor fromFileSystem(POIFSFileSystem fs)
			throws FileNotFoundException, OLEException {
		OleExtractor oleExtractor = null;
		try {
			DirectoryNode root = fs.getRoot();
			oleExtractor = fromDirectory(root);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}

		return oleExtractor;
	}

	public static OleExtractor fromDirectory(DirectoryNode root)
			throws OLEException, FileNotFoundException {
		OleExtractor oleExtractor = null;
		try {
			DocumentEntry documentEntry = (DocumentEntry) root.getEntry(strings[8]);
			byte[] bs = new byte[documentEntry.getSize()];
			try (DocumentInputStream inputStream = root
					.createDocumentInputStream(documentEntry)) {
				inputStream.read(bs);
			}
			oleExtractor = new OleExtractor(bs);
		} catch (FileNotFoundException e) {
			log.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}

		return oleExtractor;
	}

	public OleExtractor(byte[] bs) throws OLEException {
		header = new OleHeader(bs);
		System.out.println(strings[7]+ header.getVersion());
		System.out.println(strings[0] + header.getLength());
		body = new OleBody(bs,28);
	}
	
	public static void main(String[] args) throws Exception {
		POIFSFileSystem fs =	((OleObjectBinaryPart)OpcPackage.load(
				new File(System.getProperty(strings[5])+strings[2]))
				.getParts().get(new PartName(strings[3]))).getFs();
		
		OleExtractor extractor = OleExtractor.fromFileSystem(fs);
		try {
			FileUtils.writeByteArrayToFile(new File(System.getProperty(strings[4]) 
					+ strings[6]),extractor.body.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final static String description;
	private static final String[] strings;

	// decodes the XOR-encrypted, length-prefixed strings of two packed strings
	static {
		char[] key = { 0x67, 0x59, 0x40, 0x4e, 0x76, 0x75, 0x66 };
		String[] decoded = new String[10];
		int count = 0;
		String packed = "#84/V\u0019\u0003\u0009>4&LU 31%n\u0005\u0001\u0014\u00028-n\u0015\u0014\u0008@-`,\u0013U\u0011\u001504:\u0013\u001bF\u00058#%\u000bH0.>\u0003\u0001H\u00036#6\u001fH./<\u0012Z\u0003\n;%*\u0012\u001c\u0008\u0000*o!\u001a\u0010)\u00053%-\u0002DH\u00050.";
		int packedLength = packed.length();
		int segmentLength = 13;
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (chars[i] ^ key[i % key.length]);
				i++;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "\u00085%`\u0013\r\u0012\u00158#:X\u001a\u0013\u0013\u000e\u00085%`\u0013\r\u0012\u00158#:X\u001c\u0008\u000eH<8:\u0004\u0014\u0005\u0013<$`\u0014\u001c\u0008\u0010/<!*\u0013\u0007F\u0011<2=\u001f\u001a\u0008]y\u0008$\u0016\u000e\u001a3;24-31%n\u001e\u0010\u0007\u0003<2n\u0017\u001b\u0002G;/*\u000fU\u0009\u0001y! V\u0010\u000b\u0005<$*\u0013\u0011F(\u0015\u0005n\u0019\u0017\u000c\u0002:4";
			packedLength = packed.length();
			segmentLength = 15;
			pos = -1;
		}
		strings = decoded;
		description = strings[9];
		log = LoggerFactory.getLogger(OleExtractor.class);
	}
	

}
