package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.Numbering.NumPicBullet;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase.NumPr.NumId;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.NumberingHandler;

/**
 * A helper class that provides all the methods of merging numbering parts and
 * the methods for remapping references between main document and the numbering
 * part according to merges.
 */
public class NumberingMerger {

    Map<BigInteger, AbstractNum> abstractNumsById = new HashMap<BigInteger, AbstractNum>();
    Map<String, AbstractNum> abstractNumsByNsid = new HashMap<String, AbstractNum>();
    Map<BigInteger, Num> numsById = new HashMap<BigInteger, Num>();
    Map<String, Num> numsByNsid = new HashMap<String, Num>();
    
    private Numbering numbering;
    
    public void setNumbering(Numbering n) {
    	this.numbering = n;
    }

	protected static Logger logger;
	
    /**
     * Merge numbering B into numbering A.
     * 
     * @param sourceNumbering
     * @param sourcePackage
     * @param defaultHandler
     * @return a map containing numId mapping from B to A
     */
    protected Map<BigInteger, BigInteger> mergeNumbering(
            Numbering sourceNumbering,
            WordprocessingMLPackage sourcePackage, NumberingHandler defaultHandler) {
        // Temporarily store a map for abstractNum ids from source numbering to targets
        Map<BigInteger, BigInteger> idMapper = new HashMap<BigInteger, BigInteger>();
        // Temporarily store a map for num ids from source numbering to targets
        Map<BigInteger, BigInteger> numIdMapper = new HashMap<BigInteger, BigInteger>();
        // Temporarily store a map for picBullet ids from source numbering to targets
        Map<BigInteger, BigInteger> picBulletMapper = new HashMap<BigInteger, BigInteger>();
        
        // Add all abstractNum's to this numbering and fix the ids
        for (AbstractNum abstractNum : sourceNumbering.getAbstractNum()) {

            if (abstractNum.getNsid()==null) {
                logger.debug(messages[9]);
                // nsid is missing, so copy it over with a new nsid
                copyAbstractNum(idMapper, abstractNum,  true);
                logger.debug(messages[7]+abstractNum.getAbstractNumId());
                // .. and remap picture bullets, if there are any
                remapPictureBullets(sourceNumbering, abstractNum, picBulletMapper);
                continue;
            }

            AbstractNum candidate = null;

            if (defaultHandler==null
            		|| defaultHandler.equals(NumberingHandler.USE_EARLIER_IFF_SAME)) {

                // Find abstractNum with the same nsid and set the id
                candidate = abstractNumsByNsid.get(abstractNum.getNsid().getVal());

                if (candidate == null) {
                    // Always copy to us if no such num
                    logger.debug(messages[16]);
                    copyAbstractNum(idMapper, abstractNum, false);
                    // .. and remap picture bullets, if there are any
                    remapPictureBullets(sourceNumbering, abstractNum, picBulletMapper);
                    continue;
                }
                if (areAbstractNumsEquivalent(abstractNum, candidate)) {
                    // If equivalent then use existing
                    logger.debug(messages[27]);
                    idMapper.put(abstractNum.getAbstractNumId(),
                            candidate.getAbstractNumId());
                } else {
                    copyAbstractNum(idMapper, abstractNum,  true);
                    logger.debug(messages[24] +abstractNum.getAbstractNumId());
                    // .. and remap picture bullets, if there are any
                    remapPictureBullets(sourceNumbering, abstractNum, picBulletMapper);
                }

            } else if (defaultHandler.equals(NumberingHandler.ADD_NEW_LIST)) {
                // Always copy to us even if same existing
                copyAbstractNum(idMapper, abstractNum, true);
                logger.debug(messages[25] + abstractNum.getAbstractNumId());
                // .. and remap picture bullets, if there are any
                remapPictureBullets(sourceNumbering, abstractNum, picBulletMapper);
            } else if (defaultHandler.equals(NumberingHandler.USE_EARLIER)) {

                candidate = abstractNumsByNsid.get(abstractNum.getNsid().getVal());
                if (candidate != null) {
                    // Use the earlier abstractNum with the same nsid
                    logger.debug(messages[15]);
                    idMapper.put(abstractNum.getAbstractNumId(),
                            candidate.getAbstractNumId());
                } else {
                    // A missing abstract num, copy it over
                    logger.debug(messages[12]);
                    copyAbstractNum(idMapper, abstractNum, false);
                    // .. and remap picture bullets, if there are any
                    remapPictureBullets(sourceNumbering, abstractNum, picBulletMapper);
                }
            }
        }
        // Added all abstract nums, now same for num's
        for (Num num : sourceNumbering.getNum()) {
            BigInteger newAbstractNumId = idMapper.get(num
                    .getAbstractNumId().getVal());
            String nsid = abstractNumsById.get(newAbstractNumId).getNsid().getVal();

            BigInteger numBefore = num.getNumId();
            boolean isLinked = isAbstractNumLinked(num);
            logger.debug(messages[0]+ isLinked);
            BigInteger numAfter = null;
            if (isLinked) {
                logger.debug(messages[17]);
                boolean existingEquivalentFound = false;
                // Find equivalent one, and reuse it, don't add
                Num existingNum = numsByNsid.get(nsid);
                if (existingNum != null) {
                	existingEquivalentFound = true;
            	} else {
                	logger.debug(messages[3]);
            	}
                if (existingEquivalentFound) {

                    numAfter = existingNum.getNumId();
                    numIdMapper.put(numBefore, numAfter);
                    logger.debug(messages[19]+ numBefore
                            + messages[2]+numAfter);
                    continue;
                }
            }
            numAfter = BigInteger.valueOf(numbering.getNum().size() + 1);
            for (Num n : numbering.getNum()) {
                if (n.getNumId().compareTo(numAfter) >= 0) numAfter = n.getNumId().add(BigInteger.ONE);
            }
            num.setNumId(numAfter);
            numIdMapper.put(numBefore, numAfter);
            if (newAbstractNumId != null) {
                num.getAbstractNumId().setVal(newAbstractNumId);
            }
            logger.debug(messages[21] + numAfter);
            numbering.getNum().add(num);
            if (isLinked) {
                // Add linked list to found entries
                numsByNsid.put(nsid, num);
            }
        }
        return numIdMapper;
    }
    /*
     * True if the Num is linked to an abstractNum
     */
    private boolean isAbstractNumLinked(Num source) {
        if (source.getLvlOverride().size() > 0) {
            return false;
        }
        if (source.getAbstractNumId() == null) {
            return false;
        }
        return true;

    }
    private void copyAbstractNum(Map<BigInteger, BigInteger> idMapper, AbstractNum abstractNum,  boolean addNsid) {

            BigInteger origId = abstractNum.getAbstractNumId();
            BigInteger nextId = BigInteger.valueOf(numbering.getAbstractNum().size());
            for (AbstractNum an : numbering.getAbstractNum()) {
                    if (an.getAbstractNumId().compareTo(nextId) >= 0) nextId = an.getAbstractNumId().add(BigInteger.ONE);
            }
            abstractNum.setAbstractNumId(nextId);
            idMapper.put(origId, nextId);
            abstractNumsById.put(nextId, abstractNum);
            numbering.getAbstractNum().add(abstractNum);

            if (addNsid) {
                    // Add nsid for later matching
                    if (abstractNum.getNsid()==null) {
                            abstractNum.setNsid(Context.getWmlObjectFactory().createCTLongHexNumber());
                    }
                    abstractNum.getNsid().setVal(Long.toHexString(Math.round(Math.random()*16777215)) );
            }
            abstractNumsByNsid.put(abstractNum.getNsid().getVal(), abstractNum);

    }

    private void remapPictureBullets(Numbering sourceNumbering, AbstractNum abstractNum, Map<BigInteger, BigInteger> picBulletMapper) {
            for(Lvl lvl : abstractNum.getLvl()) {

                    if (lvl.getLvlPicBulletId()!=null) {

                            BigInteger origId = lvl.getLvlPicBulletId().getVal();
                            if (picBulletMapper.get(origId)==null) {

                                    // Actually create and copy it
                                    NumPicBullet npb = findNumPicBullet(sourceNumbering.getNumPicBullet(), origId);
                                    if (npb==null) {
                                            logger.error(messages[18]+origId);
                                            logger.error(XmlUtils.marshaltoString(sourceNumbering, true, true));
                                    } else {
                                            BigInteger newId = nextPicBulletId();
                                            logger.debug(origId+messages[26]+newId);
                                            // 1. add a copy with the new id to the target numbering
                                            NumPicBullet newnpb = XmlUtils.deepCopy(npb);
                                            newnpb.setNumPicBulletId(newId);
                                            numbering.getNumPicBullet().add(newnpb);
                                            logger.debug(messages[4]+newnpb.getNumPicBulletId());
                                            if (logger.isDebugEnabled()) {
                                                    logger.debug(XmlUtils.marshaltoString(newnpb, true, true));
                                            }

                                            // 2. update mapping
                                            lvl.getLvlPicBulletId().setVal(newId);
                                            picBulletMapper.put(origId, newId);
                                    }

                            } else {
                                    // A mapping exists, just point to it
                                    logger.debug(origId+messages[11]+picBulletMapper.get(origId));
                                    lvl.getLvlPicBulletId().setVal(picBulletMapper.get(origId));
                            }
                    }
            }
    }

    private NumPicBullet findNumPicBullet(List<NumPicBullet> numPicBullet, BigInteger id) {
            for (NumPicBullet npb : numPicBullet ) {
                    if (npb.getNumPicBulletId().equals(id)) {
                            return npb;
                    }
            }
            return null;
    }
    private BigInteger nextPicBulletId() {

            BigInteger counter = BigInteger.valueOf(0);
            do {
                    counter = BigInteger.valueOf(counter.intValue()+1);
            } while (hasPicBulletId(counter));

            return counter;
    }
    /**
     * Check whether a numbering has a specific picBulletId
     * 
     * @return true if numbering defines the id given
     */
    public boolean hasPicBulletId(BigInteger id) {
        for( NumPicBullet numPicBullet : numbering.getNumPicBullet() ){
            if(numPicBullet.getNumPicBulletId().equals(id))
            {
                return true;
            }
        }
        return false;
    }


    /*
     * Compares the marshalled XML of both abstractNums; two nulls count as
     * equivalent, a single null does not.
     */
    public static boolean areAbstractNumsEquivalent(AbstractNum first,
                                                    AbstractNum second) {
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        boolean thesame = (XmlUtils.marshaltoString(first, true, true, Context.jc,
                messages[6], messages[8],
                AbstractNum.class).equals(XmlUtils.marshaltoString(second,
                true, true, Context.jc, messages[14],
                messages[13], AbstractNum.class)));
        logger.debug(messages[5]+thesame);
        return thesame;
    }

    @SuppressWarnings("unchecked")
	void remapStyleNumIds(Styles styles ,
                                 Map<BigInteger, BigInteger> numberingMap) {
        logger.debug(messages[1]);
        if (numberingMap == null) {
        	logger.debug(messages[22]);
        	return;
        }
        for(Style style : styles.getStyle()) {
                if (style.getPPr()!=null) {
                	logger.debug(messages[20] +
                			style.getStyleId() );
                        PPr pPr = style.getPPr();
                        if (pPr.getNumPr() != null ) {

                                NumId numId = pPr.getNumPr().getNumId();

                                BigInteger remappedValue;
                                if (numId == null) {
                                        logger.info(messages[10] + style.getStyleId() + 
                                                        messages[23] );
                                        remappedValue = null;
                                } else {
                                        remappedValue = numberingMap.get(numId
                                                        .getVal());
                                }
                                // Remap num style
                                if (remappedValue != null) {
                                        numId.setVal(remappedValue);
                                }
                        }
                }
        }
    }
   void remapLevelStyleIds(Numbering numbering , Map<String, String> styleIdMapper) {
        for ( AbstractNum an : numbering.getAbstractNum() ) {
                for (Lvl l : an.getLvl() ) {
                        if (l.getPStyle()!=null) {
                                String styleVal = null;
                                if (l.getPStyle()!=null) {
                                        styleVal = styleIdMapper.get(l.getPStyle().getVal());
                                }
                                if (styleVal!=null) {
                                        l.getPStyle().setVal(styleVal);
                                }
                        }
                }
        }
    }
	public static class NumIdRemapCallback extends TraversalUtil.CallbackImpl {

		Map<BigInteger, BigInteger> numIdMap;
		private static final String missingNumIdWarning = decodeWarning("_\u0014SF\u000bZ\u000blQY\u0013\u0016Y\u001c\u007fSOR\u0016PNvUN\u0013\u0008WNpAPz\u0002");
		
		public NumIdRemapCallback( ) {

		}

		private static String decodeWarning(String encoded) {
			char[] chars = encoded.toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 7) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 51;
					break;
				case 4:
					key = 102;
					break;
				case 5:
					key = 56;
					break;
				default:
					key = 110;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			} while (i < chars.length);
			return new String(chars).intern();
		}
		
		@Override
		public List<Object> apply(Object o) {
			if (o instanceof org.docx4j.wml.P) {
				org.docx4j.wml.PPr pPr = ((org.docx4j.wml.P)o).getPPr();
				if (pPr==null) return null;
				org.docx4j.wml.PPrBase.NumPr numPr = pPr.getNumPr();
				if (numPr==null) return null;
				org.docx4j.wml.PPrBase.NumPr.NumId numId= numPr.getNumId();
				BigInteger remappedValue;
				if (numId==null) {
					logger.warn(missingNumIdWarning);
					return null;
				} else {
					remappedValue = numIdMap.get(numId.getVal());
				}

				if (remappedValue!=null) {
					numId.setVal(remappedValue);				
				}
							
			}
			return null;
		}
	}    
	
    private static final String[] messages;

    static {
        String[] decoded = new String[28];
        int count = 0;
        // the strings are packed as length-prefixed chunks in two blocks
        String packed = "\rb?.ves(r64:\"\u0011r?oj|t-przri=-b?G~\u007f=,qrzri=0c+b\u007f\u007f\u000fcy=y:|r*y&}:mic\u0017\rxrkkyt5v>ktx=-b?.|ch-s\u0015\u0002s6k~,m*t&{hi=!b>b\u007fx=\u0019\u0002u!zhm~7Y'ci,x2b;x{`x-ch.<+c&~ #20t:kwmnmx\"kttp/q=|wmi09=|}#j,e6~hc~&d!gtkp/8`>*:2.v;`(\u0002u!zhm~7Y'c:or3~7j:{t7\u007f={n,s0~6\":bx47;j:\u000b\"u!zhm~7Y'c\u0018\u0002u!zhm~7Y'c:{t7\u007f={n,s0~6\u0006\u0010c+b\u007f,\u0018cz3~i,i,7\"gyxh1rrlo`q&cr)\u0002u!zhm~7Y'c:at0d;`},t-7&f\u007f,o&d'bn = x\"g\u007fh\u000b\"u!zhm~7Y'c<+c&~ #20t:kwmnmx\"kttp/q=|wmi09=|}#j,e6~hc~&d!gtkp/8`>*:2.v;`,\u0016d;`},i+rrk{~q*r .{nn7e3mnBh.7%gnd=7\u007f3z:bn*s%\rxrox\u007fi1v1zTypc`;zr,i+v&.t\u007ft';rmu|t&s\n\u000f~<e\u007fh=-b?\u001a\rxr~soi6e7.xyq/r&.mei+7;j:\u000c\u0011r'}sbzcy'c:\u001d\u0011r?oj|t-przri=-b?G~,r%7!zc`xc\n\u0002s6k~,s6zr\u0010\rxr`oa\u007f&e;`},p\"g\u001ac\u007f3}:m=-b?^h,j*c:aox=-b?G~(\u0002u!zhm~7Y'c:ht%q7|i = x\"g\u007fh=4~&f:bx47;j:)\u0002u!zhm~7Y'c:or3~7j:mncvr`\u007f{=/~!z6,s&`rg~,";
        int packedLength = packed.length();
        int chunkLength = 12;
        int offset = -1;
        boolean lastBlock = false;
        while (true) {
            offset++;
            decoded[count++] = decodeMessage(packed.substring(offset, offset + chunkLength));
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "cy=y:\"\u0006f'glmq&y&.{nn7e3mnBh.;r|\u007fyn*y5.sx";
            packedLength = packed.length();
            chunkLength = 5;
            offset = -1;
        }
        messages = decoded;
        logger = LoggerFactory.getLogger(NumberingMerger.class);
    }

    private static String decodeMessage(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 7) {
            case 0:
                key = 67;
                break;
            case 1:
                key = 23;
                break;
            case 2:
                key = 82;
                break;
            case 3:
                key = 14;
                break;
            case 4:
                key = 26;
                break;
            case 5:
                key = 12;
                break;
            default:
                key = 29;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
