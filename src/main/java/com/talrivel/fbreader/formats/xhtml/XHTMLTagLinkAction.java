/*
 * Loads external stylesheets named by link tags. It acts only when rel is "stylesheet" and type is
 * "text/css", both compared without regard to case, and href is not empty. The href is then
 * resolved against the reader's path prefix, and the file is read by a new external CSS reader.
 * doAtEnd does nothing.
 */
package com.talrivel.fbreader.formats.xhtml;

import com.talrivel.fbreader.formats.css.ExternalCSSReader;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.xml.ZLStringMap;

public class XHTMLTagLinkAction extends XHTMLTagAction {
    private final String REL = "stylesheet";
    private final String TYPE = "text/css";

    @Override
    protected void doAtStart(XHTMLReader reader, ZLStringMap xmlattributes) {
        String rel = xmlattributes.getValue("rel");
        if (rel == null || rel.length() <= 0 || !rel.toLowerCase().equals(REL))
            return;
        String type = xmlattributes.getValue("type");
        if (type == null || type.length() <= 0 || !type.toLowerCase().equals(TYPE))
            return;
        String href = xmlattributes.getValue("href");
        if (href == null || href.length() <= 0)
            return;
        String path = this.getFilePath(reader.myPathPrefix, href);
        final ZLFile cssFile = ZLFile.createFileByPath(path);
        // read css style

        ExternalCSSReader cssReader = new ExternalCSSReader();
        cssReader.read(cssFile);
    }

    /**
     * Prefix "OEBPS/Text/" with "../Styles/a.css" gives "OEBPS/Styles/a.css"; other hrefs are
     * taken relative to the prefix, e.g. "a.css" gives "OEBPS/Text/a.css".
     */
    private String getFilePath(String _path, String _href) {
        String path = "";
        if (_href.startsWith("../")) {
            // Only one leading "../" is removed. The cut point is the last '/' or archive
            // separator in the prefix, whichever comes later; when neither is found, i is -1 and
            // the result is the rest of the href.
            String str = _path.substring(0, _path.lastIndexOf("/"));
            int i = Math.max(str.lastIndexOf("/"), str.lastIndexOf(ZLFile.ARCHIVE_SEPARATOR));
            path = str.substring(0, i + 1);
            path += _href.substring(3);
        } else {
            path = _path + _href;
        }
        return path;
    }

    @Override
    protected void doAtEnd(XHTMLReader xhtmlReader) {
    }
}
