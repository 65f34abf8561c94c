package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

class XHTMLTagParagraphWithControlAction extends XHTMLTagAction {
    final short myControl;


    XHTMLTagParagraphWithControlAction(short control) {
        myControl = control;
    }

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
        BookReader modelReader = reader.getModelReader();

        // Only these three controls count as titles; any other control skips both the section
        // break and title mode.
        switch (myControl) {
            case 1:
            case 31:
            case 32:
                // With one paragraph or none so far, no end-of-section paragraph is added, so a
                // title at the very start of the text gets none before it.
                if (modelReader.Model.BookTextModel.getParagraphsNumber() > 1) {
                    /**
                     * Vor einem neuen Titel wird ein EndSectionAbsatz eingefuegt
                     */
                    modelReader.insertEndOfSectionParagraph();
                }
                modelReader.enterTitle();
                break;

        }
        /**
         * nunmehr die Anpassungen fuer den Style, mit den Elementen aus den Attributen
         */
        String classLabel = xmlattributes.getValue("class");
        String idLabel = xmlattributes.getValue("id");
        short newControl = getControl(classLabel, idLabel);

        modelReader.pushKind(newControl);
        modelReader.beginParagraph();
    }

    private short getControl(String classLabel, String idLabel) {
        short result;
        CSSLabel cssLabel = CSSLabel.getInstance();
        // Unlike the other tag actions, the labels are not trimmed here, so surrounding whitespace
        // stays part of the lookup key.
        if (classLabel != null)
            classLabel = classLabel.toUpperCase();
        if (idLabel != null)
            idLabel = idLabel.toLowerCase();
        short classKind = cssLabel.getClassLabel(classLabel);
        short idKind = cssLabel.getClassLabel(idLabel);
        // wenn wir weder Klasse noch Id haben, bleibt es beim Grund-Style
        if ((classKind < 0) && (idKind < 0)) return myControl;
        String tag = "";
        // Controls 31 to 36 get the prefixes "h1" to "h6"; control 1 and any other value get no
        // prefix.
        switch (myControl) {
            case 31:
                tag += "h1";
                break;
            case 32:
                tag += "h2";
                break;
            case 33:
                tag += "h3";
                break;
            case 34:
                tag += "h4";
                break;
            case 35:
                tag += "h5";
                break;
            case 36:
                tag += "h6";
                break;
        }
        // Example: control 32 with class "chapter" and id "c1" gives "h2CHAPTERc1".
        if ((classLabel != null) && (classLabel.length() > 0)) tag += classLabel;
        if ((idLabel != null) && (idLabel.length() > 0)) tag += idLabel;
        result = cssLabel.getClassLabel(tag);
        // A negative result means the combination is new; a known tag returns its cached label
        // directly.
        if (result < 0) {
            // gibt es die Beschreibung schon
            FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
            ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
            ZLTextNGStyleDescription description = collection.getDescription(myControl);
            ZLTextNGStyleDescription classStyle = null;
            ZLTextNGStyleDescription idStyle = null;
            ZLTextNGStyleDescription newStyle;
            if (description == null) return myControl; // kein passender Style vorhanden
            if (classKind > 0)
                classStyle = collection.getDescription(classKind);
            if (idKind > 0)
                idStyle = collection.getDescription(idKind);
            // When neither the class nor the id has a description, the plain control is kept and
            // nothing is registered.
            if ((classStyle == null) && (idStyle == null)) return myControl;
            newStyle = collection.restructuring(description, classStyle, idStyle, tag);
            result = cssLabel.addClassLabel(tag);
            collection.addDescription(result, newStyle);

        } // end result < 0
        return result;
    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {
        BookReader modelReader = reader.getModelReader();
        // Closes the paragraph and pops the kind before leaving title mode, the reverse of the
        // start sequence.
        modelReader.endParagraph();
        modelReader.popKind();
        switch (myControl) {
            case 1:
            case 31:
            case 32:
                modelReader.exitTitle();
                break;
        }
    }
}
