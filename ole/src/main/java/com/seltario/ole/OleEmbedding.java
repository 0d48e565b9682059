package com.seltario.ole;

import com.seltario.ole.extract.OleFlags;
import com.seltario.ole.extract.OlePackageHeader;
import com.seltario.ole.preview.EmbedDataUtil;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to assist in the creation of an OLE embedding
 */
public class OleEmbedding {

	protected static Logger log;

	private OleObjectBinaryPart binaryPart;

	private static final String[] STRINGS;
	
	public OleEmbedding(OleObjectBinaryPart binaryPart) {
		this.binaryPart = binaryPart;
	}

	public static OleObjectBinaryPart newObjectPart() {
		try {
			return new OleObjectBinaryPart(new PartName(STRINGS[3]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static OleObjectBinaryPart newNativePart() {
		try {
			return new OleObjectBinaryPart(new PartName(STRINGS[5]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void writeEmbedding(EmbeddingType embeddingType)
			throws OLEException {

		try {
			binaryPart.setBinaryData(EmbedDataUtil.readBytes(STRINGS[12]
					+ embeddingType.getResourceName()));
		} catch (IOException ex) {
			log.error(STRINGS[10] + embeddingType.getResourceName(), ex);
			throw new OLEException(STRINGS[2] + embeddingType.getResourceName());
		}

	}

	/**
	 * Delete the OLE 1.0 native data entry in the OLE file.
	 */
	public boolean deleteNativeEntry() throws IOException, FileNotFoundException {

		boolean success = getFileSystem().getRoot()
				.getEntry(STRINGS[4])
				.delete();

		binaryPart.writePOIFSFileSystem();

		return success;

	}

	private POIFSFileSystem getFileSystem() throws IOException {

		POIFSFileSystem poifs = null;

		if (binaryPart == null) {
			log.error(STRINGS[8]);
			return null;
		}

		poifs = binaryPart.getFs();

		if (poifs == null) {
			binaryPart.initPOIFSFileSystem();
			return binaryPart.getFs();
		} else {
			return poifs;
		}

	}

	public void storeNativeData(String embeddedFileName, String label,
			String mime, byte[] icon) throws OLEException {

		try {// In case an older entry already exist
			getFileSystem().getRoot()
					.getEntry(STRINGS[4])
					.delete();
		} catch (Exception e) {
		}

		try {
			OleFlags oleFlags = new OleFlags(embeddedFileName, label,
					mime, icon);

			getFileSystem()
					.getRoot()
					.createDocument(STRINGS[4],
							new ByteArrayInputStream((oleFlags.encode())
									.toByteArray()));

			binaryPart.writePOIFSFileSystem();

		} catch (IOException e) {
			throw new OLEException(e);
		}

	}

	public void storeNativeDataNoBytes(String embeddedFileName, String label,
			String mime) throws OLEException {

		try {// In case an older entry already exist
			getFileSystem().getRoot()
					.getEntry(STRINGS[4])
					.delete();
		} catch (Exception e) {
		}

		try {
			OleFlags oleFlags = new OleFlags(embeddedFileName,
					label, mime);

			getFileSystem()
					.getRoot()
					.createDocument(STRINGS[4],
							new ByteArrayInputStream((oleFlags.encode()).toByteArray()));

			binaryPart.writePOIFSFileSystem();

		} catch (IOException e) {
			throw new OLEException(e);
		}

	}

	public OleFlags getNativeData() throws OLEException, IOException {

		return OleFlags.fromFileSystem(binaryPart.getFs());

	}

	/**
	 * Delete the object entry in the OLE file.
	 */
	public boolean deleteObjectEntry() throws IOException, FileNotFoundException {

		boolean success = getFileSystem().getRoot()
				.getEntry(STRINGS[1])
				.delete();

		binaryPart.writePOIFSFileSystem();

		return success;

	}

	/**
	 * Delete the class entry in the OLE file.
	 */
	public boolean deleteClassEntry() throws IOException, FileNotFoundException {

		boolean success = getFileSystem().getRoot()
				.getEntry(STRINGS[9])
				.delete();

		binaryPart.writePOIFSFileSystem();

		return success;

	}

	/**
	 * Delete the data entry in the OLE file.
	 */
	public boolean deleteDataEntry() throws IOException, FileNotFoundException {

		boolean success = getFileSystem().getRoot()
				.getEntry(STRINGS[11])
				.delete();

		binaryPart.writePOIFSFileSystem();

		return success;

	}

	protected void applyNativeFlag(boolean linkUpdates) throws OLEException,
			FileNotFoundException, IOException {

		OlePackageHeader oph;
		try {

			oph = OlePackageHeader.fromFileSystem(getFileSystem());

			oph.applyOptions(linkUpdates);

			byte[] newContents = oph.encode().toByteArray();

			DirectoryNode root = getFileSystem().getRoot();

			// Delete then create:
			root.getEntry(STRINGS[6])
					.delete();

			getFileSystem().getRoot().createDocument(
					STRINGS[6],
					new ByteArrayInputStream(newContents));

		} catch (FileNotFoundException ex) {
			throw ex;
		}

		// write out
		binaryPart.writePOIFSFileSystem();

	}

	public static void applyNativeFlagTo(POIFSFileSystem objectRoot,
			boolean linkUpdates) throws OLEException, FileNotFoundException,
			IOException {

		OlePackageHeader oph;
		try {

			oph = OlePackageHeader.fromFileSystem(objectRoot);

			oph.applyOptions(linkUpdates);

			byte[] newContents = oph.encode().toByteArray();

			DirectoryNode root = objectRoot.getRoot();

			// Delete then create:
			root.getEntry(STRINGS[6])
					.delete();

			objectRoot.getRoot().createDocument(
					STRINGS[6],
					new ByteArrayInputStream(newContents));

		} catch (FileNotFoundException ex) {
			throw ex;
		}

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
			return 125;
		case 1:
			return 33;
		case 2:
			return 49;
		case 3:
			return 26;
		case 4:
			return 103;
		case 5:
			return 108;
		default:
			return 16;
		}
	}

	static {
		String[] strings = new String[13];
		int count = unpack("|n]\u007fV\\^\u001cUXl\u0002", (char) 12, strings, 0);
		unpack("|n]\u007f&>NDv\u0003L~\u0012U\u0011v\u0008\rt]UY\u007fG\u0009}\u001fDU~\u000e\u0002w]UTw\u0017\u0000q\u0009D\u0011\u001fRV^h\u0003Cu\u0010CT~\u0003\u0005~\u001aR\u001eu\u000b\u0009_\u001fKTy\u0013]>\u001fH_\u000c|n]\u007fV\\^\u001cUXl\u0002\u001fRV^h\u0003Cu\u0010CT~\u0003\u0005~\u001aR\u001eu\u000b\u0009^\u001cUXl\u0002]>\u001fH_\u0008~nSp.\u0002v\u0012\u0008~nSp.\u0002v\u0012!)IT:( U]NSp\u0002\u000fd]IPiG\u0002\u007f]CXt\u0006\u001ei]QPh\u0013\u0008|b^w\u0017#r\u0017&>NDv\u0003L~\u0012U\u0011h\u0002\rt]UY\u007fG\u0009}\u001fDU~\u000e\u0002w]UTw\u0017\u0000q\u0009D\u0011\u0008>n\u007fN\"\"D.\u001dRB^wH\u001fu\u0011UPh\u000e\u0003?\u0012MT5\u0002\u0001r\u0018EUs\u0009\u000bcR", (char) 4, strings, count);
		STRINGS = strings;

		OleEmbedding.log = LoggerFactory.getLogger(OleEmbedding.class);
	}
	

}
