package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the 6 byte Package Header of an OLE binary part.
 * <p>
 * The header is read from a POIFSFileSystem or from one of its directories.
 * </p>
 */
public class OlePackageHeader implements OleSource {

	public static OlePackageHeader fromFileSystem(POIFSFileSystem fs)
			throws FileNotFoundException, OLEException {
		OlePackageHeader header = null;
		try {
			DirectoryNode root = fs.getRoot();
			header = fromDirectory(root);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}

		return header;
	}

	public static OlePackageHeader fromDirectory(DirectoryNode root)
			throws OLEException, FileNotFoundException {
		OlePackageHeader header = null;
		try {
			DocumentEntry documentEntry = (DocumentEntry) root.getEntry(strings[0]);
			byte[] bs = new byte[documentEntry.getSize()];
			try (DocumentInputStream inputStream = root
					.createDocumentInputStream(documentEntry)) {
				inputStream.read(bs);
			}
			header = new OlePackageHeader(bs);
		} catch (FileNotFoundException e) {
			log.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}

		return header;
	}

	public OlePackageHeader(byte[] bs) {
		// The Package Header is 6 bytes in total.
		int i = 0;
		if (bs.length != 6) {
			log.error(strings[1] + bs.length);
		}
		rowCode = LittleEndian.getShort(bs, i);
		i += 2;
		widthCode = LittleEndian.getShort(bs, i);
		i += 2;
		heightCode = LittleEndian.getShort(bs, i);
	}

	/**
	 * provides a ByteArrayOutputStream of the PackageHeader data which can be
	 * saved to a file
	 */
	@Override
	public ByteArrayOutputStream encode() throws OLEException {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] buffer = new byte[2];
			LittleEndian.putShort(buffer, rowCode);
			out.write(buffer);
			LittleEndian.putShort(buffer, widthCode);
			out.write(buffer);
			LittleEndian.putShort(buffer, heightCode);
			out.write(buffer);

			return out;
		} catch (IOException e) {
			throw new OLEException(e);
		}

	}
	
	public void applyOptions(boolean box) {
		if (box) {
			rowCode = 64;
			heightCode = 1;
			return;
		}
		rowCode = 0;
		heightCode = 13;
	}

	public final static String description;
	private static final String[] strings;
	/** first 2-byte value of the header */
	private short rowCode;
	/** second 2-byte value of the header */
	private short widthCode;
	/** third 2-byte value of the header */
	private short heightCode;
	
	protected static Logger log;

	// decodes the XOR-encrypted, length-prefixed strings of the packed string
	static {
		char[] key = { 3, 111, 113, 16, 71, 86, 51 };
		String[] decoded = new String[3];
		int count = 0;
		String packed = "\u0000 \u0013z\u000e8Ul(W\u0007\u0014077Ph\u000e\u0016ug>Vb\u000b\u0014bg?@#\u0001\u001edg`\u0013a\u0016\u0005u4v_l\u0001\u0016*g*W\u0007\u00140qvQz\u001b\u0014077Ph\u000e\u0016ug>Vb\u000b\u0014bg9U#\u000e\u001f0\u0008\u001av#\u0000\u0013z\"5G";
		int packedLength = packed.length();
		int segmentLength = 8;
		int pos = -1;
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
			if (pos >= packedLength) {
				break;
			}
			segmentLength = packed.charAt(pos);
		}
		strings = decoded;
		description = strings[2];
		log = LoggerFactory.getLogger(OlePackageHeader.class);
	}



}
