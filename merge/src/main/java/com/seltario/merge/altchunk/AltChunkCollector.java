package com.seltario.merge.altchunk;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walk the document, collecting up the altChunks together with their sectPr
 * information.
 */
public class AltChunkCollector extends TraversalUtil.CallbackImpl {

	static class AltChunkEntry {

		private CTAltChunk chunk;
		private SectPr sectPr;

		public AltChunkEntry(CTAltChunk chunk, SectPr sectPr) {
			this.chunk = chunk;
			this.sectPr = sectPr;
		}

		public CTAltChunk getChunk() {
			return chunk;
		}

		public SectPr getSectPr() {
			return sectPr;
		}

	}

	private SectPr sectPr;

	protected static Logger log;

	private List<AltChunkEntry> entries = new ArrayList<AltChunkEntry>();

	public AltChunkCollector(SectPr sectPr) {
		this.sectPr = copySectionProperties(sectPr);
	}

	public List<AltChunkEntry> getEntries() {
		return entries;
	}

	private SectPr copySectionProperties(SectPr sectPr) {
		SectPr result = new SectPr();

		SectPr.Type type = new SectPr.Type();
		type.setVal(messages[9]);

		result.setType(type);

		if (sectPr == null || sectPr.getPgMar() == null) {
			result.setPgMar(Context.getWmlObjectFactory()
					.createSectPrPgMar());
			result.getPgMar().setLeft(BigInteger.valueOf(1440));
			result.getPgMar().setRight(BigInteger.valueOf(1440));
			result.getPgMar().setTop(BigInteger.valueOf(1440));
			result.getPgMar().setBottom(BigInteger.valueOf(1440));
			result.getPgMar().setGutter(BigInteger.valueOf(0));
			result.getPgMar().setHeader(BigInteger.valueOf(720));
			result.getPgMar().setFooter(BigInteger.valueOf(720));
		} else {

			result.setPgMar(XmlUtils.deepCopy(sectPr.getPgMar()));
		}
		return result;
	}

	public List<Object> apply(Object o) {

		if (o instanceof P) {

			P p = (P) o;
			if (p.getPPr() != null && p.getPPr().getSectPr() != null) {
				this.sectPr = copySectionProperties(p.getPPr().getSectPr());
			}

		} else if (o instanceof CTAltChunk) {

			entries.add(new AltChunkEntry((CTAltChunk) o, sectPr));

		}

		return null;
	}

	/**
	 * Walk o, and its children.
	 * 
	 * @param o
	 *            a wml object
	 */
	public void walkJAXBElements(Object o) {

		List children = getChildren(o);

		if (children == null) {
			return;
		}

		// Children are visited from last to first
		for (int i = children.size() - 1; i >= 0; i--) {
			Object child = children.get(i);

			if (child instanceof JAXBElement) {
				child = ((JAXBElement) child).getValue();

				if (child instanceof Child) {
					if (o instanceof List) {
						if (log.isDebugEnabled()) {
							if (((Child) child).getParent() == null) {
								log.debug(messages[1]
										+ child.getClass().getName());
							} else {
								log.debug(messages[4]
										+ child.getClass().getName()
										+ messages[5]
										+ ((Child) child).getParent()
												.getClass().getName());
							}
						}
					} else if (o != ((Child) child).getParent()) {
						if (((Child) child).getParent() == null) {
							if (log.isWarnEnabled()) {
								log.warn(messages[7]
										+ child.getClass().getName());
							}
							((Child) child).setParent(o);
						} else {
							if (log.isWarnEnabled()) {
								log.warn(messages[8]
										+ child.getClass().getName()
										+ messages[10]
										+ ((Child) child).getParent()
												.getClass().getName()
										+ messages[0]
										+ o.getClass().getName());
							}
						}

						if (log.isInfoEnabled()) {
							log.info(messages[2] + o.getClass().getName());
						}
					}
				}

			} else if (log.isDebugEnabled()) {

				if (child instanceof Child) {
					if (((Child) child).getParent() == null) {
						log.debug(messages[7] + child.getClass().getName());
					} else if (o != ((Child) child).getParent()) {
						log.debug(messages[8]
								+ child.getClass().getName()
								+ messages[10]
								+ ((Child) child).getParent()
										.getClass().getName()
								+ messages[3]
								+ o.getClass().getName());
					}
				} else {
					log.info(child.getClass().getName() + messages[6]);
				}
			}

			apply(child);
			if (shouldTraverse(child)) {
				walkJAXBElements(child);
			}
		}

	}

	private static final String[] messages;

	// Decodes the message table, then sets up the logger
	static {
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "'=\u0000N]\u0010W>\u0007_\u0013Wei0\u0001\u001a\u000eF1=\u007f\u000eW>\u0007_\u0013Wet:\u0001\u001a\u0009Le\n'(\u001dS\u0011Fef+U\nW>\u0007_\u0013Weh9U\u0004'6\u0006\u001a\u000f'6\u0006\u001a\u0013L1'>Uy\u0015J)c\u001eT:\u0001N\u0014M\"'+\u001d_]N,t,\u001cT\u001a\u00035f-\u0010T\u0009\u0003*a\u007f\nW>\u0007_\u0013Weh9U";
		int encodedLength = encoded.length();
		int partLength = 5;
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength)
					.toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 7) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 95;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 58;
					break;
				case 4:
					key = 125;
					break;
				case 5:
					key = 35;
					break;
				default:
					key = 69;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			position += partLength;
			if (position < encodedLength) {
				partLength = encoded.charAt(position);
			} else if (lastBlock) {
				break;
			} else {
				encoded = "d0\u001bN\u0014M0h*\u0006\u0004'6\u0006\u001a";
				encodedLength = encoded.length();
				partLength = 10;
				position = -1;
				lastBlock = true;
			}
		}
		messages = decoded;
		log = LoggerFactory.getLogger(AltChunkCollector.class);
	}

}
