package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger {

	protected static Logger log;
	static {
		log = LoggerFactory.getLogger(StyleMerger.class);
	}

	private static final String[] messages;

	static {
		// the messages are stored XOR-encoded, in two runs of length-prefixed chunks
		String[] decoded = new String[68];
		int count = 0;
		String packed = "3X1/\u0007hXFE+7\u0006h\u0006F,3e\u001a\u0011/Ln*\u007f\u001a\u001cP-]FE+7\u0006h\u001c\u0009P\u007f:\u0002h\u001c\u0015W2+Jc]\u000bS\u007f+\u0012dO\u0012E\u000e\"S9/\u001faHFE+7\u0006h\u001c!'R;+\u000e-X\u0003P>;\u0006y\u001c\u0015B&\"\u000f-G\u001b\u0016('\u001ee\u001c\u000fR\u007f5\u0017\u0018+S-)\u0003c[FF><\u000bjN\u0007F7n\u0019yE\nS,\u0009NX0n\u0004lQ\u0003\u001f\u0017F_,n\u0004bHF[>:\u0009eY\u0002\u0016=7Jc]\u000bS\u0006(Y-#\u000ba%2^:n\u000ehZ\u0007C3:J}]\u0014W8<\u000b}TFE+7\u0006h\u001c\u000fE\u007f\u0000\u0005\u007fQ\u0007Z\u00132W=\"\u000f-O\u0012O3+\u0019-X\u000fP9+\u0018\u0006(Y-#\u000ba\u000eF_,n\u0004bHF[:<\rhX\r'R;'\u0004j\u001c\u0015B&\"\u000f-&5W2+Jc]\u000bS\u007f/\u0004i\u001c\u0015W2+JnS\u0008B: \u001e7\u001c\u0014S*=\u0003c[F_+\u00075B&\"\u000f7\u001c\u000f$W,+\u000eBRFR6(\u000chN\u0015\u0009\u0008C2,\u000f\u007fU\u0008Q\u000c(Y-#\u000ba\u001c2W=\"\u000f\u001f3E6 \r-H\u000eS\u007f+\u000b\u007fP\u000fS-n\u000ehZ\u0007C3:J~H\u001fZ:\u0013\u001dK\u007f&\u000b~\u001c\u0012^:n\u0003i\u001c\u0009P\u007f5\u0017\u0018+S-)\u0003c[FU7/\u0018l_\u0012S-n\u0019yE\nS,\u0009FU0#\u001alN\u0003R\u001b6W-/\r\u007f]\u0016^\u007f<\u0005bHF^>=JcSFE+7\u0006h\u0014\"S9/\u001faHFB>,\u0006h\u001c\u0015B&\"\u000f-\u000b\"Y<\n\u000fk]\u0013Z+=\u0015(Y\u007f=\u001etP\u0003\u00160(JyT\u0007B\u007f \u000b`Y\u000f(Y\u007f=\u001etP\u0003\u00161/\u0007hXF\u001b6W-/\r\u007f]\u0016^\u007f>\u0018bL\u0003D+'\u000f~\u001c\u0002_9(\u000f\u007f\u0005F\u001e6*J\u00175B&\"\u000f-G\u001b\u0016:6\u0003~H\u0015\u0016>\"\u0018h]\u0002O\u000e5B&\"\u000f-G\u001b\u00166=JvA\u0007J\u0016+7\u001ah\u001c\u000e+S-)\u0003c[FE+7\u0006h\u001c\u00145B&\"\u000f-G\u001b\u00166=Jc]\u000bS;n\u0011p\u0018\"_9(\u000f\u007fY\u0008B\u007f*\u000fk]\u0013Z+n\u0019yE\nS,\rFQ::\u0019-H\u000eS\u007f'\u000e-\u0013'\u0016,:\u0013aYF^>=JcSFB&>\u000f\u00155B&\"\u000f~\u001c\u0007D:n\u000f|I\u000f@>\"\u000fcH\u001c6W-/\r\u007f]\u0016^\u007f<\u0005bHF^0\"\u000e~\u001c\u0007\u0016,:\u0013aY\u00019\u0005\u0012W=\"\u000f\u00065B&\"\u000f-\u001cF^>=JcSFX>#\u000f6\u001c\u000fB,n\u0003i\u001c\u000fE\u007f;\u0019hX\u001e6W-/\r\u007f]\u0016^\u007f>\u0018bL\u0003D+'\u000f~\u001c\u0007D:n\u000f|I\u0007Z()X37JyT\u0003\u00160\"\u000ehNFE+7\u0006h\u001c\u000fE\u007f,\u000b~Y\u0002\u00160 JlR\u0009B7+\u0018\u00184C1n\u001a\u007fS\u0016S-:\u0003hOFW-+JhM\u0013W3\u0009\u0016W-/\r\u007f]\u0016^\u0010FP0<\u0009hXFD: \u000b`Y\\\u0016\u00125W2+JdXFW,n\u0011p\u001cNM\"g\u0009\u0016W-/\r\u007f]\u0016^";
		int packedLength = packed.length();
		char chunkLength = '\u000f';
		int pos = -1;
		boolean lastRun = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 78;
					break;
				case 4:
					key = 106;
					break;
				case 5:
					key = 13;
					break;
				default:
					key = 60;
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
			if (lastRun) {
				break;
			}
			packed = "'F/+\u0004iU\u0008Q\u007f*\u000fk]\u0013Z+n\u0019yE\nS\u0001O\u00154C1n\u001a\u007fS\u0016S-:\u0003hOFR6(\u000chN\u00065B&\"\u000f-!2W=\"\u000f-O\u0012O3+\u0019-Y\u0017C>\"F-U\u0001X0<\u0003c[FD,'\u000e\u00125B&\"\u000f-K\u000fB7!\u001fy\u001c\u000fRen\u0009\u0016W-/\r\u007f]\u0016^'%Y/7\u0003c[FB7+J~H\u001fZ:=JyT\u0007B\u007f-\u000bc\u001b\u0012\u0016=+J`]\u0016F:*\u0015'R;'\u0004j\u001c\u0012^:n\u0004hKFE+7\u0006hO\u0015+W+-\u0002hXFE+7\u0006h\u001c\u001dK\u007ff\u0011p\u0015\u000c2O/+\u0019-X\u000fP9+\u0018\u00104Y0:JbZFB7+JyN\u0003S 2^:n\u000b}L\u0003X;'\u0004j\u001c\u0015B&\"\u000f-U\u0015\u0016=/\u0019hXFY1n\u0007(Y\u007f \u0005iY\u0010)Z;+\u0018-T\u0007E\u007f\u0000\u0005\u007fQ\u0007Z\u000bF[>>\u001ahXFB0n\u0014+S-)\u0003c[FB>,\u0006h\u001c\u0015B&\"\u000f~\u0006(Y-#\u000ba";
			packedLength = packed.length();
			chunkLength = '\u0017';
			pos = -1;
			lastRun = true;
		}
		messages = decoded;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	Map<String, Style> stylesById = new HashMap<String, org.docx4j.wml.Style>();
	Map<String, Style> stylesByName = new HashMap<String, org.docx4j.wml.Style>();

	private boolean dirty = false;
	private String separator = messages[39];

	protected Map<String, String> mergeStyles(BlockRange.StyleHandler styleHandler,
			Styles appending_styles, Styles older_styles, WordprocessingMLPackage pkgAppending, int partCount) {

		if (styleHandler == null) {
			styleHandler = BlockRange.StyleHandler.USE_EARLIER;
		}

		// index appending_styles
		Map<String, Style> appendingStylesById = new HashMap<String, Style>();
		for (Style s : appending_styles.getStyle()) {
			appendingStylesById.put(s.getStyleId(), s);
		}

		HashMap<String, Style> stylesBeingMerged = new HashMap<String, Style>();
		HashMap<String, String> appendingIdToMergedStyleId = new HashMap<String, String>();
		HashMap<String, String> mergedStyleIdFromAppending = new HashMap<String, String>();

		// 1. work out which appending_styles can be mapped to older_styles,
		// separately for the TABLE, PARAGRAPH and CHARACTER style trees
		StyleTree appendingStyleTree = pkgAppending.getMainDocumentPart()
				.getStyleTree(true);
		// TABLE

		log.debug(messages[66]);
		walkStyleTree(styleHandler, appendingStyleTree
				.getTableStylesTree().getRootElement(), false, partCount,
				appendingStylesById, stylesBeingMerged,
				appendingIdToMergedStyleId, mergedStyleIdFromAppending);

		// PARAGRAPH

		log.debug(messages[4]);
		if (appendingStyleTree.getParagraphStylesTree()
				.getRootElement().getData() != null) {
			// the root holds a style itself, so merge it before its children
			log.debug(messages[38]);
			Node<StyleTree.AugmentedStyle> rootElement = appendingStyleTree
					.getParagraphStylesTree().getRootElement();
			boolean descend = mergeNode(styleHandler, rootElement, false, partCount,
					appendingStylesById, stylesBeingMerged,
					appendingIdToMergedStyleId, mergedStyleIdFromAppending);
			if (descend) {
				walkStyleTree(styleHandler, appendingStyleTree
						.getParagraphStylesTree().getRootElement(),
						true, partCount, appendingStylesById,
						stylesBeingMerged, appendingIdToMergedStyleId,
						mergedStyleIdFromAppending);
			}
		} else {
			log.debug(messages[22]);
			walkStyleTree(styleHandler, appendingStyleTree
					.getParagraphStylesTree().getRootElement(), false,
					partCount, appendingStylesById, stylesBeingMerged,
					appendingIdToMergedStyleId, mergedStyleIdFromAppending);
		}

		// CHARACTER
		log.debug(messages[20]);
		walkStyleTree(styleHandler, appendingStyleTree
				.getCharacterStylesTree().getRootElement(), false, partCount,
				appendingStylesById, stylesBeingMerged,
				appendingIdToMergedStyleId, mergedStyleIdFromAppending);

		// 2. copy across appending_styles which can't be mapped to older_styles
		log.debug(messages[57]);

		// Need to set name in case we're treating style as new
		Iterator<Style> iter = appending_styles.getStyle().iterator();
		while (iter.hasNext()) {
			Style s = iter.next();
			log.debug(messages[14] + s.getStyleId());
			org.docx4j.wml.Style.Name n = s.getName();
			if (n == null) {
				log.info(messages[53] + s.getStyleId()
						+ messages[42]);
				n = new org.docx4j.wml.Style.Name();
				s.setName(n);
				s.getName().setVal(s.getStyleId());
			}

			String mappedStyleID = mapStyleId(s.getStyleId(),
					appendingIdToMergedStyleId, mergedStyleIdFromAppending);
			if (mappedStyleID != null) {
				log.debug(s.getStyleId() + messages[65] + mappedStyleID);
				// It was merged, so switch the id.
				s.setStyleId(mappedStyleID);

				boolean forcedRename = false;

				if ((s.getType().equals(messages[40]) && s.isDefault())) {
					String styleName = s.getName().getVal();
					forcedRename = styleName.equals(messages[17]);
					if (log.isDebugEnabled()) {
						log.debug(messages[23] + styleName
								+ messages[47]
								+ forcedRename);
					}
				}
				if (styleHandler == BlockRange.StyleHandler.RENAME_RETAIN || forcedRename) {
					s.getName().setVal(mappedStyleID);
				} else {
					log.debug(styleHandler.name());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug(s.getStyleId() + messages[11]);
				}
			}
			if (s.isDefault()) {
				s.setDefault(false);
			}

			// We also need to map internal style ids
			// eg for a style's basedOn, next, link

			if (s.getBasedOn() != null) {
				String mappedId = mapStyleId(s.getBasedOn().getVal(),
						appendingIdToMergedStyleId, mergedStyleIdFromAppending);
				if (mappedId != null) {
					s.getBasedOn().setVal(mappedId);
				}
			}

			if (s.getNext() != null) {
				String mappedId = mapStyleId(s.getNext().getVal(),
						appendingIdToMergedStyleId, mergedStyleIdFromAppending);
				if (mappedId != null) {
					s.getNext().setVal(mappedId);
				}
			}

			if (s.getLink() != null) {
				String mappedId = mapStyleId(s.getLink().getVal(),
						appendingIdToMergedStyleId, mergedStyleIdFromAppending);
				if (mappedId != null) {
					s.getLink().setVal(mappedId);
				}
			}

		}

		log.debug(messages[58]);
		iter = appending_styles.getStyle().iterator();
		while (iter.hasNext()) {
			Style s = iter.next();
			Style existingStyle = stylesByName.get(s.getName().getVal());
			if (existingStyle == null) {
				log.debug(messages[12] + s.getName().getVal());
				older_styles.getStyle().add(s);

				stylesByName.put(s.getName().getVal(), s);
				stylesById.put(s.getStyleId(), s);
			} else {
				log.debug(messages[29], s.getName().getVal());
			}
		}

		return appendingIdToMergedStyleId;

	}

	private String mapStyleId(String appendingStyleId,
			Map<String, String> appendingIdToMergedStyleId, Map<String, String> mergedStyleIdFromAppending) {
		String mappedId = mergedStyleIdFromAppending.get(appendingStyleId);
		if (mappedId == null) {
			mappedId = appendingIdToMergedStyleId.get(appendingStyleId);
		}
		return mappedId;
	}

	private void walkStyleTree(BlockRange.StyleHandler styleHandler, Node<StyleTree.AugmentedStyle> currentNode,
			boolean currentNodeDone, int partCount, Map<String, Style> appendingStylesById,
			Map<String, Style> stylesBeingMerged, Map<String, String> appendingIdToMergedStyleId,
			Map<String, String> mergedStyleIdFromAppending) {

		if (currentNode == null)
			return; // no children!

		// merge each child, and walk on below those that ask for it
		for (Node<StyleTree.AugmentedStyle> child : currentNode.getChildren()) {
			boolean descend = mergeNode(styleHandler, child, currentNodeDone, partCount, appendingStylesById,
					stylesBeingMerged, appendingIdToMergedStyleId,
					mergedStyleIdFromAppending);
			if (descend) {
				walkStyleTree(styleHandler, child, true, partCount, appendingStylesById, stylesBeingMerged,
						appendingIdToMergedStyleId, mergedStyleIdFromAppending);
			}
		}
	}

	/**
	 * Return true if the children of this node should be walked as well
	 */
	private boolean mergeNode(BlockRange.StyleHandler styleHandler, Node<StyleTree.AugmentedStyle> currentNode,
			boolean childIsRoot, int partCount, Map<String, Style> appendingStylesById,
			Map<String, Style> stylesBeingMerged, Map<String, String> appendingIdToMergedStyleId,
			Map<String, String> mergedStyleIdFromAppending) {

		if (currentNode == null) {
			log.debug(messages[63]);
			return false;
		}
		final Style appendingStyle = currentNode.getData().getStyle();
		log.debug(messages[32] + appendingStyle.getStyleId());

		if (appendingStyle.getType().equals(messages[16]))
			return false;

		if (log.isDebugEnabled()) {
			if (appendingStyle.getName() == null) {
				log.debug(messages[30], appendingStyle.getStyleId(),
						messages[5]);
			} else {
				log.debug(messages[33], appendingStyle.getStyleId(),
						appendingStyle.getName().getVal());
			}
		}

		// look for an existing style with the same name
		Style olderStyleByName = null;
		if (appendingStyle.getName() == null) {
			log.warn(messages[0] + appendingStyle.getStyleId()
							+ messages[6]);
		} else {
			olderStyleByName = stylesByName.get(appendingStyle.getName()
					.getVal());
			if (log.isDebugEnabled()) {
				if (olderStyleByName == null) {
					log.debug(messages[26] + appendingStyle.getName().getVal());
				}
			}
		}

		// and, separately, for an existing style with the same id
		final Style olderStyleById = stylesById.get(appendingStyle.getStyleId());

		boolean defaultStyleMatched = false;
		boolean differentDefaultStyles = false;
		boolean appendingIsNormal = false;
		if (appendingStyle.getType().equals(messages[46])
				&& appendingStyle.isDefault()) {
			if (appendingStyle.getName() != null && appendingStyle.getName().getVal().equals(messages[67])) {
				appendingIsNormal = true;
			}
			log.debug(messages[50]);
		}

		if (childIsRoot) {

			log.debug(messages[61]);
			if (olderStyleByName != null || appendingIsNormal) {
				defaultStyleMatched = true;
			}
			if (olderStyleByName != null) {
				log.debug(messages[59], olderStyleByName.getStyleId(),
						olderStyleByName.getName().getVal());
				if (styleHandler == BlockRange.StyleHandler.USE_EARLIER) {
					log.debug(messages[18]);
					appendingIdToMergedStyleId.put(appendingStyle.getStyleId(), olderStyleByName.getStyleId());
					differentDefaultStyles = true;
				}
			}

		} else if (olderStyleByName == null && !appendingIsNormal) {

			log.debug(messages[25]);
			if (olderStyleById == null) {
				walkStyleTree(styleHandler, currentNode, false, partCount, appendingStylesById,
						stylesBeingMerged, appendingIdToMergedStyleId,
						mergedStyleIdFromAppending);
				return false;
			}
			log.debug(messages[48], appendingStyle.getStyleId(),
					olderStyleById.getName().getVal());

		} else if (olderStyleByName == null) {

			log.debug(messages[64]);

		} else if (styleHandler == BlockRange.StyleHandler.USE_EARLIER) {

			log.debug(messages[1]);
			if (olderStyleByName == olderStyleById) {
				walkStyleTree(styleHandler, currentNode, false, partCount, appendingStylesById,
						stylesBeingMerged, appendingIdToMergedStyleId,
						mergedStyleIdFromAppending);
				return false;
			}
			if (olderStyleById == null) {
				stylesBeingMerged.put(olderStyleByName.getStyleId(), appendingStyle);
				appendingIdToMergedStyleId.put(appendingStyle.getStyleId(), olderStyleByName.getStyleId());
				return true;
			}
			if (appendingIsNormal) {
				log.debug(messages[8]);
			} else {
				log.debug(messages[19], appendingStyle.getStyleId(),
						olderStyleById.getName().getVal());
			}

		} else {

			// Same name: check for equivalence
			boolean sameContent = stylesEquivalent(olderStyleByName, appendingStyle);
			if (sameContent) {
				log.debug(messages[13]);
				walkStyleTree(styleHandler, currentNode, false, partCount, appendingStylesById,
						stylesBeingMerged, appendingIdToMergedStyleId,
						mergedStyleIdFromAppending);
				return false;
			}
		}

		recordStyle(appendingStyle, partCount, appendingStylesById,
				stylesBeingMerged, appendingIdToMergedStyleId,
				mergedStyleIdFromAppending, defaultStyleMatched,
				differentDefaultStyles);
		return true;
	}

	private void recordStyle(Style appendingStyle, int partCount,
			Map<String, Style> appendingStylesById,
			Map<String, Style> stylesBeingMerged,
			Map<String, String> appendingIdToMergedStyleId,
			Map<String, String> mergedStyleIdFromAppending,
			boolean defaultStyleMatched, boolean differentDefaultStyles) {

		// Store this style against a unique id.
		final String id = generateUniqueId(appendingStyle.getStyleId(), partCount,
				appendingStylesById, stylesBeingMerged);

		log.debug(messages[41] + appendingStyle.getStyleId() + messages[35] + id);

		// keep a map of all merged styleIds,
		// so we can make sure we have new unique ids before continuing
		stylesBeingMerged.put(id, appendingStyle);

		if (differentDefaultStyles) {
			log.debug(messages[34]);
			mergedStyleIdFromAppending.put(appendingStyle.getStyleId(), id);
		} else {
			appendingIdToMergedStyleId.put(appendingStyle.getStyleId(), id);
		}
	}

	public static boolean stylesEquivalent(Style olderStyle, Style appendingStyle) {

		if (olderStyle.getStyleId() == null) {
			log.error(messages[55] + XmlUtils.marshaltoString(olderStyle));
		}
		log.debug(olderStyle.getStyleId() + messages[21]);

		if (olderStyle.getBasedOn() == null && appendingStyle.getBasedOn() == null) {
			// neither is based on another style
		} else if (olderStyle.getBasedOn() == null) {
			if (!appendingStyle.getBasedOn().getVal().equals(messages[24])) {
				log.debug(messages[62] + appendingStyle.getBasedOn());
				return false;
			}
		} else if (appendingStyle.getBasedOn() == null) {
			log.debug(messages[44]);
			return false;
		} else if (!olderStyle.getBasedOn().getVal().equals(appendingStyle.getBasedOn().getVal())) {
			log.debug(messages[15]);
			return false;
		}

		// Check type matches
		if (olderStyle.getType() == null || appendingStyle.getType() == null) {
			log.warn(messages[36]);
			return false;
		}
		if (!olderStyle.getType().equals(appendingStyle.getType())) {
			log.debug(messages[60]);
			return false;
		}

		if (olderStyle.getType().equals(messages[40])) {

			boolean rsidIgnoringMatch = sameContentIgnoringRsid(olderStyle, appendingStyle);
			if (rsidIgnoringMatch) {
				log.debug(messages[54]);
				return true;
			} else {
				log.debug(messages[9]);
				return false;
			}
		}

		if (olderStyle.getType().equals(messages[56])) {

			boolean samePPr = paragraphPropertiesEqual(olderStyle.getPPr(),
					appendingStyle.getPPr());
			if (!samePPr) {
				log.debug(messages[27]);
				return false;
			}
			log.debug(messages[43]);
		}

		boolean sameRPr = runPropertiesEqual(olderStyle.getRPr(), appendingStyle.getRPr());
		if (!sameRPr) {
			log.debug(messages[52]);
			return false;
		} else {
			log.debug(messages[45]);
			log.debug(messages[37]);
			return true;
		}
	}

	public static boolean sameContentIgnoringRsid(Style s1, Style s2) {
		if (s1 == null && s2 == null) {
			return true;
		}
		if (s1 == null || s2 == null) {
			return false;
		}

		s1.setRsid(null);
		s2.setRsid(null);

		String marshalledS1 = XmlUtils.marshaltoString(s1, true, true);
		String marshalledS2 = XmlUtils.marshaltoString(s2, true, true);

		return marshalledS1.equals(marshalledS2);
	}

	public static boolean paragraphPropertiesEqual(PPr pPrA, PPr pPrB) {

		if (pPrA == null && pPrB == null) {
			return true;
		}
		if (pPrA == null || pPrB == null) {
			return false;
		}

		String m1 = XmlUtils.marshaltoString(pPrA, true, true);
		String m2 = XmlUtils.marshaltoString(pPrB, true, true);
		log.debug(m1);
		log.debug(m2);
		return m1.equals(m2);

	}

	public static boolean runPropertiesEqual(RPr rPrA, RPr rPrB) {

		if (rPrA == null && rPrB == null) {
			return true;
		}
		if (rPrA == null || rPrB == null) {
			return false;
		}

		String m1 = XmlUtils.marshaltoString(rPrA, true);
		String m2 = XmlUtils.marshaltoString(rPrB, true);
		return m1.equals(m2);

	}

	public String generateUniqueId(String proposedId, int partCount,
			Map<String, Style> appendingStylesById, Map<String, Style> stylesBeingMerged) {

		String id = null;
		int count = 1;
		do {
			if (count > 1) {
				id = proposedId + count + "" + separator + partCount;
			} else {
				id = proposedId + "" + separator + partCount;
			}
			count++;
		} while (!isIdFree(id, appendingStylesById, stylesBeingMerged));

		return id;
	}

	public boolean isIdFree(String proposedId, Map<String, Style> appendingStylesById,
			Map<String, Style> stylesBeingMerged) {

		if (stylesById.get(proposedId) != null || appendingStylesById.get(proposedId) != null
				|| stylesBeingMerged.get(proposedId) != null) {
			return false;
		} else {
			return true;
		}

	}

	/*
	 * Returns the default style of the given style type, or null if there is none.
	 */
	public static org.docx4j.wml.Style findDefaultStyle(Styles styles, String defaultStyle) {

		Iterator<Style> iter = styles.getStyle().iterator();
		while (iter.hasNext()) {
			Style s = iter.next();
			if (s.isDefault()) {
				if (s.getType().equals(defaultStyle)) {
					log.debug(messages[2] + (s.getName() == null ? null : s.getName().getVal()) + messages[28] + s.getStyleId() + messages[31] + s.getType() + messages[51]);
					return s;
				}
			}
		}
		return null;
	}

	/*
	 * Adds a synthesized default style with a unique id and name.
	 */
	public void addDefaultStyle(Styles styles, int partCount) {

		Set<String> styleIds = new HashSet<String>();
		Set<String> names = new HashSet<String>();

		Iterator<Style> iter = styles.getStyle().iterator();
		while (iter.hasNext()) {
			Style s = iter.next();
			styleIds.add(s.getStyleId());
			if (s.getName() != null) {
				names.add(s.getName().getVal());
			}
		}

		Style defaultStyle = org.docx4j.jaxb.Context.getWmlObjectFactory().createStyle();
		defaultStyle.setType(messages[49]);

		String defaultStyleId = messages[10];
		defaultStyleId = generateUniqueIdFromSet(defaultStyleId, partCount, styleIds);
		defaultStyle.setStyleId(defaultStyleId);

		String defaultStyleName = messages[7];
		defaultStyleName = generateUniqueIdFromSet(defaultStyleName, partCount, names);
		Style.Name name = org.docx4j.jaxb.Context.getWmlObjectFactory().createStyleName();
		name.setVal(defaultStyleName);
		defaultStyle.setName(name);

		defaultStyle.setDefault(true);
		styles.getStyle().add(defaultStyle);

		log.debug(messages[3], defaultStyleName, defaultStyleId);
	}

	private String generateUniqueIdFromSet(String proposedId, int partCount, Set<String> values) {

		String id = null;

		if (!values.contains(proposedId)) {
			return proposedId;
		}
		int counter = 1;
		do {
			if (counter > 1) {
				id = proposedId + counter + "" + separator + partCount;
			} else {
				id = proposedId + "" + separator + partCount;
			}
			counter++;
		} while (values.contains(id));

		return id;
	}

	public static class StyleRemapCallback extends TraversalUtil.CallbackImpl {
		Map<String, String> styleIdMap;

		private Map<String, Style> stylesById = null;

		private static final String[] callbackMessages;

		static {
			// the messages are stored XOR-encoded, in two runs of length-prefixed chunks
			String[] decoded = new String[11];
			int count = 0;
			String packed = "L&0M'woq3:N7#8yg!U;;}8 7U1wlp\"rE'1ym+&\u00011#at\"r\u000b8*3Q22|83=\u0001\u001dM4;O%wlp\"rL#'h}#rU#5t}g!U;;}8\u000cL&0M'wkl>>Db\u0015L&0M'woq3:N7#8yg!U;;}\u0016V(rE'1ym+&\u000166zt\"rR6.t}\u001eM4;O%wlp\"rE'1ym+&\u000166zt\"rR6.t}g\u000b8*3Q22|83=\u0001\u0010H& @%%yh/rR6.t}g";
			int packedLength = packed.length();
			char chunkLength = '-';
			int pos = -1;
			boolean lastRun = false;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				int index = 0;
				do {
					int key;
					switch (index % 7) {
					case 0:
						key = 24;
						break;
					case 1:
						key = 71;
						break;
					case 2:
						key = 82;
						break;
					case 3:
						key = 33;
						break;
					case 4:
						key = 66;
						break;
					case 5:
						key = 87;
						break;
					default:
						key = 24;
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
				if (lastRun) {
					break;
				}
				packed = "h\u0014&X.28o.&I-\"l813Ml\rL&0M'wkl>>Dxw";
				packedLength = packed.length();
				chunkLength = '\u0013';
				pos = -1;
				lastRun = true;
			}
			callbackMessages = decoded;
		}

		public void indexStyles(Styles styles) {

			// Index all styles by Id
			stylesById = new HashMap<String, org.docx4j.wml.Style>();
			Iterator<Style> iter = styles.getStyle().iterator();
			while (iter.hasNext()) {
				Style s = iter.next();
				stylesById.put(s.getStyleId(), s);
			}
		}

		public int counter;

		FontHandler fontHandler;

		@Override
		public boolean shouldTraverse(Object o) {
			return true;
		}

		@Override
		public List<Object> apply(Object o) {

			if (o instanceof Tbl) {

				Tbl tbl = (Tbl) o;

				if (tbl.getTblPr() == null) {
					tbl.setTblPr(Context.getWmlObjectFactory().createTblPr());
				}
				if (tbl.getTblPr().getTblStyle() == null) {

					log.debug(callbackMessages[4]);
					if (tableStyle == null) {
						log.info(callbackMessages[5]);
					} else {
						String tblStyleName = tableStyle.getName().getVal();
						log.debug(callbackMessages[0] + tblStyleName);
						String tableStyleId = tableStyle.getStyleId();
						String mapped = styleIdMap.get(tableStyleId);

						tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
						if (mapped == null) {
							log.debug(callbackMessages[6] + tableStyleId);
							tbl.getTblPr().getTblStyle().setVal(tableStyleId);
						} else {
							log.debug(callbackMessages[2] + mapped);
							tbl.getTblPr().getTblStyle().setVal(mapped);
						}

					}
				} else {

					log.debug(callbackMessages[10] + tbl.getTblPr().getTblStyle().getVal());

					String mapped = styleIdMap.get(tbl.getTblPr().getTblStyle().getVal());

					if (mapped != null) {
						// fix table style
						log.debug(callbackMessages[3] + tbl.getTblPr().getTblStyle().getVal() + callbackMessages[1] + mapped);
						tbl.getTblPr().getTblStyle().setVal(mapped);
					}

				}

			} else if (o instanceof P) {

				P para = (P) o;

				if (para.getPPr() == null) {
					para.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				if (para.getPPr().getPStyle() == null) {
					String mapped = styleIdMap.get(defaultParaStyle);
					if (mapped == null) {
						mapped = defaultParaStyle;
					}
					para.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
					para.getPPr().getPStyle().setVal(mapped);
				} else {
					// Fix paragraph style
					String paragraphStyleId = para.getPPr().getPStyle().getVal();

					// in case of errors, corrupted document, etc.
					if (paragraphStyleId == null) {
						log.warn(callbackMessages[9]);
						log.warn(XmlUtils.marshaltoString(para));
					}

					String mapped = styleIdMap.get(paragraphStyleId);

					if (mapped != null) {
						if (log.isDebugEnabled()) {
							log.debug(callbackMessages[8] + para.getPPr().getPStyle().getVal() + callbackMessages[7]
									+ mapped);
						}
						para.getPPr().getPStyle().setVal(mapped);
					}
				}

			} else if (o instanceof R) {

				R r = (R) o;

				if (r.getRPr() != null && r.getRPr().getRFonts() != null) {
					fontHandler.handleFonts(r.getRPr().getRFonts());
				}

				if (r.getRPr() == null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				if (r.getRPr().getRStyle() == null) {
					return null;
				}
				RStyle rs = r.getRPr().getRStyle();
				String linkedStyleId = rs.getVal();
				String mappedStyleId = styleIdMap.get(linkedStyleId);
				if (mappedStyleId != null) {
					rs.setVal(mappedStyleId);
				}
			}
			return null;
		}

		String defaultParaStyle;

		Style tableStyle;
	}

}
