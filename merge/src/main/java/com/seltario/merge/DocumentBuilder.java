package com.seltario.merge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.dml.CTBlip;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

/**
 * Merges Word documents, one BlockRange a document: the first document's
 * copy is the result, and each later one is appended to it with its styles,
 * numbering, headers, footers and fonts.
 */
public class DocumentBuilder {

	private static final String PARAGRAPH = "paragraph";
	private static final String TABLE = "table";
	private static final String EXTERNAL = "External";

	private WordprocessingMLPackage result;
	private int rangeCount = 0;

	private final StyleMerger styleMerger = new StyleMerger();
	private final NumberingMerger numberingMerger = new NumberingMerger();
	private final Set<Style> generatedStyles = new HashSet<Style>();

	public static WordprocessingMLPackage merge(List<WordprocessingMLPackage> wmlPkgs) throws Docx4JException {
		DocumentBuilder builder = new DocumentBuilder();
		for (WordprocessingMLPackage wmlPkg : wmlPkgs) {
			builder.addBlockRange(new BlockRange(wmlPkg));
		}
		return builder.getResult();
	}

	public void addBlockRange(BlockRange blockRange) throws Docx4JException {
		// work on a copy, so that the document given stays as it is
		WordprocessingMLPackage source = copy(blockRange.getPackage());
		if (rangeCount++ == 0) {
			result = source;
			for (Style s : styles(result).getStyle()) {
				styleMerger.stylesById.put(s.getStyleId(), s);
				if (s.getName() != null) {
					styleMerger.stylesByName.put(s.getName().getVal(), s);
				}
			}
			NumberingDefinitionsPart ndp = result.getMainDocumentPart().getNumberingDefinitionsPart();
			if (ndp != null) {
				indexNumbering(ndp.getContents());
			}
			return;
		}
		MainDocumentPart main = source.getMainDocumentPart();
		Body body = main.getContents().getBody();
		Styles styles = styles(source);
		Styles resultStyles = styles(result);

		// tables keep their look: their paragraphs and runs get styles that flatten the style chain
		StyleMerger2.StyleRemapper remapper = new StyleMerger2.StyleRemapper();
		remapper.indexStyles(styles);
		remapper.setStyles(styles);
		Style sourceDefault = StyleMerger.findDefaultStyle(styles, PARAGRAPH);
		remapper.defaultStyleId = sourceDefault == null ? null : sourceDefault.getStyleId();
		remapper.idCounter = rangeCount;
		remapper.setGeneratedStyles(generatedStyles);
		new TraversalUtil(body.getContent(), remapper);

		Map<String, String> styleIdMap = styleMerger.mergeStyles(blockRange.getStyleHandler(), styles, resultStyles,
				source, rangeCount);

		StyleMerger.StyleRemapCallback styleRemap = new StyleMerger.StyleRemapCallback();
		styleRemap.styleIdMap = styleIdMap;
		if (StyleMerger.findDefaultStyle(resultStyles, PARAGRAPH) == null) {
			styleMerger.addDefaultStyle(resultStyles, rangeCount);
		}
		styleRemap.defaultParaStyle = StyleMerger.findDefaultStyle(resultStyles, PARAGRAPH).getStyleId();
		styleRemap.tableStyle = StyleMerger.findDefaultStyle(resultStyles, TABLE);
		styleRemap.fontHandler = new FontHandler(result, source);
		new TraversalUtil(body.getContent(), styleRemap);

		NumberingDefinitionsPart sourceNdp = main.getNumberingDefinitionsPart();
		if (sourceNdp != null) {
			NumberingDefinitionsPart ndp = result.getMainDocumentPart().getNumberingDefinitionsPart();
			if (ndp == null) {
				ndp = new NumberingDefinitionsPart();
				ndp.setJaxbElement(new Numbering());
				result.getMainDocumentPart().addTargetPart(ndp);
				numberingMerger.setNumbering(ndp.getContents());
			}
			Numbering numbering = sourceNdp.getContents();
			Map<BigInteger, BigInteger> numIdMap = numberingMerger.mergeNumbering(numbering, source,
					blockRange.getNumberingHandler());
			NumberingMerger.NumIdRemapCallback numIdRemap = new NumberingMerger.NumIdRemapCallback();
			numIdRemap.numIdMap = numIdMap;
			new TraversalUtil(body.getContent(), numIdRemap);
			numberingMerger.remapStyleNumIds(styles, numIdMap);
			numberingMerger.remapLevelStyleIds(numbering, styleIdMap);
		}

		HeaderFooterCollector headerFooters = new HeaderFooterCollector();
		new TraversalUtil(body.getContent(), headerFooters);
		if (body.getSectPr() != null) {
			new TraversalUtil(body.getSectPr(), headerFooters);
		}
		Map<Part, String> added = new HashMap<Part, String>();
		for (CTRel ref : headerFooters.headers) {
			ref.setId(addPart(main, ref.getId(), added));
		}
		for (CTRel ref : headerFooters.footers) {
			ref.setId(addPart(main, ref.getId(), added));
		}
		new TraversalUtil(body.getContent(), new RelIdRemapCallback(main.getRelationshipsPart(), result.getMainDocumentPart()));

		// the result's last section ends before the range's content
		Body resultBody = result.getMainDocumentPart().getContents().getBody();
		if (resultBody.getSectPr() != null) {
			P p = new P();
			PPr pPr = new PPr();
			pPr.setSectPr(resultBody.getSectPr());
			p.setPPr(pPr);
			resultBody.getContent().add(p);
		}
		resultBody.getContent().addAll(body.getContent());
		resultBody.setSectPr(body.getSectPr());
	}

	public WordprocessingMLPackage getResult() {
		return result;
	}

	/** Adds the part the source relationship names to the result, once, and returns its new relationship id */
	private String addPart(MainDocumentPart main, String relId, Map<Part, String> added) throws Docx4JException {
		Part part = main.getRelationshipsPart().getPart(relId);
		String id = added.get(part);
		if (id == null) {
			load(part);
			// it takes the parts its content names into the result, under relationships of its own there
			RelationshipsPart rels = part.getRelationshipsPart();
			part.setRelationships(null);
			id = result.getMainDocumentPart().addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS)
					.getId();
			if (rels != null) {
				new TraversalUtil(((ContentAccessor) part).getContent(), new RelIdRemapCallback(rels, part));
			}
			added.put(part, id);
		}
		return id;
	}

	/**
	 * Points the relationship ids of pictures, hyperlinks, altChunks and embedded objects at relationships of the
	 * target part, which takes the parts they name into the result; external targets stay external.
	 */
	class RelIdRemapCallback extends TraversalUtil.CallbackImpl {

		private final RelationshipsPart sourceRels;
		private final Part target;
		private final Map<String, String> ids = new HashMap<String, String>();

		RelIdRemapCallback(RelationshipsPart sourceRels, Part target) {
			this.sourceRels = sourceRels;
			this.target = target;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof CTBlip) {
				((CTBlip) o).setEmbed(remap(((CTBlip) o).getEmbed()));
				((CTBlip) o).setLink(remap(((CTBlip) o).getLink()));
			} else if (o instanceof CTImageData) {
				((CTImageData) o).setId(remap(((CTImageData) o).getId()));
			} else if (o instanceof P.Hyperlink) {
				((P.Hyperlink) o).setId(remap(((P.Hyperlink) o).getId()));
			} else if (o instanceof CTAltChunk) {
				((CTAltChunk) o).setId(remap(((CTAltChunk) o).getId()));
			} else if (o instanceof CTOLEObject) {
				((CTOLEObject) o).setId(remap(((CTOLEObject) o).getId()));
			}
			return null;
		}

		private String remap(String id) {
			if (ids.containsKey(id)) {
				return ids.get(id);
			}
			Relationship rel = id == null ? null : sourceRels.getRelationshipByID(id);
			if (rel == null) {
				return id;
			}
			try {
				if (EXTERNAL.equals(rel.getTargetMode())) {
					Relationship external = new org.docx4j.relationships.ObjectFactory().createRelationship();
					external.setType(rel.getType());
					external.setTarget(rel.getTarget());
					external.setTargetMode(EXTERNAL);
					target.getRelationshipsPart(true).addRelationship(external);
					ids.put(id, external.getId());
				} else {
					Part part = sourceRels.getPart(rel);
					load(part);
					ids.put(id, target.addTargetPart(part, part.getPackage() == result
							? RelationshipsPart.AddPartBehaviour.REUSE_EXISTING
							: RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS).getId());
				}
			} catch (Docx4JException e) {
				throw new RuntimeException(e);
			}
			return ids.get(id);
		}
	}

	/** Reads a part's content while it is still in the package it leaves, which it is read from lazily */
	private static void load(Part part) throws Docx4JException {
		if (part instanceof BinaryPart) {
			((BinaryPart) part).getBuffer();
		} else if (part instanceof JaxbXmlPart) {
			((JaxbXmlPart<?>) part).getJaxbElement();
		}
	}

	private void indexNumbering(Numbering numbering) {
		numberingMerger.setNumbering(numbering);
		for (Numbering.AbstractNum abstractNum : numbering.getAbstractNum()) {
			numberingMerger.abstractNumsById.put(abstractNum.getAbstractNumId(), abstractNum);
			if (abstractNum.getNsid() != null) {
				numberingMerger.abstractNumsByNsid.put(abstractNum.getNsid().getVal(), abstractNum);
			}
		}
		for (Numbering.Num num : numbering.getNum()) {
			numberingMerger.numsById.put(num.getNumId(), num);
			Numbering.AbstractNum abstractNum = numberingMerger.abstractNumsById.get(num.getAbstractNumId().getVal());
			if (num.getLvlOverride().isEmpty() && abstractNum != null && abstractNum.getNsid() != null) {
				numberingMerger.numsByNsid.put(abstractNum.getNsid().getVal(), num);
			}
		}
	}

	private static Styles styles(WordprocessingMLPackage pkg) throws Docx4JException {
		return pkg.getMainDocumentPart().getStyleDefinitionsPart().getContents();
	}

	private static WordprocessingMLPackage copy(WordprocessingMLPackage pkg) throws Docx4JException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}
}
