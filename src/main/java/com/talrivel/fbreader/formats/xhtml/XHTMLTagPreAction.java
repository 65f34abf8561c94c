package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

class XHTMLTagPreAction extends XHTMLTagAction {

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {

        reader.myPreformatted = true;
        String classLabel = xmlattributes.getValue("class");
        String idLabel = xmlattributes.getValue("id");

        // The resolved kind is stored on the reader instead of being pushed on the model reader's
        // kind stack.
        short newControl = getControl((short) 54, classLabel, idLabel);
        reader.myPreKind = newControl;
        BookReader modelReader = reader.getModelReader();
        modelReader.beginParagraph();
        // Control 54 is added as opened right after the paragraph begins and closed just before it
        // ends, so it wraps the whole block.
        modelReader.addControl((short) 54, true);
    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {
        BookReader modelReader = reader.getModelReader();
        modelReader.addControl((short) 54, false);
        modelReader.endParagraph();
        reader.myPreformatted = false;
        // -1 marks that no preformatted block is open.
        reader.myPreKind = -1;
    }

    private short getControl(short control, String classLabel, String idLabel) {
        short result;
        CSSLabel cssLabel = CSSLabel.getInstance();
        // Same normalization as the other tag actions: class upper-cased, id lower-cased, both
        // trimmed.
        if (classLabel != null) classLabel = classLabel.toUpperCase().trim();
        if (idLabel != null) idLabel = idLabel.toLowerCase().trim();
        short classKind = cssLabel.getClassLabel(classLabel);
        short idKind = cssLabel.getClassLabel(idLabel);
        if ((classKind >= 0) || (idKind >= 0)) {
            String tag = "";
            // Control 54 gets the prefix "strong"; for example, class "code" with no id gives
            // "strongCODE".
            switch (control) {
                case 54:
                    tag += "strong";
                    break;
            }
            if ((classLabel != null) && (classLabel.length() > 0)) tag += classLabel;
            if ((idLabel != null) && (idLabel.length() > 0)) tag += idLabel;
            result = cssLabel.getClassLabel(tag);
            // Negative means no style is registered yet for this tag, so one is built from the
            // base, class and id descriptions.
            if (result < 0) {
                // gibt es die Beschreibung schon
                FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
                ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
                ZLTextNGStyleDescription description = collection.getDescription(control);
                ZLTextNGStyleDescription classStyle = null;
                ZLTextNGStyleDescription idStyle = null;
                ZLTextNGStyleDescription newStyle;
                if (description != null) {
                    if (classKind > 0)
                        classStyle = collection.getDescription(classKind);
                    if (idKind > 0)
                        idStyle = collection.getDescription(idKind);
                    // Class and id kinds are looked up only when above zero; if neither yields a
                    // description, the plain control is returned and nothing is registered.
                    if ((classStyle == null) && (idStyle == null)) return control;
                    newStyle = collection.restructuring(description, classStyle, idStyle, tag);
                    result = cssLabel.addClassLabel(tag);
                    collection.addDescription(result, newStyle);

                } else {
                    // kein passender Style vorhanden
                    result = control;
                }
            } // ende result < 0
        } else { // ende classKind >= 0 oder idKind >= 0
            // Neither the class nor the id is a known label, so the base control is used
            // unchanged.
            result = control;
        }
        return result;
    }
}
