/*
 * Turns anchor tags into hyperlink controls in the book model. doAtStart sorts the href into
 * external (one of five URL prefixes, kind 37) or internal (kind 15) and builds the target id. It
 * passes a blue color to the style collection for that kind, and may swap the kind for a derived
 * one chosen from the element's class and id through CSS labels. Each start pushes its kind, or 0
 * when there is no href, onto a growable stack that doAtEnd pops, so start and end calls must pair
 * in nesting order.
 */
package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.zlibrary.core.util.ZLArrayUtils;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

import java.util.HashMap;
import java.util.Map;

class XHTMLTagHyperlinkAction extends XHTMLTagAction {
    /**
     * Stack of kinds for the open anchors, sized for 10 to begin with and doubled by doAtStart
     * when full.
     */
    private short[] myHyperlinkStack = new short[10];
    private int myHyperlinkStackSize;

    private static boolean isReference(String str) {
        return str.startsWith("fbreader-action://")
                || str.startsWith("http://")
                || str.startsWith("https://")
                || str.startsWith("mailto:")
                || str.startsWith("ftp://");
    }

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {

        final BookReader modelReader = reader.getModelReader();
        final String ref = xmlattributes.getValue("href");
        // The stack grows before the push, so a push at size 10 first moves the stack to a 20-slot
        // copy.
        if (myHyperlinkStackSize == myHyperlinkStack.length) {
            myHyperlinkStack = ZLArrayUtils.createCopy(myHyperlinkStack, myHyperlinkStackSize, 2 * myHyperlinkStackSize);
        }
        if (ref == null || ref.length() <= 0)
        {
           // A 0 entry keeps push and pop balanced for anchors with no href, and tells doAtEnd not
           // to close a control.
           myHyperlinkStack[myHyperlinkStackSize++] = 0;
        }
        else {
            final StringBuilder _id = new StringBuilder();
            short hyperlinktype;
            FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
            ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
            String _style = "External Hyperlink";
            if (isReference(ref)) {
                hyperlinktype = 37;
                _id.append(ref);
            } else {
                hyperlinktype = 15;
                _style = "Internal Hyperlink";
                // Examples: "#n1" gives myReferencePrefix + "n1". "ch2.html#s" gives the alias of
                // myLocalPathPrefix + "ch2.html" followed by "#s", keeping the '#'. "ch2.html"
                // gives the alias alone.
                final int index = ref.indexOf('#');
                if (index == 0) {
                    _id.append(reader.myReferencePrefix).append(ref.substring(1));
                } else if (index > 0) {
                    _id.append(reader.getFileAlias(reader.myLocalPathPrefix + ref.substring(0, index))).append(ref.substring(index));
                } else {
                    _id.append(reader.getFileAlias(reader.myLocalPathPrefix + ref));
                }
            }

            Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("color", "blue");
            collection.updateDescription(hyperlinktype, _style, valueMap);

            String _classLable = xmlattributes.getValue("class");
            String _idcLable = xmlattributes.getValue("id");
            // The kind pushed here is the one doAtEnd closes, so start and end refer to the same,
            // possibly derived, style.
            short _hyperlinktype = getControl(hyperlinktype, _classLable, _idcLable);
            myHyperlinkStack[myHyperlinkStackSize++] = _hyperlinktype;
            modelReader.addHyperlinkControl(_hyperlinktype, _id.toString());


        }
        // A name label is added whether or not the tag has an href.
        final String labelName = xmlattributes.getValue("name");
        if (labelName != null) {
            modelReader.addHyperlinkLabel(reader.myReferencePrefix + labelName);
        }
    }

    /**
     * Class is upper-cased and id lower-cased, both trimmed, and each is looked up as a CSS label.
     * If either lookup is non-negative, the key is "internal" or "external" plus class plus id,
     * e.g. class " note" and id "A1" on an internal link give "internalNOTEa1". A key that is
     * already registered supplies the kind at once. Otherwise a merged description is registered
     * under a new label only when the base kind has a description and the class or id kind does
     * too. In every other case the kind passed in is returned unchanged.
     */
    private short getControl(short hyperlinktype, String _classLable, String _idcLable) {
        CSSLabel cssLabel = CSSLabel.getInstance();
        if (_classLable != null) {
            _classLable = _classLable.toUpperCase().trim();
        }
        if (_idcLable != null) {
            _idcLable = _idcLable.toLowerCase().trim();
        }
        short _classLableKind = cssLabel.getClassLabel(_classLable);
        short _idKind = cssLabel.getClassLabel(_idcLable);
        if (_classLableKind >= 0 || _idKind >= 0) {
            String labelKey = "";
            switch (hyperlinktype) {
                case 15:
                    labelKey += "internal";
                    break;
                case 37:
                    labelKey += "external";
                    break;
            }

            if (_classLable != null && _classLable.length() > 0) {
                labelKey += _classLable;
            }
            if (_idcLable != null && _idcLable.length() > 0) {
                labelKey += _idcLable;
            }
            short _hyperlinktype = cssLabel.getClassLabel(labelKey);
            if (_hyperlinktype < 0) {
                FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
                ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
                ZLTextNGStyleDescription descp0 = collection.getDescription(hyperlinktype);
                ZLTextNGStyleDescription desc, descId;
                desc = descId = null;
                if (descp0 != null) {
                    // A kind of 0 passes the check above but is not fetched here; only kinds above
                    // 0 contribute a description.
                    if (_classLableKind > 0) {
                        desc = collection.getDescription(_classLableKind);
                    }
                    if (_idKind > 0) {
                        descId = collection.getDescription(_idKind);
                    }
                    if (desc != null || descId != null) {
                        ZLTextNGStyleDescription descp = collection.restructuring(descp0, desc, descId, labelKey);
                        _hyperlinktype = cssLabel.addClassLabel(labelKey);
                        collection.addDescription(_hyperlinktype, descp);
                        hyperlinktype = _hyperlinktype;
                    }
                }
            } else {
                hyperlinktype = _hyperlinktype;
            }
        }
        return hyperlinktype;

    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {
        // Pops the kind pushed by the matching doAtStart; calling this without one leaves the
        // index at -1 and throws.
        final short label = myHyperlinkStack[--myHyperlinkStackSize];
        if (label != 0) {
            // Adds the closing control for the hyperlink kind opened in doAtStart.
            reader.getModelReader().addControl(label, false);
        }
    }
}
