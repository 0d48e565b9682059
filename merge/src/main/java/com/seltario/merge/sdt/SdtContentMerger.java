package com.seltario.merge.sdt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdtContentMerger {
	
	private static final String[] STRINGS = unpack(
			new String[] { "]2\u0007bU`D}?\u000c6\u0016lEg.\u0010-Z(Y)9\r,BjD}z\u000b1\u0016n\nJ5\u000c6Sa^H9\u0001'E|E{aB+B/Czz\u00171Sk\nh)B+E!\nn?\u0016\u0001Ya^l4\u0016\u000fJ5\u000c6Sa^)3\u0016'[|\u0010)#[?\u0012.WlCg=B6^j\ny6\u0003!SgEe>\u00070\u0016n^)3\u000c&Sw\n6Y6\u0003!SgEe>\u00070\u0016aE}z\u0004-CaN)8\u001bb_kOg.\u000b6O4\nj5\u000f2W}Cg=B7XxXh*\u0012'R\n~3\u0016*ejI}\n\u0010\u000cY6\u0003!SgEe>\u00070\u0016\u0008Y;\u0010'X{\u0010)-M?\u0016#UgCg=B6^j\nj5\u000c6Sa^)9\r,B}Eez\u00040Yb\n`.\u0011bFnXl4\u0016\u0011J5\u000c6Sa^)9\r,B}Ee`B\u001c\\4\u0009,YxD)*\u000e#UjBf6\u0006'D/Zh(\u0007,B5\n#G5B!Ya^l4\u0016bU`D}(\r.\u0016iE{z\u0012.WlOa5\u000e&S}\n.J;\u00100OfDnz\u0016*S/Lf6\u000e-AfDnz\u0011'U{z{z\u000b,B`\n}2\u0007bU`D}?\u000c6\u0019f(\u0005lR`Iqn\u0008lAbF'\u0009\u00066u`D}?\u000c6$]2\u0007bFcKj?\n-ZkO{}\u0011bFnXl4\u0016b_|\n}2\u0007bT`Np\u001cG5B$YcFf-\u000b,Q/Yl9\u0016\u0012D/^fz\u0001#D}S%]2\u0007bBnM);\u0011)E/Lf(B6^j\no5\u000e.YxCg=B1Sl^Y(&]2\u0007bFcKj?\n-ZkO{}\u0011bFnXl4\u0016b^`Fm)B!Ya^l4\u0016&[?\u000f-@fDnz\u0016*S/If4\u0016'X{\nj5\u000c6D`F);\u0016b_aNl\"B\u0019\\4\u0007:FjI}?\u0006bU`D}?\u000c6\u0016{Sy?Xb", "J5\u000c6Sa^)9\r,B}Eez(]2\u0007bU`D}?\u000c6\u0016lEg.\u0010-Z(Y)*\u00030Sa^)3\u0011bBgO)8\r&O\r)*\u000e#UjBf6\u0006'D| \\4\u0009,YxD)9\r,BjD}z\u0001-X{Xf6B2W}Og.Xb\u000c)2\u00031\u0016\u007fK{?\u000c6\u0016\rn?\u0016\u0011R{if4\u0016'X{\u0011J5\u000c6Sa^)4\r6\u0016nNm?\u0006%E3\u00116_aM).\n'\u0016lEg.\u0007,B/Eoz\u0016*S/ym.!-X{Og.'J5\u000c6Sa^)9\r,B}Eez\u000c-B/Lf/\u000c&\u0016fD)3\u00161\u0016\u007fK{?\u000c6#Y6\u0003!SgEe>\u00070\u0016aE}z\u0004-CaN)3\u000cb_{Y)*\u00030Sa^\u0006O5\u0017,R/#[?\u0012.WlCg=B6^j\ny6\u0003!SgEe>\u00070\u0016n^)3\u000c&Sw\n\u0012\\4\u00150W\u007fZl>B2W}Og.Xb\u0010O3\u00101B/Cg)\u00070BjN3z\u0018Y6\u0003!SgEe>\u00070\u0016\u007fK{?\u000c6\u0016aE~`B*G5\u0016bP`_g>B O/Cm?\u000c6_{S2z\u0001-[\u007fK{3\u000c%\u0016zD~(\u00032FjN\u000c)2\u00031\u0016\u007fK{?\u000c6\u0016&[?\u000f-@fDnz\u0016*S/If4\u0016'X{\nj5\u000c6D`F);\u0016b_aNl\"B" },
			new char[] { 'E', '\u0010' },
			38,
			new int[] { 9, 90, 98, 66, 54, 15, 42 });

	protected static Logger log = LoggerFactory.getLogger(SdtContentMerger.class);

	/**
	 * Decodes XOR-masked strings. Each block holds entries that are each
	 * preceded by a length char, except the first, whose length is given
	 * in firstLengths.
	 */
	private static String[] unpack(String[] blocks, char[] firstLengths, int count, int[] key) {
		String[] out = new String[count];
		int n = 0;
		for (int b = 0; b < blocks.length; b++) {
			String block = blocks[b];
			int len = firstLengths[b];
			int pos = 0;
			while (true) {
				char[] chars = block.substring(pos, pos + len).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					chars[j] = (char) (chars[j] ^ key[j % key.length]);
				}
				out[n++] = new String(chars).intern();
				pos += len;
				if (pos >= block.length()) {
					break;
				}
				len = block.charAt(pos);
				pos++;
			}
		}
		return out;
	}
	
	private static SectPr findSectPr(List<Object> list, int i) {
		for (; i<list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof  SectPr ) {				
				return  (SectPr)o;
			}
		}
		return null;
	}
			
	public static void mergeSdtContents(Document doc) {
		
		Body body = doc.getBody();
		List<Object> bodychildren = body.getContent();
		
		SdtCollector sdtCollector = new SdtCollector();
		new TraversalUtil(bodychildren, sdtCollector);
		
		// Do we have anything to work on?
		Set<String> tags = sdtCollector.sdtsByTag.keySet();
		log.info(STRINGS[30] + tags.size() + STRINGS[22]);				
		
		// The body-level sectPr comes after any paragraph-level ones
		if (body.getSectPr()!=null) {
			sdtCollector.tagOrder.add(body.getSectPr());
		}
		
		int i=-1;
		for (Object obj : sdtCollector.tagOrder) {
			
			i++;
			if (obj instanceof SectPr) continue;
			
			String tag = (String)obj;
			SdtCollector.Binding binding = sdtCollector.sdtsByAlias.get(tag);
			
			if (binding==null ) {
				log.error(STRINGS[11] + tag);
				continue;
			}
			
			// we'll replace the content with this
			List<Object> sources =  binding.block.getSdtContent().getContent();
			
			log.debug(STRINGS[9] + XmlUtils.marshaltoString(binding.block) );			
			if (binding.block.getSdtPr()!=null
					&& binding.block.getSdtPr().getTag()!=null
					&& binding.block.getSdtPr().getTag().getVal()!=null
					) {
				if (binding.block.getSdtPr().getTag().getVal().contains(STRINGS[5])) {
					log.debug(STRINGS[16]);
					
					SectPr sectPr = findSectPr(sdtCollector.tagOrder, i);					
					if (sectPr==null) {
						log.warn(STRINGS[15]);
					} else {
						
						log.warn(STRINGS[12]);

						// carry the following sectPr into the content, ahead of it
						P p = new P();
						PPr ppr = new PPr();
						p.setPPr(ppr);
						ppr.setSectPr(sectPr);
						sources.add(0, p);
					}
				}
			}
			
			log.debug(STRINGS[2] + sources.size());
			SdtCollector.Binding tagBinding = sdtCollector.sdtsByTag.get(tag);
				
			// Put the content in place of the tag-bound block
			log.info(STRINGS[6] + tag + STRINGS[36] + tagBinding.parent.getClass().getName());

			ContentAccessor theParent = null;
			if (tagBinding.parent instanceof ContentAccessor) theParent = (ContentAccessor)tagBinding.parent;
			else if (tagBinding.parent instanceof SdtBlock) theParent = getContentAccessor((SdtBlock)tagBinding.parent);
			
			if (theParent!=null) {
				
				log.debug(STRINGS[17]);
				
				// Find the block's index in its parent
				int idx = theParent.getContent().indexOf(tagBinding.block);
				
				if (idx==-1) {
					log.info(STRINGS[4]);
					int pos=0;
					for (Object ele : theParent.getContent() ) {
						if (XmlUtils.unwrap(ele).equals(tagBinding.block) ) {
							idx = pos;
							break;
						}
						pos++;
					}
					if (idx==-1) {
						log.error(STRINGS[29]);
						return;
					}
				} 					
				
				log.warn(STRINGS[3] + idx);
				
				theParent.getContent().remove(idx);
				boolean done = theParent.getContent().addAll(idx, sources);
				if (!done) {
					log.warn(STRINGS[26]);
				}
				if (log.isDebugEnabled() ) {
					if (sources.size()>0) {
						log.info(STRINGS[33] + XmlUtils.unwrap(sources.get(0)).getClass().getName());
					}
					if (tagBinding.parent instanceof SdtBlock) {
						Object p = ((SdtBlock)tagBinding.parent).getParent();
						if (p!=null) {
							log.info(STRINGS[7] + p.getClass().getName());
							log.info(STRINGS[32] +  XmlUtils.unwrap(p).getClass().getName());
						}
					}
					try {
						log.debug(STRINGS[34] + XmlUtils.marshaltoString(tagBinding.parent));
					} catch (RuntimeException e) {
						Throwable cause = e.getCause() == null ? e : e.getCause();
						log.error(cause.getMessage(), cause );
					}
				}
				
			} else if (tagBinding.parent instanceof ArrayList) {		
				log.debug(STRINGS[14]);
				// this is the parent body
				ArrayList parent = ((ArrayList)tagBinding.parent);
				int idx = parent.indexOf(tagBinding.block);
				
				if (idx==-1) {
					log.info(STRINGS[35]);
					int pos=0;
					for (Object ele : parent) {
						if (XmlUtils.unwrap(ele).equals(tagBinding.block) ) {
							idx = pos;
							break;
						}
						pos++;
					}
					if (idx==-1) {
						log.error(STRINGS[28]);
						return;
					}
				} 
				log.warn(STRINGS[31] + idx);
				
				parent.remove(idx);
				parent.addAll(idx, sources);
			} else {
				log.warn(STRINGS[10] + tagBinding.parent.getClass().getName());
				continue;
			}
			
			// Now detach the alias-bound block from its parent
			log.info(STRINGS[20] + tag + STRINGS[24] + binding.parent.getClass().getName());

			ContentAccessor aliasParent = null;
			if (binding.parent instanceof ContentAccessor) aliasParent = (ContentAccessor)binding.parent;
			else if (binding.parent instanceof SdtBlock) aliasParent = getContentAccessor((SdtBlock)binding.parent);
			
			if (aliasParent!=null) {
				
				log.debug(STRINGS[8]);
				
				int idx = aliasParent.getContent().indexOf(binding.block);
				
				if (idx==-1) {
					log.info(STRINGS[35]);
					int pos=0;
					for (Object ele : aliasParent.getContent() ) {
						if (XmlUtils.unwrap(ele).equals(binding.block) ) {
							idx = pos;
							break;
						}
						pos++;
					}
					if (idx==-1) {
						log.error(STRINGS[28]);
						return;
					}
				}
				
				log.warn(STRINGS[37] + idx);
				aliasParent.getContent().remove(idx);
				
			} else if (binding.parent instanceof ArrayList) {
				log.debug(STRINGS[21]);
				ArrayList parent = ((ArrayList)binding.parent);
				int idx = parent.indexOf(binding.block);
				
				if (idx==-1) {
					log.info(STRINGS[35]);
					int pos=0;
					for (Object ele : parent) {
						if (XmlUtils.unwrap(ele).equals(binding.block) ) {
							idx = pos;
							break;
						}
						pos++;
					}
					if (idx==-1) {
						log.error(STRINGS[28]);
						return;
					}
				}
				log.warn(STRINGS[18] + idx);
				parent.remove(idx);
			} else {
				log.warn(STRINGS[23] + binding.parent.getClass().getName());
			}
		}
		
	}
	
	private static ContentAccessor getContentAccessor(SdtBlock sdt) {
		
		try {
			// the content is reached reflectively, since the return type varies
			Method getSdtContent = SdtBlock.class.getMethod(STRINGS[25]);

			if (getSdtContent.getReturnType().equals(ContentAccessor.class)) {
				log.debug(STRINGS[0]);
				return (ContentAccessor)getSdtContent.invoke(sdt);
			}
			if (getSdtContent.getReturnType().getName().equals(STRINGS[13])) {

				log.debug(STRINGS[27]);
				SdtContent sc = sdt.getSdtContent(); 
				List<Object> list = (List)sc.getClass().getMethod(STRINGS[1]).invoke(sc);
				return new ListContentAccessor(list);
				
			}

			log.error(STRINGS[19] + getSdtContent.getReturnType().getName(), new Throwable() );
			
			return null;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Exposes a plain list as a ContentAccessor.
	 */
	static class ListContentAccessor implements ContentAccessor {
		@Override
		public List<Object> getContent() {
			return content;
		}
		List<Object> content;
		ListContentAccessor(List<Object> content) {
			this.content=content;
		}
	}
	
	
	static class SdtCollector extends TraversalUtil.CallbackImpl {
		
		// Collects tagged SdtBlocks together with their parents,
		// and sectPrs, in document order
		
		private static final String[] STRINGS = unpack(
				new String[] { "BB@'i\u000fO^\u0009A6z\u001aC\u001fDC=|\u0018HE\u0016BB@'i\u000fO^\u0009A6z\u001aC\u001fDC=|\u0018HE", "BB@'i\u000fO^\u0009A6z\u001aC\u001fDC=|\u0018HEuI5\u0019BB@'i\u000fO^\u0009A6z\u001aC\u001fDC=|\u0018HEuI5" },
				new char[] { '\u0016', '\u0019' },
				4,
				new int[] { 49, 39, 44, 83, 8, 125, 38 });
		
		Map<String, Binding> sdtsByTag;		
		Map<String, Binding> sdtsByAlias;
		List<Object> tagOrder;
		Object parent;
			
		SdtCollector() {
			sdtsByAlias = new HashMap<String, Binding>();
			sdtsByTag = new HashMap<String, Binding>();
			tagOrder = new ArrayList<Object>();
		}
				
		@Override public List<Object> apply(Object obj) {
			
			if (obj instanceof SdtBlock) { 
				
				SdtBlock sdt = (SdtBlock)obj;
				
				if (sdt.getSdtPr()!=null
						&& sdt.getSdtPr().getTag()!=null) {
					
					Tag tag = sdt.getSdtPr().getTag();
					QueryString qs = new QueryString();
					HashMap<String, String> map = qs.parseQueryString(tag.getVal(), true);
										
					if (map.containsKey(STRINGS[2]) ) {
						String tagValue = map.get(STRINGS[3]);
						sdtsByTag.put(tagValue, new Binding(sdt, parent));
						tagOrder.add(tagValue);
					} else if (map.containsKey(STRINGS[0]) ) {
						sdtsByAlias.put(map.get(STRINGS[1]), new Binding(sdt, parent));
				    }
				}
				
			} else if (obj instanceof P) {

			 PPr pPr = ((P)obj).getPPr();
			 if (pPr==null) {
				 return null;
			 } else if (pPr.getSectPr()!=null)  {			 					 
				 tagOrder.add( ((P)obj).getPPr().getSectPr() );
			 }
				
			}
			
			return null;
		}

		public void walkJAXBElements(Object parent) {
				
			// Traversed here so that the parent of each object is known
			List children = getChildren(parent);
			if (children != null) {
				
				for (Object o : children) {

					// unwrap any JAXBElement
					o = XmlUtils.unwrap(o);
							
					this.parent=parent;
					
					this.apply(o);
					if (shouldTraverse(o) ) {				
						walkJAXBElements(o);
					}
				}
			}
		}	
		
		static class Binding {
			SdtBlock block;					
			Object parent;
			
			Binding(SdtBlock block, Object parent) {
				this.block = block;
				this.parent = parent;
			}
		}
		
		
	} // end SdtCollector
	
}
