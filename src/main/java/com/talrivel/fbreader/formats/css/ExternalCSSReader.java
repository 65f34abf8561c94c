/*
 * Parses one external CSS file with the CSSOMParser and feeds the declarations of its style rules
 * into the app's text style collection. read opens and closes the stream and hands the decoded
 * text to cssResolve, which walks the rules in file order. Selectors starting with "*" are
 * registered as custom labels in the CSSLabel singleton. Plain tag selectors are mapped to numeric
 * keys through LabelHTMLToCSS. Import rules are only printed.
 */
package com.talrivel.fbreader.formats.css;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.formats.util.CSSLabel;
import com.talrivel.fbreader.formats.util.UnicodeReader;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;
import com.steadystate.css.parser.CSSOMParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

public class ExternalCSSReader {
	private Map<Integer, ZLTextNGStyleDescription> myDescriptionMap;
	private int indexId = 0;

	/**
	 * The stream is closed in the finally block whether or not parsing succeeded, and an
	 * IOException is swallowed, so callers always get the map back rather than an exception.
	 */
	public Map<Integer, ZLTextNGStyleDescription> read(ZLFile file) {
		// A new map on each call keeps results from an earlier file from carrying over;
		// LinkedHashMap keeps insertion order.
		myDescriptionMap = new LinkedHashMap<Integer, ZLTextNGStyleDescription>();
		InputStream stream = null;
		try {
			stream = file.getInputStream();
			BufferedReader reader = new BufferedReader(new UnicodeReader(stream,
					"UTF-8"));
			cssResolve(reader);
		} catch (IOException e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return myDescriptionMap;
	}

	/**
	 * 解析css文件
	 * 
	 * @param reader
	 */
	private void cssResolve(final Reader reader) {
		CSSOMParser parser = new CSSOMParser();
		InputSource source = new InputSource(reader);
		CSSStyleSheet stylesheet = null;
		try {
			// On an IOException the stylesheet stays null, and the null check below then skips
			// every update.
			stylesheet = parser.parseStyleSheet(source, null, null);
		} catch (IOException e) {
			System.out.println("解析" + "css文件异常:" + e);
		}
		if (stylesheet != null) {
			CSSRuleList cssrules = stylesheet.getCssRules();
			// The cast requires the app singleton to be an FBReaderApp, since the style collection
			// is fetched from it.
			FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
			ZLTextStyleCollection collection = fbReader.getTextStyleCollection();
			for (int i = 0; i < cssrules.getLength(); i++) {
				CSSRule rule = cssrules.item(i);
				if (rule instanceof CSSStyleRule) {
					CSSStyleRule cssrule = (CSSStyleRule) rule;
					CSSStyleDeclaration styles = cssrule.getStyle();
					// Property name to value for this one rule, built fresh so rules never share
					// declarations.
					Map<String, String> map = new HashMap<String, String>();
					int count = styles.getLength();
					for (int j = 0; j < count; j++) {
						map.put(styles.item(j), styles.getPropertyValue(styles.item(j)));
					}
					// Selectors are lowercased first, so "*.Note" becomes "*.note", then ".note",
					// then the class name upper-cased to "NOTE"; "*#Box" ends as "box".
					String selector = cssrule.getSelectorText().toLowerCase();
					if (selector.startsWith("*")) {
						selector = selector.substring(1);
						if (selector.startsWith(".")) {
							selector = selector.substring(1).toUpperCase();
						} else if (selector.startsWith("#")) {
							selector = selector.substring(1).toLowerCase();
						}
						// 自定义的样式放在CSSLabel中
						CSSLabel cssLabel = CSSLabel.getInstance();
						cssLabel.addClassLabel(selector);
						collection.updateDescription(cssLabel.getClassLabel(selector),
								selector, map);
					} else {
						// Anything lowercased but unlisted, such as "p.note", gets -1 and the rule
						// is dropped.
						int key = LabelHTMLToCSS.labelToByte(selector);
						if (key >=0) {
							collection.updateDescription(key,
									selector, map);
						} else if (selector.equals("a")) {

						}
					}
				} else if (rule instanceof CSSImportRule) {
					// The imported sheet is not fetched or parsed; only its href is printed.
					CSSImportRule cssrule = (CSSImportRule) rule;
					System.out.println(cssrule.getHref());
				}
			}
		}
	}

}
