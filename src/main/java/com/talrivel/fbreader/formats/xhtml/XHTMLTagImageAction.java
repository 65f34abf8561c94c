/*
 * Adds an image reference to the book model for an image tag. The path comes from the configured
 * namespace and attribute. It is HTML-decoded, resolved against the reader's path prefix, and
 * skipped when no file is obtained. An open but empty paragraph is closed before the image and
 * reopened after it. The image kind is 10 unless the tag's class or id selects or creates a
 * derived style through CSS labels, keyed with the configured label name; doAtEnd does nothing.
 */
package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.fbreader.formats.util.MiscUtil;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLFileImage;
import com.talrivel.zlibrary.core.util.MimeType;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

class XHTMLTagImageAction extends XHTMLTagAction {
    private final short myImageKind;
    private final String myNamespace;
    private final String myNameAttribute;
    /**
     * Lower-cased and put at the front of the CSS label key; when it is null the key starts with
     * class and id only.
     */
    private String myLabelName;

    XHTMLTagImageAction(String namespace, String nameAttribute, String labelName) {
        myImageKind = 10;
        myNamespace = namespace;
        myNameAttribute = nameAttribute;
        myLabelName = labelName;
    }

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
        String imagePath = reader.getAttributeValue(xmlattributes, myNamespace, myNameAttribute);
        if (imagePath != null) {
            imagePath = MiscUtil.decodeHtmlReference(imagePath);
            ZLFile imageFile = ZLFile.createFileByPath(reader.myPathPrefix + imagePath);
            if (imageFile != null) {
                final BookReader modelReader = reader.getModelReader();
                // Only an open paragraph that is still empty is closed, so the image sits between
                // paragraphs; a paragraph that already holds text gets the image inline.
                final boolean doEndParagraph = modelReader.paragraphIsOpen() && !modelReader.paragraphIsNonEmpty();
                if (doEndParagraph) {
                    modelReader.endParagraph();
                }
                // The long name is used both for the reference and for registering the image,
                // which links the two.
                String imageName = imageFile.getLongName();
                String _classLable = xmlattributes.getValue("class");
                String _idcLable = xmlattributes.getValue("id");
                short _imageKind = (short) getControl(_classLable, _idcLable);
                modelReader.addImageReference(imageName, (short) 0, _imageKind);
                modelReader.addImage(imageName, new ZLFileImage(MimeType.IMAGE_AUTO, imageFile));

                if (doEndParagraph) {
                    modelReader.beginParagraph();
                }

            }
        }
    }

    /**
     * Class is upper-cased and id lower-cased, both trimmed. With label name "img", class " photo"
     * and id "Main", the key is "imgPHOTOmain". A registered key returns its kind. Otherwise a
     * merged description is built only when kind 10 has a description and the class or id kind
     * also yields one. Every other path returns 10.
     */
    private short getControl(String _classLable, String _idcLable) {
        short _ImageKind;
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
            if (myLabelName != null) {
                labelKey += myLabelName.toLowerCase();
            }

            if (_classLable != null && _classLable.length() > 0) {
                labelKey += _classLable;
            }
            if (_idcLable != null && _idcLable.length() > 0) {
                labelKey += _idcLable;
            }

            _ImageKind = cssLabel.getClassLabel(labelKey);
            if (_ImageKind < 0) {
                FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
                ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
                ZLTextNGStyleDescription descp0 = collection.getDescription((short) 10);
                ZLTextNGStyleDescription desc, descId;
                desc = descId = null;
                if (descp0 != null) {
                    if (_classLableKind > 0) {
                        desc = collection.getDescription(_classLableKind);
                    }
                    if (_idKind > 0) {
                        descId = collection.getDescription(_idKind);
                    }
                    if (desc != null || descId != null) {
                        // The merged image description also has its border and element-color flags
                        // set to true before it is registered.
                        ZLTextNGStyleDescription descp = collection.restructuring(descp0, desc, descId, labelKey);
                        descp.BorderInfoOption.setElement(true);
                        descp.setElementColor(true);
                        _ImageKind = cssLabel.addClassLabel(labelKey);
                        collection.addDescription(_ImageKind, descp);
                    } else {
                        _ImageKind = 10;
                    }
                } else {
                    _ImageKind = 10;
                }
            }
        } else {
            _ImageKind = 10;
        }
        return _ImageKind;
    }

    @Override
    protected void doAtEnd(XHTMLReader reader) {
    }
}
