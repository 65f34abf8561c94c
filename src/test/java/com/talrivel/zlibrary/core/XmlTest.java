package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.core.xml.ZLXMLProcessor;
import com.talrivel.zlibrary.core.xml.ZLXMLReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {
	@Test
	public void xhtmlWithDoctypeEntitiesAndNamespacesIsRead() throws Exception {
		final String xhtml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
			+ "<body><p class=\"t\">读者&nbsp;文摘</p><image xlink:href=\"../Images/a.jpg\"/></body></html>";
		final StringBuilder log = new StringBuilder();
		final String[] namespace = new String[1];
		final boolean ok = ZLXMLProcessor.read(new ZLXMLReader() {
			@Override
			public boolean startElementHandler(String tag, ZLStringMap attributes) {
				log.append('<').append(tag);
				if (attributes.getValue("class") != null) {
					log.append(" class=").append(attributes.getValue("class"));
				}
				if (attributes.getValue("xlink:href") != null) {
					log.append(" href=").append(attributes.getValue("xlink:href"));
				}
				log.append('>');
				return false;
			}

			@Override
			public boolean endElementHandler(String tag) {
				log.append("</").append(tag).append('>');
				return false;
			}

			@Override
			public void characterDataHandler(char[] ch, int start, int length) {
				log.append(ch, start, length);
			}

			@Override
			public void namespaceMapChangedHandler(Map<String, String> namespaces) {
				if (namespace[0] == null) {
					namespace[0] = namespaces.get("xlink");
				}
			}
		}, new ByteArrayInputStream(xhtml.getBytes("UTF-8")));
		assertTrue(ok);
		assertEquals("http://www.w3.org/1999/xlink", namespace[0]);
		assertTrue(log.toString(), log.toString().endsWith(
			"<html><body><p class=t>读者\u00A0文摘</p><image href=../Images/a.jpg></image></body></html>"));
	}
}
