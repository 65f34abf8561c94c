/*
 * Runs ZLHtmlProcessor over a page encoded in GBK and writes each callback into a log, then
 * compares the whole event stream with one expected string.
 */
package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;

import com.talrivel.zlibrary.core.html.ZLHtmlAttributeMap;
import com.talrivel.zlibrary.core.html.ZLHtmlProcessor;
import com.talrivel.zlibrary.core.html.ZLHtmlReader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/** A GBK directory listing, read as the thumbnail sync reads it (links by href, values in GBK). */
public class HtmlTest {
	@Test
	public void listingLinksAndTextAreFound() throws Exception {
		// The link inside the HTML comment must yield no event, upper-case tags come out
		// lower-case, attribute values may be double-quoted, single-quoted or bare, and <br/>
		// yields a start then an end.
		final String page = "<!DOCTYPE HTML><html><!-- <a href=\"hidden/\"> --><BODY>"
			+ "<A HREF=\"1998/\">1998年</a> <a href='cover.jpg' title=x>封面</A><br/>&amp;<p></body></html>";
		final StringBuilder log = new StringBuilder();
		ZLHtmlProcessor.read(new ZLHtmlReader() {
			public void startDocumentHandler() {
			}

			public void endDocumentHandler() {
				log.append("|end");
			}

			public void startElementHandler(String tag, int offset, ZLHtmlAttributeMap attributes) {
				log.append('<').append(tag);
				// Values come back decoded by the given decoder, and null when the attribute is
				// missing, so br and p log no href.
				final String href = attributes.getStringValue("href", Charset.forName("GBK").newDecoder());
				if (href != null) {
					log.append(' ').append(href);
				}
				log.append('>');
			}

			public void endElementHandler(String tag) {
				log.append("</").append(tag).append('>');
			}

			public void byteDataHandler(byte[] data, int start, int length) {
				// Text arrives as raw bytes with no decoding, so the handler decodes them as GBK.
				log.append(new String(data, start, length, Charset.forName("GBK")));
			}

			public void entityDataHandler(String entity) {
				// The entity name arrives without its semicolon, hence &amp in the expected log.
				log.append('&').append(entity);
			}
		}, new ByteArrayInputStream(page.getBytes("GBK")));
		// The unclosed <p> gets no end event; the log goes straight on to </body>.
		assertEquals("<html><body><a 1998/>1998年</a> <a cover.jpg>封面</a><br></br>&amp<p></body></html>|end", log.toString());
	}
}
