package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.HexDump;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.docx4j.org.apache.poi.util.LittleEndianOutputStream;
import org.docx4j.org.apache.poi.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes an OLE 1.0 native object stream.
 */
public class OleFlags implements OleSource {

    protected static Logger logger;

    public static final String label;

    private static final String[] strings;

    private int size;

    private short type;

	private final String displayName;
    private final String fileName;
	private short formatId;
	private short headerType;
	private final int pathLength;
    private String filePath;

    private final int dataSize;
    private final byte[] data;
    private short dataType;

    byte[] trailer = {};

	private static int headerSize;
	private static int nameOverhead;
	private static int nullTerm;
	private static int dataOverhead;
	private static int trailerSize;
	private static int reserved;

    private boolean hasExtra = true ;

	// Decodes the string table: length-prefixed segments, each XORed with a repeating key.
	static {
		int[] key = { 8, 107, 124, 109, 109, 108, 81 };
		String[] decoded = new String[12];
		int count = 0;
        String packed = "A83@UTd1FM\u0009Z\n\u000bM\u0009\r%iK\u000c\u0009$\u0010\u0008\\\\\u001fi\u001f\u0015\u001b\u0008\u0013G'9M\\Ba(\u0005\u001d\u0019\u0004\u001a4(\u000f\u001d\u0019\u000c\"\\\u0003\u0019M\u0003\r%a\u001d\u0019M\u001e\u0018#m\n\u0011M\u0005\r\"(\u0005\u0013M\u0009\r%iK\u000f\u0004\u0017\u0009\nA83@UTd1FM";

        int packedLength = packed.length();
        int pos;
		char chunkLength;
		boolean secondPart = false;

		chunkLength = '\n';
		pos = -1;
		while (true) {
			String chunk = packed.substring(++pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			int i = 0;
			do {
				chars[i] = (char) (chars[i] ^ key[i % 7]);
				++i;
			} while (i < chars.length);
			decoded[count++] = new String(chars).intern();

			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "]\u0005\u0017\u0003\u0002\u001b?(\u001f\u0005\u001d\u0008L\u001d\\\u0003\u0019M\u0009\r%iK\u000f\u0004\u0017\u0009qa\u0018\\\u0002\u0018\u0018qg\r\\\u001f\u000c\u00026m\u0004\u0009$\u0010\u0008\u001f\\\u0003\u0019M\u0002\u000e;m\u0008\u0008M\u0005\r\"(\n\u0012M\u0002\u000e;m\u0008\u0008M\u001e\u0018#m\n\u0011\u001f\\\u0003\u0019M\u0002\u000e;m\u0008\u0008M\u0005\r\"(\u0005\u0013M\u0002\u000e;m\u0008\u0008M\u001e\u0018#m\n\u0011\u001e\\\u0003\u0019M\u0003\r%a\u001d\u0019M\u001e\u0018#m\n\u0011M\u0004\u001fq|\u0004\u0013M\u001e\u0004>z\u001f";
			packedLength = packed.length();
			chunkLength = '\r';
			pos = -1;
			secondPart = true;
		}
		strings = decoded;

		label = strings[3];
		logger = LoggerFactory.getLogger(OleFlags.class);

		headerSize = 2;
		nameOverhead = 2;
		nullTerm = 2;
		dataOverhead = 4;
		trailerSize = 4;

		reserved = 0;
	}

    /**
     * Reads the object from the root directory of a POI file system.
     * @param fileSystem POI File System (CFBF) handle
     * @return the object read by fromDirectory() from the root directory
     * @throws OLEException Wraps any exception thrown while reading
     */
    public static OleFlags fromFileSystem(final POIFSFileSystem fileSystem)
            throws OLEException {

        try {
            DirectoryNode dirNode = fileSystem.getRoot();
            return fromDirectory(dirNode);
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    /**
     * Reads the object from a stream of the directory node.
     *
     * @param dirNode DirectoryNode handle for this OleFlags
     * @return OleFlags filled with metadata for this object
     * @throws OLEException Wraps getEntry() and createDocumentInputStream exceptions
     */
    public static OleFlags fromDirectory(final DirectoryNode dirNode) throws OLEException {
        byte[] data;

        boolean hasOLE = true;
        try {
            dirNode.getEntry(strings[8]);
            logger.debug( strings[9] );
        } catch (FileNotFoundException e) {
            logger.debug(strings[10] );
            hasOLE = false;
        }
        try {
            String entName = strings[2];
            DocumentEntry obj = (DocumentEntry) dirNode.getEntry( entName );
            data = new byte[obj.getSize()];
            try (DocumentInputStream in = dirNode.createDocumentInputStream(obj)) {
                in.read(data);
            }
            return new OleFlags(data, 0, hasOLE);
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    public OleFlags(String displayName, String fileName, String filePath, byte[] data) throws OLEException {
        hasExtra = true;
        this.displayName = displayName;
        this.fileName = fileName;
        this.filePath = filePath;
        this.data = data;
        this.dataSize = data.length;
        try {
            this.size = headerSize + ( displayName.getBytes( strings[0] ).length ) + 1 + ( fileName.getBytes( strings[0] ).length ) + 1 + nameOverhead + nullTerm + dataOverhead + (filePath.getBytes( strings[0] ).length) + 1 + trailerSize + data.length + reserved + trailer.length + 2;
            this.pathLength = filePath.getBytes( strings[0] ).length + 1;
        } catch (UnsupportedEncodingException e) {
            throw new OLEException(e);
        }
    }

    public OleFlags(String displayName, String fileName, String filePath) throws OLEException {
        hasExtra = false;
        this.displayName = displayName;
        this.fileName = fileName;
        this.filePath = filePath;
        this.data = new byte[0];
        dataSize = data.length;
        try {
            this.size = headerSize + ( (displayName.getBytes(strings[0] ).length) + 1 + ( fileName.getBytes(strings[0]).length ) + 1 + nameOverhead + nullTerm + nullTerm + (filePath.getBytes(strings[0]).length) + 1 + trailerSize + data.length + reserved + trailer.length);
            this.pathLength = filePath.getBytes(strings[0] ).length + 1;
        } catch (UnsupportedEncodingException e) {
            throw new OLEException(e);
        }
    }

    public OleFlags( byte[] data, int offset ) throws OLEException {
        this(data, offset, false);
    }


    /**
	 * Creates an instance and fills the fields from the data.
	 *
	 * @param data
	 *            bytes of the OLE 1.0 native stream
	 * @param offset
     *            position of the size field in the data
     * @param rawData
     *            if true, everything after the four-byte size field is taken as the embedded data
	 */
    public OleFlags( byte[] data, int offset, boolean rawData ) throws OLEException {

		try {
			int i = offset;
			int len;
			parse: {
				{
					if (data.length < offset + 2) {
						throw new Ole10NativeException(strings[11]);
					}
					this.size = LittleEndian.getInt(data, i);
					i += LittleEndian.INT_SIZE;

					if (rawData) {
						this.data = new byte[data.length - i];
						System.arraycopy(data, i, this.data, 0, this.data.length);
						this.dataSize = data.length - i;
						byte[] firstBytes = new byte[8];
						System.arraycopy(this.data, 0, firstBytes, 0, Math.min(this.data.length, 8));
						this.displayName = strings[1] + HexDump.toHex(firstBytes);
						this.fileName = this.displayName;
						filePath = this.displayName;
						try {
							this.pathLength = (byte) filePath.getBytes(strings[5]).length;
						} catch (UnsupportedEncodingException e) {
							throw new Ole10NativeException(e.getMessage());
						}
						break parse;
					}

					this.type = LittleEndian.getShort(data, i); i += LittleEndian.SHORT_SIZE;
					len = findNullTerminator(data, i);
				}

				// read label name
				this.displayName = StringUtil.getFromCompressedUnicode(data, i, len - 1); // excluding the null terminator
				i += len;

				len = findNullTerminator(data, i);
				this.fileName = StringUtil.getFromCompressedUnicode(data, i, len - 1); // excluding the null terminator
				i += len;

				this.formatId = LittleEndian.getShort(data, i); i += LittleEndian.SHORT_SIZE;
				this.headerType = LittleEndian.getShort(data, i); i += LittleEndian.SHORT_SIZE;

				if (headerType == 3) {
					hasExtra = true;
					this.pathLength = LittleEndian.getInt(data, i); i += LittleEndian.INT_SIZE;
					len = findNullTerminator(data, i);
					this.filePath = StringUtil.getFromCompressedUnicode(data, i, len - 1); i += len;
					if (size + LittleEndian.INT_SIZE - i > LittleEndian.INT_SIZE) {
						this.dataSize = LittleEndian.getInt(data, i);
						i += LittleEndian.INT_SIZE;
						if (dataSize > size || dataSize < 0 || dataSize > data.length - i) {
							throw new Ole10NativeException(strings[7]);
						}
						this.data = new byte[dataSize];
						System.arraycopy(data, i, this.data, 0, dataSize); // read data
						i += dataSize;
						dataType = LittleEndian.getShort(data, i);
					} else {
						throw new Ole10NativeException(strings[4]);
					}
				} else if (headerType == 1) {
					hasExtra = false;
					i += LittleEndian.SHORT_SIZE;
					len = findNullTerminator(data, i);
					filePath = StringUtil.getFromCompressedUnicode(data, i, len - 1);

					this.dataSize = 0;
					this.data = new byte[0];
					this.pathLength = filePath.length();
				} else {
					throw new Ole10NativeException(strings[6] + this.headerType);
				}
			}
		} catch (Ole10NativeException ex) {
			throw new OLEException(ex);
        }
    }

    /**
     * Serializes this object as an OLE 1.0 native stream.
     *
     * @return The OLE 1.0 stream serialized as a RAW ByteArrayOutputStream.
     * @throws OLEException Wraps any IO exceptions during stream writing.
     */
    @Override
    public ByteArrayOutputStream encode() throws OLEException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            LittleEndianOutputStream leos = new LittleEndianOutputStream(bos);

            byte[] tempbuf;
            tempbuf = new byte[LittleEndian.INT_SIZE];

            LittleEndian.putInt(tempbuf, size);
            bos.write(tempbuf);
            tempbuf = new byte[LittleEndian.SHORT_SIZE];
            tempbuf[0] = 2;
            bos.write(tempbuf);
            StringUtil.putCompressedUnicode(displayName, leos);

            bos.write(0);
            StringUtil.putCompressedUnicode(fileName, leos);

            bos.write(0);
            tempbuf = new byte[LittleEndian.SHORT_SIZE];
            bos.write(tempbuf);

            if (hasExtra) {
                tempbuf = new byte[LittleEndian.SHORT_SIZE];
                tempbuf[0] = 3;
                bos.write(tempbuf);

                tempbuf = new byte[LittleEndian.INT_SIZE];
                LittleEndian.putInt(tempbuf, this.pathLength);
                bos.write(tempbuf);
			} else {
                tempbuf = new byte[LittleEndian.SHORT_SIZE];
                tempbuf[0] = 1;
                tempbuf[1] = 0;
				bos.write(tempbuf);
                bos.write(tempbuf);
			}
			StringUtil.putCompressedUnicode(filePath, leos);

            bos.write(0);
            if ( hasExtra ) {
                tempbuf = new byte[LittleEndian.INT_SIZE];
                LittleEndian.putInt(tempbuf, dataSize);
                bos.write(tempbuf);
                bos.write(data);

                tempbuf = new byte[LittleEndian.SHORT_SIZE];
                LittleEndian.putShort(tempbuf, dataType);
                bos.write(tempbuf);
            }
            bos.write(trailer);

            return bos;

        } catch (IOException e) {
            throw new OLEException(e);
        }
    }

    /**
     * Finds the length of a null-terminated string in the data.
     *
     * @param data Data passed in
     * @param i position to start from
     * @return The length from the start up to and including the null terminator
     */
    private static int findNullTerminator(byte[] data, int i) {
        int count = 0;
        int lastByte;
        while (  i + count < data.length ) {
            lastByte = data[ i + count ];
            if (lastByte == 0)
                break;
            ++count;
        }
        return ++count;
    }

    /**
     * @return overall size of this object
     */
    public int getSize() {
        return size;
    }

    /**
     * @return type of this object
     */
    public short getType() {
        return type;
    }

    /**
     * @return label for this object
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return file name
     */
    public String getFileName() {
        return fileName;
    }

	public short getFormatId() {
		return formatId;
    }

    /**
     * @return file path
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return size of data
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * @return data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return type of data
     */
    public short getDataType() {
        return dataType;
    }
}
