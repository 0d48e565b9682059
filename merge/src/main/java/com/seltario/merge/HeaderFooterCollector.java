package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the header and footer references found while traversing a document.
 */
public class HeaderFooterCollector extends TraversalUtil.CallbackImpl {

	protected static Logger log;

	// Got headers?
	List<HeaderReference> headers = new ArrayList<HeaderReference>();

	// Got footers?
	List<FooterReference> footers = new ArrayList<FooterReference>();

	private static final String[] strings;

	// Decodes the string table
	static {
		String[] decoded = new String[10];
		int count = 0;
		String packed = "6U,D\u001e^\u00074^,\n6U,D\u001e^\u00074^,\u000e&]4)\"T\u0007\u0012_6s\u0014^\u0007\u0016\u001f_xd\u0019Y\u001f5B=iQV\u001c$^<'\u0017_\u0001q\r6U,T\u0015D0>^,b\u001fD\r6U,T\u0015D0>^,b\u001fD\u000e&]4)\"T\u0007\u0012_6s\u0014^\u0007\u000e;Q.f_E\u00078\\vK\u0018C\u0007";
		int packedLength = packed.length();
		int chunkLength = 10;
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 81;
						break;
					case 1:
						key = 48;
						break;
					case 2:
						key = 88;
						break;
					case 3:
						key = 7;
						break;
					case 4:
						key = 113;
						break;
					case 5:
						key = 48;
						break;
					default:
						key = 115;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "6U,W\u0010B\u00126B9w\u0019s\u001c?D=i\u0005\u00186U,B6s\u001c?D=i\u0005r\u001f>S3D\u001e^\u00074^,";
			packedLength = packed.length();
			chunkLength = 19;
			pos = -1;
		}
		strings = decoded;
		log = LoggerFactory.getLogger(HeaderFooterCollector.class);
	}

	public List<Object> apply(Object o) {

		if (o instanceof HeaderReference) {
			headers.add((HeaderReference)o);
		} else if (o instanceof FooterReference) {
			footers.add((FooterReference)o);
		}
		return null;
		
	}

	@Override
	public List<Object> getChildren(Object o) {
		// Skip Text elements, since they
		// have no children of interest
		if (o instanceof Text) {

			return null;

		} else if (o instanceof List) {

			return (List<java.lang.Object>)o;

		//Special-case handling for P
		} else if (o instanceof P) {

			if (((P) o).getPPr()==null) {
				return null;
				
			} else if (((P) o).getPPr().getSectPr()==null) {
				return null;
			} else {
				List<Object> children = new ArrayList<Object>();
				children.add(((P) o).getPPr().getSectPr() );
				return children;
			}

		} else if (o instanceof SectPr) {

			List<Object> children = new ArrayList<Object>();
			children.addAll(((SectPr) o).getEGHdrFtrReferences());
			return  children;

		} else if (o instanceof SdtBlock) {

			// Reach the content list via reflection; on failure fall back to the generic lookup below
			try {
				Method getter = o.getClass().getMethod(strings[5]);
				Object inner = getter.invoke(o);
				Method listGetter;
				if (getter.getReturnType().getName().contains(strings[2])) {
					listGetter = inner.getClass().getMethod(strings[0]);
				} else {
					listGetter = inner.getClass().getMethod(strings[9]);
				}
				return (List<Object>) listGetter.invoke(inner);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (o instanceof SdtContentBlock) {

			return ((SdtContentBlock) o).getEGContentBlockContent();

		} else if (o instanceof SdtRun) {

			// Reach the content list via reflection; on failure fall back to the generic lookup below
			try {
				Method getter = o.getClass().getMethod(strings[4]);
				Object inner = getter.invoke(o);
				Method listGetter;
				if (getter.getReturnType().getName().contains(strings[6])) {
					listGetter = inner.getClass().getMethod(strings[1]);
				} else {
					listGetter = inner.getClass().getMethod(strings[8]);
				}
				return (List<Object>) listGetter.invoke(inner);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (o instanceof org.docx4j.wml.Body) {

			return ((org.docx4j.wml.Body) o).getEGBlockLevelElts();

		}

		// Process most Objects
		try {
			Method[] methods = o.getClass().getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				if (method.getReturnType().getName().equals(strings[7])) {
					return (java.util.List<java.lang.Object>) method.invoke(o);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug(strings[3] + o.getClass().getName() );
		return null;
	}

}
