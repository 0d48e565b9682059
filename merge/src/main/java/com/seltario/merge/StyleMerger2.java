package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger2 {

	protected static Logger logger = LoggerFactory.getLogger(StyleMerger2.class);
	
	/**
	 * Traversal callback which, inside tables, rewrites paragraph and run styles
	 * to generated (merged) style definitions.
	 */
	public static class StyleRemapper extends TraversalUtil.CallbackImpl {
		
		boolean stopAtTable = false;
		String defaultStyleId;
		
		private LinkedList<Tbl> tableStack = new LinkedList<Tbl>();
		
		private Map<String, Style> stylesById = null;
		private Styles styles;
		
		private HashMap<String, Style> styleCache = null;
		
		// The prefix to use for new style ids
		private String styleIdPrefix = STRINGS[19];
		// Used in the keys of the new style definitions
		public int idCounter;
		
		
		private Style matchedStyle = null;
		public Style getMatchedStyle() {
			return matchedStyle;
		}
		
		private Set<Style> generatedStyles = null;
		public Set<Style> getGeneratedStyles() {
			return generatedStyles;
		}
		
		public void setGeneratedStyles(Set<Style> generatedStyles) {
			this.generatedStyles = generatedStyles;
		}
		
		private HashMap<String, String> styleIdByKey = new HashMap<String, String>();
		
		
		private String currentStyleId = null;
		private Style paragraphStyle = null; // cache current paragraph style
		
		private boolean styleApplied = false;
		
		private static final String[] STRINGS;
		
		// Decodes the class's string table
		static {
			String[] decoded = new String[39];
			int count = 0;
			String encoded = "'K6D7|n\u0007BdV5z|W@'\u001epbj\u0016\\!\u00051}/\u001eYj\u000e5\n-Vpln\u0004O \u0005?`/\u00199EdF1mg\u0012NdU1|n\u0010X%U8.|\u0003S(@+'K6D7|n\u0007BdL>.nW^%G<k/\u0000C0Mpzg\u0012\n @6oz\u001b^dV$wc\u0012\u00124_6W5`{WY0\\<k/\u001eN~\u0005\u00144_6W5`{WY0\\<k/\u001eNdL#.,0O*@\"o{\u0012NdV$wc\u0012\n\"J\".t\n\n-Vp``\u0003\n0M5.k\u0012L%P<z/\u000cW\u000f3O\"D%b{WY0\\<k5W+9EdU1|n\u0010X%U8.|\u0003S(@po\u007f\u0007F-@44/\u000cWd\r4ki\u0016_(Qpur^\u0011WM!K5|n\u0003O \u0005#zv\u001bO7\u0001( 8D(\\pO/\u001eYdG1}j\u0013\n+Kpoa\u0018^,@\".|\u0003S(@\u0007<O=\u001fpur\u000c$^=I5}/\u001aK0F8\u0009\u0007K6D7|n\u0007B\u001e:K/L>i/\u0003B!\u0005#zv\u001bOcVpdlWO<U<gl\u001e^\u0009\u0007K6D7|n\u0007B\u000c$^=I5.l\u0016I,@4%:K/L>i/\u0003B!\u0005#zv\u001bOcVph`\u0019^dV9tjWO<U<gl\u001e^\u0007>D\u0010D2bj\u000c#S4@#.k\u001eL\"@\"\u00119EdQ1lc\u0012\n7Q)bjWQ9\u0014%_*\u0005 |`\u0007O6Q9k|WO5P1b\u000b0O*@\"o{\u0012N~\u0005\u000b3E'a5hn\u0002F0V\u001b'K6D7|n\u0007BdU\"a\u007f\u0012X0L5}/\u0013C\"C5|\u001a'K6D7|n\u0007BdU\"a\u007f\u0012X0L5}/\u0012[1D<\u00136\n7Q)bjWB%Vp``W^=U5\u0009\u0014B%W1m{\u0012X";
			int encodedLength = encoded.length();
			char segmentLength = '\u001f';
			int pos = -1;
			boolean secondPart = false;
			while (true) {
				pos++;
				char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
				int index = 0;
				do {
					int key;
					switch (index % 7) {
						case 0:
							key = 119;
							break;
						case 1:
							key = 42;
							break;
						case 2:
							key = 68;
							break;
						case 3:
							key = 37;
							break;
						case 4:
							key = 80;
							break;
						case 5:
							key = 14;
							break;
						default:
							key = 15;
							break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((pos += segmentLength) < encodedLength) {
					segmentLength = encoded.charAt(pos);
					continue;
				}
				if (secondPart) {
					break;
				}
				secondPart = true;
				encoded = ">^dH1zl\u001fO7\u00051.h\u0012D!W1zj\u0013\n7Q)bjM\n?X\u000c9O3\u0005#zv\u001bOd^-\u0009WI+H o}\u0012N\u00119EdV$wc\u0012\n3L$f/\u001eNd\u00096Z4I)ga\u0010\n\u000f5K7@4AaWN-C6k}\u0004\u000b9EdV$wc\u0012\n-A\u00119EdQ1lc\u0012\n7Q)bjWQ9\u0015%_*\u0005 |`\u0007O6Q9k|WN-C6k}\u0011<D+R>.d\u0012Sh\u0005#zv\u001bOd";
				encodedLength = encoded.length();
				segmentLength = ' ';
				pos = -1;
			}
			STRINGS = decoded;
		}
		
		
		private String resolveStyleId(String styleId, String styleType) {
			
			if (logger.isDebugEnabled()) {
				if (styleId==null) {
					logger.warn(STRINGS[35]);
				} else if (styleId.equals(defaultStyleId)) {
					logger.debug(STRINGS[7] + styleId);
				} else {
					logger.debug(styleId);
				} 
			}
			
			String key = styleId + STRINGS[10] + styleIdPrefix + (idCounter);
			
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[12], key);
			}
			
			// check to see if style already exists
			Object o = styleCache.get(key);
			if (o!=null ) {
				logger.debug(STRINGS[17]);
				return key;
			}
			
			String styleIdForKey = styleIdByKey.get(key);
			if (styleIdForKey != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(STRINGS[38] + styleIdForKey);
				}
				return styleIdForKey;
				
			} else {
			
				return generateStyle(styleId, styleType);
				
			}
			
		}
		
		
		private String generateStyle(String styleId, String styleType) {
			
			// calculate a key for this style in the context of the document in which it is used
			String key = styleId + STRINGS[10] + styleIdPrefix + (idCounter);
			
			// collect the style and its basedOn ancestors
			String currentId = styleId;
			List<Style> styleHierarchy = new ArrayList<Style>();
			while (true) {
					Style s = stylesById.get(currentId);
					if (s==null) {
						logger.warn(STRINGS[32] + currentId);
						break;
					}
					styleHierarchy.add(s);
					if (s.getBasedOn()==null) {
						break;
					} else {
						currentId =  s.getBasedOn().getVal();
						if (currentId==null) {
							break;
						}
					}

			}
			 
			// Now create a new style
			
			Style translatedStyle = Context.getWmlObjectFactory().createStyle();
			translatedStyle.setType(styleType);

			for (int i=styleHierarchy.size()-1; i>=0; i--) {  // go backwards, from the root ancestor
				Style s = styleHierarchy.get(i);
				if (logger.isDebugEnabled()) {
					logger.debug(STRINGS[33] + XmlUtils.marshaltoString(s, true, true));
				}
				StyleUtil.apply(s, translatedStyle);
			}
			
			// compare to other generated styles
			for (Style candidateStyle : generatedStyles) {
				if (candidateStyle!=null 
						&& stylesMatch(candidateStyle, translatedStyle)) {

					if (styleId.equals(defaultStyleId)) {
						matchedStyle = candidateStyle;
					}
					if (logger.isDebugEnabled()) {
						logger.debug(STRINGS[29], candidateStyle.getStyleId());
					}
					
					styleIdByKey.put(key, candidateStyle.getStyleId());
					styleCache.put(candidateStyle.getStyleId(), candidateStyle);
					return candidateStyle.getStyleId();
				}
			}
			
			// new style, so save it
			generatedStyles.add(translatedStyle);
			if (logger.isInfoEnabled() && generatedStyles.size()>10) {
				logger.info(generatedStyles.size() + STRINGS[9]);				
			}
			
			Style.Name name = Context.getWmlObjectFactory().createStyleName();
			name.setVal(key);
			translatedStyle.setName(name);
			translatedStyle.setStyleId(key);
			this.styles.getStyle().add(translatedStyle);
			
			// save the translated style to the cache
			styleCache.put(key, translatedStyle);

			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[30], key);
			}

			if (styleId.equals(defaultStyleId)) {
				matchedStyle = translatedStyle;
			} else if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[6], styleId, defaultStyleId);
			}

			logger.debug(STRINGS[23] + XmlUtils.marshaltoString(translatedStyle, true, true));
			
			return key;
		}
		
		
		private Style getParagraphStyle() {
			if (paragraphStyle != null) {
				return paragraphStyle;
			}
			paragraphStyle = styleCache.get(currentStyleId);
			if (paragraphStyle == null) {
				logger.warn(STRINGS[2]);
				if (currentStyleId == null) {
					logger.debug(STRINGS[5] + currentStyleId);
				} else {
					logger.debug(STRINGS[4] + currentStyleId);
				}
			}
			return paragraphStyle;
		}
		
		public List<Object> apply(Object o) {	
			
			if (o instanceof P) {						
				
				P p = (P)o;
				
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr() );
				}
				if (p.getPPr().getPStyle()==null) {
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle() );
				}
				
				currentStyleId = p.getPPr().getPStyle().getVal();
				if (currentStyleId==null) {
					currentStyleId = defaultStyleId;
					p.getPPr().getPStyle().setVal(currentStyleId);  // since pStyle is required
				}
				
				// Only paragraphs inside a table are remapped
				if (tableStack.size()>0) {
					if (currentStyleId.equals(defaultStyleId) ) { 
						
						logger.debug(STRINGS[3]);
						
						styleApplied = true;   // specifically, the paragraph style
						
						currentStyleId = resolveStyleId(currentStyleId, STRINGS[14]);
						p.getPPr().getPStyle().setVal( currentStyleId );
						
						// Make the paragraph style's justification explicit,
						// unless the table style supplies one
						Jc jc = null;
						boolean applyJc = false;
						if (p.getPPr().getJc()!=null) {
							logger.debug(STRINGS[0]);
						} else {
							Style pStyle = getParagraphStyle();
							PPr stylePPr = pStyle.getPPr();
							if (stylePPr!=null 
									&& stylePPr.getJc()!=null 
									&& stylePPr.getJc().getVal()!=null) {
								// paragraph style has jc
								jc = stylePPr.getJc();
								applyJc = true;
							}					
						}

						if (applyJc) {
							TblPr tblPr = tableStack.peek().getTblPr();
							CTTblPrBase.TblStyle tblStyle = tblPr != null ? tblPr.getTblStyle() : null;
							if (tblStyle != null && tblStyle.getVal() != null) {
								String tblStyleId = tblStyle.getVal();
								Style tableStyle = stylesById.get(tblStyleId);
								if (tableStyle==null) {
									logger.debug(STRINGS[36], tblStyleId);
								} else if (tableStyle.getPPr()!=null
										&& tableStyle.getPPr().getJc()!=null) {
									applyJc = false;
								}
							}
							if (applyJc) {
								logger.debug(STRINGS[15]);
								p.getPPr().setJc(jc);
							}
						}
						
					} else if (!stopAtTable) {
						p.getPPr().getPStyle().setVal( 
								resolveStyleId(currentStyleId, STRINGS[16]) );
					}
					
				}
				
			} else if (o instanceof R) {
				
				R run = (R)o;
				
				if (run.getRPr()==null) {
					run.setRPr(Context.getWmlObjectFactory().createRPr() );
				}
				
				RStyle rStyleElement = run.getRPr().getRStyle();
				if (rStyleElement != null
						&& tableStack.size()>0) {
					rStyleElement.setVal(resolveStyleId(rStyleElement.getVal(), STRINGS[28]));
				}
				
				if (tableStack.size()>0) {
					if (!styleApplied) {
						logger.debug(STRINGS[8], currentStyleId, defaultStyleId);
					} else {
						Style pStyle = getParagraphStyle();

						// Get the inherited font size, so we can 
						// put it explicitly at the run level
						HpsMeasure sz = null;
						boolean setSz = false;
						RPr runRPr = run.getRPr();
						if (runRPr.getSz()==null 
								|| runRPr.getSz().getVal()==null) {
							RPr styleRPr = pStyle.getRPr();
							if (styleRPr!=null 
									&& styleRPr.getSz()!=null 
									&& styleRPr.getSz().getVal()!=null) {
								// paragraph style has sz
								sz = styleRPr.getSz();
								setSz = true;
								logger.debug(STRINGS[18]);
							}
						}

						if (setSz) {
							// leave it to the table style, if that sets a size
							TblPr tblPr = tableStack.peek().getTblPr();
							CTTblPrBase.TblStyle tblStyle = tblPr != null ? tblPr.getTblStyle() : null;
							if (tblStyle != null && tblStyle.getVal() != null) {
								String tblStyleId = tblStyle.getVal();
								Style tableStyle = stylesById.get(tblStyleId);
								if (tableStyle==null) {
									logger.debug(STRINGS[21], tblStyleId);
								} else if (tableStyle.getRPr()!=null && tableStyle.getRPr().getSz()!=null) {
									setSz = false;
								} else if (tableStyle.getPPr()!=null) {
									ParaRPr tableRPr = tableStyle.getPPr().getRPr();
									if (tableRPr!=null && tableRPr.getSz()!=null) {
										setSz = false;
									}
								}
							}
							if (setSz) {
								run.getRPr().setSz(sz);
							}
						}
					}
				}
				
			} else {
				
				// don't process this
				return null;
			}
			
			return null;
	
		}
		
		@Override
		public boolean shouldTraverse(Object o) {
			
			if (  (o instanceof P ) && ( stopAtTable ) ) { 
				return true;
			} else {
				return true;
			}
			
		}
		
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);
			if (children != null) {

				for (Object o : children) {

					// If the child is wrapped in JAXBElement, unwrap it
					o = XmlUtils.unwrap(o);

					// Apply the 'visitor'
					apply(o);

					if (o instanceof Tbl) {
						tableStack.push((Tbl)o);
					}
					
					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}

					// reset the per-paragraph state
					if (o instanceof P) {
						paragraphStyle = null;
						styleApplied = false;
					}

					if (o instanceof Tbl) {
						tableStack.pop();
					}
				}

			}
		}

		/**
		 * Are styles equivalent?
		 */
		public static boolean stylesMatch(Style styleA, Style styleB) {
			
			logger.debug(styleA.getStyleId() + STRINGS[31]);
			
			if (styleA.getBasedOn()==null) {
				if (styleB.getBasedOn()!=null
						&& !styleB.getBasedOn().getVal().equals(STRINGS[24])) {
					logger.debug(STRINGS[1] + styleB.getBasedOn());
					return false;
				}
			} else if (styleB.getBasedOn()==null) {
				logger.debug(STRINGS[11]);
				return false;
			} else if (!styleA.getBasedOn().getVal().equals(styleB.getBasedOn().getVal())) {
				logger.debug(STRINGS[34]);
				return false;
			}
			
			if (styleA.getType()==null || styleB.getType()==null) {
				logger.warn(STRINGS[27]);
				return false;
			}
			if (!styleA.getType().equals(styleB.getType())) {
				logger.debug(STRINGS[20]);
				return false;
			}
			if (styleA.getType().equals(STRINGS[16])) {
				boolean ok = StyleUtil.areEqual(styleA.getPPr(), styleB.getPPr());
				if (!ok) {
					logger.debug(STRINGS[25]);
					return false;
				}
				logger.debug(STRINGS[26]);
			}
			boolean ok = StyleUtil.areEqual(styleA.getRPr(), styleB.getRPr());
			if (!ok) {
				logger.debug(STRINGS[37]);
				return false;
			}
			logger.debug(STRINGS[22]);
			logger.debug(STRINGS[13]);
			return true;
			
		}

		public void indexStyles(Styles styles) {
			
			// Index the styles by id
			stylesById = new HashMap<String, Style>();
			styleCache = new HashMap<String, Style>(); 
            for (Style s : styles.getStyle()) {
            	stylesById.put(s.getStyleId(), s);            	
            }
			
		}

		public void setStyles(Styles styles) {
			this.styles = styles;
		}
		
		public void setStyleIdPrefix(String styleIdPrefix) {
			this.styleIdPrefix = styleIdPrefix;
		}
		
	}
}
