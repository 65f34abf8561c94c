package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

class XHTMLTagParagraphAction extends XHTMLTagAction {
    /**
     * Base kind; the no-argument constructor sets it to -1.
     */
    private short myTextKind;

    protected XHTMLTagParagraphAction() {
        this((short) -1);
    }

    protected XHTMLTagParagraphAction(short kind) {
        myTextKind = kind;
    }

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
        BookReader modelReader = reader.getModelReader();
        String classLabel = xmlattributes.getValue("class");
        String idLabel = xmlattributes.getValue("id");
        // The kind is pushed before the paragraph begins, and doAtEnd undoes both steps in the
        // opposite order.
        short newControl = getControl(classLabel, idLabel);
        modelReader.pushKind(newControl);
        reader.getModelReader().beginParagraph();
    }

    private short getControl(String classLabel, String idLabel) {
        short result;
        CSSLabel cssLabel = CSSLabel.getInstance();
        if (classLabel != null) classLabel = classLabel.toUpperCase().trim();
        if (idLabel != null) idLabel = idLabel.toLowerCase().trim();
        short classKind = cssLabel.getClassLabel(classLabel);
        short idKind = cssLabel.getClassLabel(idLabel);
        // wenn wir weder Klasse noch Id haben, bleibt es beim Grund-Style
        if ((classKind < 0) && (idKind < 0)) return myTextKind;
        String tag = "";
        // Base kind 51 gives the prefix "p" and 52 gives "div"; any other kind, including -1,
        // leaves the prefix empty, so the key is just class plus id.
        switch (myTextKind) {
            case 51:
                tag += "p";
                break;
            case 52:
                tag += "div";
                break;
        }
        // Example: kind 52 with class "note" and no id gives "divNOTE".
        if ((classLabel != null) && (classLabel.length() > 0)) tag += classLabel;
        if ((idLabel != null) && (idLabel.length() > 0)) tag += idLabel;
        result = cssLabel.getClassLabel(tag);
        if (result < 0) {
            // gibt es die Beschreibung schon
            FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
            ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
            ZLTextNGStyleDescription description = collection.getDescription(myTextKind);
            ZLTextNGStyleDescription classStyle = null;
            ZLTextNGStyleDescription idStyle = null;
            ZLTextNGStyleDescription newStyle;
            // Without a base description there is nothing to merge into, so the base kind is used
            // and nothing is registered.
            if (description == null) return myTextKind; // kein passender Style vorhanden
            if (classKind > 0)
                classStyle = collection.getDescription(classKind);
            if (idKind > 0)
                idStyle = collection.getDescription(idKind);
            if ((classStyle == null) && (idStyle == null)) return myTextKind;
            newStyle = collection.restructuring(description, classStyle, idStyle, tag);
            // Storing the new label under the tag means later elements with the same kind, class
            // and id reuse it.
            result = cssLabel.addClassLabel(tag);
            collection.addDescription(result, newStyle);

        } // end result < 0
        return result;
    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {
        BookReader modelReader = reader.getModelReader();
        // Ends the paragraph before popping the kind, mirroring doAtStart.
        modelReader.endParagraph();
        modelReader.popKind();
    }
}
