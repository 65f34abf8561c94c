package com.talrivel.zlibrary.core.html;

/**
 * Receives the events of {@link ZLHtmlProcessor#read}. Tag names arrive in lower case.
 */
public interface ZLHtmlReader {
	void startDocumentHandler();
	void endDocumentHandler();
	/** offset is the byte offset of the tag's '<' in the stream. */
	void startElementHandler(String tag, int offset, ZLHtmlAttributeMap attributes);
	void endElementHandler(String tag);
	void byteDataHandler(byte[] data, int start, int length);
	/** The name of an entity reference, such as "nbsp" or "#160". */
	void entityDataHandler(String entity);
}
