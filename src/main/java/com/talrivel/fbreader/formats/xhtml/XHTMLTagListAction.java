/*
 * Maps list elements to a text kind and keeps per-list numbering on the reader. On open, doAtStart
 * saves the reader's current list number and ordinal index, resets them for the new list, resolves
 * a kind through getControl and pushes it on the model reader. doAtEnd pops the kind and restores
 * the saved pair, so starts and ends must come in matched pairs. getControl looks up the class and
 * id in the shared CSSLabel registry and, when the combination is new, builds a merged style
 * description and registers it under a new label.
 */
package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

import java.util.ArrayDeque;

/**
 * Pushes a list kind when a list element opens and pops it when it closes, so nested lists stack
 * their kinds; the enclosing list's marker kind and number come back when it closes.
 */
public class XHTMLTagListAction extends XHTMLTagAction {
    /**
     * Kind chosen by the most recent doAtStart; it is overwritten each time a list opens.
     */
    short newControl = -1;
    private final byte myStartIndex;
    /**
     * One entry per list this instance has open, holding the enclosing list's list number and
     * ordinal index.
     */
    private final ArrayDeque<int[]> myOuterLists = new ArrayDeque<int[]>();

    XHTMLTagListAction(byte startIndex) {
        myStartIndex = startIndex;
    }

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
        BookReader modelReader = reader.getModelReader();
        // Saved before being overwritten, so that closing a nested list gives the outer list back
        // its number and counter.
        myOuterLists.push(new int[] { reader.myListNumStack, reader.myOLIndex });
        reader.myListNumStack = myStartIndex;
        // Numbering restarts at 1 for every new list.
        reader.myOLIndex = 1;
        String classLabel = xmlattributes.getValue("class");
        String idLabel = xmlattributes.getValue("id");
        // A start index of 1 selects base kind 55, which getControl prefixes with "ol"; any other
        // index selects 56, prefixed with "ul".
        if (myStartIndex == 1) {
            newControl = getControl(reader, (short) 55, classLabel, idLabel);
        } else {
            newControl = getControl(reader, (short) 56, classLabel, idLabel);
        }
        modelReader.pushKind(newControl);
    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {
        BookReader modelReader = reader.getModelReader();
        modelReader.popKind();
        // Pops in the reverse order of doAtStart; an end with no matching start makes
        // ArrayDeque.pop throw NoSuchElementException.
        final int[] outer = myOuterLists.pop();
        reader.myListNumStack = outer[0];
        // The index was widened to int in the saved array and is narrowed back here.
        reader.myOLIndex = (short) outer[1];
    }

    /*
     * Belegt das ZLTextNGStyle mit einem dynamischen Style,
     * passend zu Elementen wie
     * <ol class="mkp-list-1" id="ms-127c">
     * <ul class="mkp-list-3" id="ms-127c">
     */
    private short getControl(XHTMLReader reader, short kind, String classLabel, String idLabel) {
        short result;
        CSSLabel cssLabel = CSSLabel.getInstance();
        // Class labels are compared upper-cased and ids lower-cased, both trimmed; a null label
        // stays null and is passed to getClassLabel as it is.
        if (classLabel != null) classLabel = classLabel.toUpperCase().trim();
        if (idLabel != null) idLabel = idLabel.toLowerCase().trim();
        short classKind = cssLabel.getClassLabel(classLabel);
        short idKind = cssLabel.getClassLabel(idLabel);
        // A negative lookup counts as unknown; when neither the class nor the id is known, the
        // base kind is returned unchanged.
        if ((classKind >= 0) || (idKind >= 0)) {
            String tag = "";
            switch (kind) {
                case 55:
                    tag += "ol";
                    break;
                case 56:
                    tag += "ul";
                    break;
            }
            // Example: kind 55 with class "mkp-list-1" and id "ms-127c" gives the tag
            // "olMKP-LIST-1ms-127c", and this combined key names the merged style.
            if ((classLabel != null) && (classLabel.length() > 0)) tag += classLabel;
            if ((idLabel != null) && (idLabel.length() > 0)) tag += idLabel;
            result = cssLabel.getClassLabel(tag);
            // A non-negative result means an earlier element already registered this combination,
            // so its label is reused without rebuilding.
            if (result < 0) {
                // gibt es die Beschreibung schon
                FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
                ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
                ZLTextNGStyleDescription description = collection.getDescription(kind);
                ZLTextNGStyleDescription classStyle = null;
                ZLTextNGStyleDescription idStyle = null;
                ZLTextNGStyleDescription newStyle;
                if (description != null) {
                    if (classKind > 0)
                        classStyle = collection.getDescription(classKind);
                    if (idKind > 0)
                        idStyle = collection.getDescription(idKind);
                    // Class and id kinds are looked up only when above zero; if neither yields a
                    // description, nothing is merged and the base kind is used.
                    if ((classStyle == null) && (idStyle == null)) return kind;
                    newStyle = collection.restructuring(description, classStyle, idStyle, tag);
                    reader.listStyleType = newStyle.ListStyleType;
                    // Registers the tag as a new label and stores the merged description under it,
                    // so the next element with the same combination finds it in the earlier
                    // lookup.
                    result = cssLabel.addClassLabel(tag);
                    collection.addDescription(result, newStyle);

                } else {
                    // kein passender Style vorhanden
                    result = kind;
                }
            } // ende result < 0
        } else { // ende classKind >= 0 oder idKind >= 0
            result = kind;
        }
        return result;
    }

}
