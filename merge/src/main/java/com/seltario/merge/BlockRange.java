package com.seltario.merge;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * One source document of a merge, with how its styles and its numbering
 * are merged into the result.
 */
public class BlockRange {

	/** What a style of the same name as one already in the result becomes */
	public enum StyleHandler {
		/** the earlier style is used */
		USE_EARLIER,
		/** the style is kept, under a new id and name */
		RENAME_RETAIN
	}

	/** What a list of the same nsid as one already in the result becomes */
	public enum NumberingHandler {
		/** the earlier list is used only where both are the same */
		USE_EARLIER_IFF_SAME,
		/** the list is always kept apart */
		ADD_NEW_LIST,
		/** the earlier list is used */
		USE_EARLIER
	}

	private final WordprocessingMLPackage wordMLPackage;

	private StyleHandler styleHandler = StyleHandler.USE_EARLIER;

	private NumberingHandler numberingHandler = NumberingHandler.USE_EARLIER_IFF_SAME;

	public BlockRange(WordprocessingMLPackage wordMLPackage) {
		this.wordMLPackage = wordMLPackage;
	}

	public WordprocessingMLPackage getPackage() {
		return wordMLPackage;
	}

	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}

	public void setNumberingHandler(NumberingHandler numberingHandler) {
		this.numberingHandler = numberingHandler;
	}
}
