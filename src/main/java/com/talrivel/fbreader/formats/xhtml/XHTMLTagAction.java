/*
 * Base type for tag handlers, with one hook taking the tag's attributes and one taking only the
 * reader.
 */
package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.zlibrary.core.xml.ZLStringMap;

public abstract class XHTMLTagAction {
    protected abstract void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes);

    protected abstract void doAtEnd(XHTMLReader xhtmlReader);
}
