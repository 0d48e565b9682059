package com.seltario.ole.header;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

public class OleHeader {

	private short version;

	private int fileSize;
	
	
	private int flags;
	private short revision;
	private int length;
	private int offset;
	private int fatStart;
	private int dirStart;

	public OleHeader(byte[] buf) throws OLEException {
		if(buf.length>=0x1c){
			int pos=0;
			version=LittleEndian.getShort(buf,pos);pos+=2;
			flags=LittleEndian.getInt(buf,pos);pos+=4;
			revision=LittleEndian.getShort(buf,pos);pos+=2;
			length=LittleEndian.getInt(buf,pos);pos+=4;
			offset=LittleEndian.getInt(buf,pos);pos+=4;
			fileSize =LittleEndian.getInt(buf,pos);pos+=4;
			fatStart =LittleEndian.getInt(buf,pos);pos+=4;
			dirStart =LittleEndian.getInt(buf,pos);pos+=4;
		}else throw new OLEException(errorMessage);
	}

	public int getVersion() {
		return version;
	}

	public int getLength() {
		return length;
	}

	private final static String errorMessage;

	// decodes the XOR-encrypted message
	static {
		char[] key = { 0x4d, 0x19, 0x46, 0x3f, 0x4f, 0x31, 0x55 };
		char[] chars = "\u0019q#\u001f\u0000}\u0010mq#^+T'mp5\u001f<Y:?m#MoE=,wf\rw\u001174m#L".toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
			i++;
		} while (i < chars.length);
		errorMessage = new String(chars).intern();
	}
	
}
