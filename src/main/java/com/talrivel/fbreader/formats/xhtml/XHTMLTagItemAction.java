/*
 * Writes list items into the book model. Each start closes the current paragraph, pushes a kind
 * (53, or a kind derived from class and id), opens a wrap and writes a marker. With
 * reader.myListNumStack at 0 the marker is a bullet. At 1 it is an ordinal taken from
 * reader.myOLIndex, which is then advanced. Any other value writes no marker. The marker style is
 * the item's own list-style-type when getControl found one, otherwise reader.listStyleType from
 * the enclosing list. doAtEnd closes the wrap and pops the kind, using the model reader saved by
 * the last start.
 */
package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

class XHTMLTagItemAction extends XHTMLTagAction {
    /**
     * Saved in doAtStart and used by doAtEnd to pop the kind, so an end must follow a start.
     */
    private BookReader modelReader;
    /**
     * Kind pushed by the most recent doAtStart.
     */
    short newControl;
    /**
     * Each bullet is a glyph followed by two no-break spaces: BULLET1 for disc and any unknown
     * style, BULLET2 for square, BULLET3 for circle.
     */
    private final char[] BULLET1 = new char[]{'\u25CF', '\u00A0', '\u00A0'};
    private final char[] BULLET2 = new char[]{'\u25A0', '\u00A0', '\u00A0'};
    private final char[] BULLET3 = new char[]{'\u25CB', '\u00A0', '\u00A0'};
    private final String DISC = "disc";
    private final String CIRCLE = "circle";
    private final String SQUARE = "square";
    private final String DECIMAL = "decimal";
    private final String DECIMALLZ = "decimal-leading-zero";
    private final String LOWERALPHA = "lower-alpha";
    private final String UPPERALPHA = "upper-alpha";
    private final String LOWERROMAN = "lower-roman";
    private final String UPPERROMAN = "upper-roman";
    private String listStyleType = "";
    private String parentListStyleType = "";

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {

        // Own style is reset per item; getControl sets it from the item's description, whether new
        // or reused. When it stays empty, the parent list's style applies.
        parentListStyleType = reader.listStyleType;
        listStyleType = "";

        modelReader = reader.getModelReader();
        modelReader.endParagraph();
        final String classLable = xmlattributes.getValue("class");
        final String idcLable = xmlattributes.getValue("id");
        newControl = getControl((short) 53, classLable, idcLable);
        modelReader.pushKind(newControl);
        modelReader.beginWrap();
        // For example, the third item of a decimal list writes "3." and two no-break spaces, then
        // moves myOLIndex to 4.
        if (reader.myListNumStack == 0) {
            modelReader.addData(getStyleTypeUL());
        } else if (reader.myListNumStack == 1) {
            String str = this.getStyleTypeOL(reader.myOLIndex) + '\u00A0' + '\u00A0';
            modelReader.addData(str.toCharArray());
            reader.myOLIndex++;
        }


    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {


        reader.getModelReader().endWrap();
        // Pops through the saved field rather than through the reader passed in.
        modelReader.popKind();
    }

    /**
     * Works like the hyperlink and image lookups, with "li" at the front of the key. Unlike them,
     * it merges whenever any of the base, class or id descriptions exists. The merged item
     * description loses all its padding and margin values, and its ListStyleType becomes the
     * item's own style. When the key is already registered, that description's style is used, if
     * one exists.
     */
    private short getControl(short kind, String classLable, String idcLable) {
        CSSLabel cssLabel = CSSLabel.getInstance();
        if (classLable != null) {
            classLable = classLable.toUpperCase().trim();
        }
        if (idcLable != null) {
            idcLable = idcLable.toLowerCase().trim();
        }
        short classLableKind = cssLabel.getClassLabel(classLable);
        short idKind = cssLabel.getClassLabel(idcLable);
        if (classLableKind >= 0 || idKind >= 0) {
            String labelKey = "";
            switch (kind) {
                case 53:
                    labelKey += "li";
                    break;
            }

            if (classLable != null && classLable.length() > 0) {
                labelKey += classLable;
            }
            if (idcLable != null && idcLable.length() > 0) {
                labelKey += idcLable;
            }
            short itemkind = cssLabel.getClassLabel(labelKey);
            if (itemkind < 0) {
                FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
                ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
                ZLTextNGStyleDescription descp0 = collection.getDescription(kind);
                ZLTextNGStyleDescription desc, descId;
                desc = descId = null;

                if (classLableKind > 0) {
                    desc = collection.getDescription(classLableKind);
                }

                if (idKind > 0) {
                    descId = collection.getDescription(idKind);
                }
                if (!(descp0 == null && desc == null && descId == null)) {
                    ZLTextNGStyleDescription descp = collection.restructuring(descp0, desc, descId, labelKey);
                    descp.PaddingBottomOption = "";
                    descp.PaddingLeftOption = "";
                    descp.PaddingRightOption = "";
                    descp.PaddingTopOption = "";
                    descp.MarginBottomOption = "";
                    descp.MarginLeftOption = "";
                    descp.MarginRightOption = "";
                    descp.MarginTopOption = "";
                    listStyleType = descp.ListStyleType;
                    itemkind = cssLabel.addClassLabel(labelKey);
                    collection.addDescription(itemkind, descp);
                    kind = itemkind;
                }
            } else {
                ZLTextNGStyleDescription descp = ((FBReaderApp) FBReaderApp.Instance()).getTextStyleCollection().getDescription(itemkind);
                if (descp != null) {
                    listStyleType = descp.ListStyleType;
                }
                kind = itemkind;
            }
        }
        return kind;
    }

    /**
     * Adds a period after the ordinal, e.g. index 4 in upper-roman gives "IV.".
     */
    private String getStyleTypeOL(short _OlIndex) {
        String str = "";
        if (listStyleType != null && listStyleType.length() > 0) {
            str += getst(listStyleType, _OlIndex);
        } else {
            str += getst(parentListStyleType, _OlIndex);
        }
        str += ".";
        return str;
    }

    /**
     * Decimal and any unknown or empty type give the plain number. Alpha types cap the index at
     * 26, so 1 gives 'a' or 'A' and 30 gives 'z' or 'Z'. Roman types use toRome and then change
     * the case.
     */
    private String getst(String listStyleType, short _OlIndex) {
        String str = "";
        String type = listStyleType.toLowerCase();
        if (type.equals(DECIMAL)) {
            str += (int) _OlIndex;
        } else if (type.equals(DECIMALLZ)) {
            str += this.getDecimallz(_OlIndex);
        } else if (type.equals(LOWERALPHA)) {
            if (_OlIndex >= 26) _OlIndex = 26;
            char ch = (char) (96 + _OlIndex);
            str += ch;
        } else if (type.equals(UPPERALPHA)) {
            if (_OlIndex >= 26) _OlIndex = 26;
            char ch = (char) (64 + _OlIndex);
            str += ch;
        } else if (type.equals(LOWERROMAN)) {
            str += this.toRome(_OlIndex).toLowerCase();
        } else if (type.equals(UPPERROMAN)) {
            str += this.toRome(_OlIndex).toUpperCase();
        } else {
            str += (int) _OlIndex;
        }
        return str;
    }

    /**
     * Pads single digits with one zero: 7 gives "07" and 12 gives "12".
     */
    private String getDecimallz(short _OlIndex) {
        String str = "";
        if (_OlIndex < 10) {
            str += "0";
        }
        str += (int) _OlIndex;
        return str;
    }

    /**
     * Greedy subtraction from the largest value down, e.g. 1994 gives M, CM, XC, IV, that is
     * "MCMXCIV". Values below 1 give "-1".
     */
    private String toRome(int aNumber) {
        String rNumber;
        if (aNumber < 1) rNumber = "-1";
        else {
            int[] aArray = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            String[] rArray = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
            rNumber = "";
            for (int i = 0; i < aArray.length; i++) {
                while (aNumber >= aArray[i]) {
                    aNumber -= aArray[i];
                    rNumber += rArray[i];
                }
            }
        }
        return rNumber;
    }

    private char[] getStyleTypeUL() {
        if (listStyleType != null && listStyleType.length() > 0) {
            return getst1(listStyleType);
        } else {
            return getst1(parentListStyleType);
        }
    }

    /**
     * Matching ignores case; any other value, including an empty one, falls back to the disc
     * bullet.
     */
    private char[] getst1(String listStyleType) {
        String type = listStyleType.toLowerCase();
        if (type.equals(DISC)) return BULLET1;
        else if (type.equals(CIRCLE)) return BULLET3;
        else if (type.equals(SQUARE)) return BULLET2;
        else return BULLET1;
    }
}
