/*
 * Maps a CSS selector's text to a fixed short key, the form ExternalCSSReader passes to the style
 * collection. Matching is on the whole selector string, so compound selectors count only where
 * spelled out, as "a.internal" is.
 */
package com.talrivel.fbreader.formats.css;

public class LabelHTMLToCSS {
	/**
	 * Lowercasing and trimming happen before any comparison, so " H1 " yields 31 and "Em" yields
	 * 17.
	 */
	public static short labelToByte(String label) {
		label = label.toLowerCase();
		short number = -1;
		label = label.trim();
		if(label.equals("p")) {
			number = 0;
		}
		else if (label.equals("h1")) {
			number = 31;
		}
		else if (label.equals("h2")) {
			number = 32;
		}else if(label.equals("image")){
			number=10;
		}else if(label.equals("date")){
			number=14;
		}else if(label.equals("title")){
			number=1;
		}
		else if(label.equals("section")){
			number=2;
		}else if(label.equals("poem")){
			number=3;
		}else if(label.equals("subtitle")){
			number=4;
		}else if(label.equals("annotation")){
			number=5;
		}else if(label.equals("epigraph")){
			number=6;
		}else if(label.equals("stanza")){
			number=7;
		}else if(label.equals("verse")){
			number=8;
		}else if(label.equals("cite")){
			number=12;
		}else if(label.equals("a.internal")){
			number=15;
		}else if(label.equals("footnote")){
			number=16;
		}else if(label.equals("em")){
			number=17;
		}else if(label.equals("strong")){
			number=18;
		}else if(label.equals("sub")){
			number=19;
		}else if(label.equals("sup")){
			number=20;
		}else if(label.equals("code")){
			number=21;
		}else if(label.equals("strike")){
			number=22;
		}
		else if(label.equals("i")){
			number=27;
		}else if(label.equals("b")){
			number=28;
		}else if(label.equals("dfn")){
			number=29;
		}else if(label.equals("dd")){
			number=30;
		}
		else if(label.equals("h3")){
			number=33;
		}else if(label.equals("h4")){
			number=34;
		}else if(label.equals("h5")){
			number=35;
		}else if(label.equals("h6")){
			number=36;
		}else if(label.equals("a.external")){
			number=37;
		}else if(label.equals("pre")){
			number=54;
		}else if(label.equals("div")){
			number=52;
		}else if(label.equals("ol")){
			number=55;
		}else if(label.equals("ul")){
			number=56;
		}
		// Any label not listed stays -1, which callers treat as no mapping; null input would throw
		// at toLowerCase.
		return number;
	}
}
