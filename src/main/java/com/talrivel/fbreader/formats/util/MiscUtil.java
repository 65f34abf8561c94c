/*
 * Collects small static helpers used by format readers: trimming file and archive paths, decoding
 * %XX escapes, splitting CSS-like declarations into tokens with quoted runs kept whole, null-aware
 * equals and hashCode, and turning CSS color text into a ZLColor. The methods share no state, and
 * only decodeHtmlReference calls another of them (isHexDigit). getColor accepts rgb() and rgba()
 * notation and a fixed table of named colors; any text it does not recognise yields black (0, 0,
 * 0).
 */
package com.talrivel.fbreader.formats.util;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.util.ZLColor;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscUtil {

    /**
     * Cuts the short name off the end of the path and keeps any trailing separator: for the path
     * "books/novel/index.html" with short name "index.html", the result is "books/novel/". Only
     * the short name's length is used, so the path must end with that name for the result to be
     * its directory.
     */
    public static String htmlDirectoryPrefix(ZLFile file) {
        final String shortName = file.getShortName();
        final String path = file.getPath();
        return path.substring(0, path.length() - shortName.length());
    }

    /**
     * Keeps what follows the last colon, so "book.zip:OEBPS/ch1.html" gives "OEBPS/ch1.html". A
     * last colon at index 0 or 1 does not count as a separator, so "C:/book.txt" comes back whole,
     * as does a path with no colon.
     */
    public static String archiveEntryName(String path) {
        final int index = path.lastIndexOf(':');
        return index >= 2 ? path.substring(index + 1) : path;
    }

    /**
     * Accepts only ASCII hex digits, in either case.
     */
    private static boolean isHexDigit(char ch) {
        if ('0' <= ch && ch <= '9') {
            return true;
        }
        if ('a' <= ch && ch <= 'f') {
            return true;
        }
        if ('A' <= ch && ch <= 'F') {
            return true;
        }
        return false;
    }

    /**
     * Replaces each percent sign followed by two hex digits with the single char of that code, in
     * one left-to-right pass: "a%20b%41" becomes "a bA". A null argument gives null.
     */
    public static String decodeHtmlReference(String str) {
        if (str == null) {
            return null;
        }
        int index = 0;
        while (true) {
            index = str.indexOf('%', index);
            // A % in either of the last two positions cannot start a full escape, so the scan
            // stops there and leaves it as it is.
            if ((index == -1) || (index >= str.length() - 2)) {
                break;
            }
            // A % that is not followed by two hex digits is kept unchanged and stepped over.
            if (isHexDigit(str.charAt(index + 1))
                    && isHexDigit(str.charAt(index + 2))) {
                int code = 0;
                try {
                    code = Integer.decode("0x"
                            + str.substring(index + 1, index + 3)).intValue();
                } catch (NumberFormatException e) {
                }
                // The three chars of the escape shrink to one char with a code from 0 to 255.
                str = str.substring(0, index) + ((char) code)
                        + str.substring(index + 3);
            }
            // The next search starts just after the decoded char, so a decoded percent is not
            // decoded again: "%2541" gives "%41".
            ++index;
        }
        return str;
    }

    /**
     * Splits text into tokens at whitespace, colons and semicolons, keeping a double-quoted run
     * whole and dropping its quotes: font-family: "Times New Roman"; serif gives font-family,
     * Times New Roman and serif.
     */
    public static List<String> smartSplit(String text) {
        final List<String> list = new LinkedList<String>();
        // The first alternative takes a run of characters other than a quote, whitespace, colon or
        // semicolon. The second takes the shortest quoted run with at least one character inside,
        // so separators inside quotes stay in the token. A quote with no closing partner is
        // skipped, and the text after it is matched as ordinary runs.
        final Matcher m = Pattern.compile("([^\"\\s:;]+|\".+?\")").matcher(
                text);
        while (m.find()) {
            // Removing quotes only changes quoted tokens, since an unquoted run cannot contain
            // one.
            list.add(m.group(1).replace("\"", ""));
        }
        return list;
    }

    /**
     * True when both are null or when left.equals(right) holds; a null left never calls equals.
     */
    public static <T> boolean equals(T left, T right) {
        return (left == null) ? (right == null) : left.equals(right);
    }

    /**
     * Null hashes to 0, which agrees with equals above treating two nulls as equal.
     */
    public static int hashCode(Object o) {
        return (o != null) ? o.hashCode() : 0;
    }
    
    /**
     * Converts CSS color text to a ZLColor; a null argument throws NullPointerException at
     * toLowerCase. Whitespace is not trimmed, so " red" falls through to black, and hex forms such
     * as "#ff0000" also give black.
     */
    public static ZLColor getColor(String color) {
    	ZLColor mColor = new ZLColor(0, 0, 0);
		// Lowercasing lets "Red" and "RED" match the lowercase names below.
		color = color.toLowerCase();
		// Both "rgb(" and "rgba(" start with "rgb", so this one branch handles both.
		if (color.startsWith("rgb")) {
			// Strips "rgb" or "rgba" and the parentheses, then splits on commas. Each value must be
			// an integer, the alpha of rgba a number from 0 to 1, or NumberFormatException reaches
			// the caller. A count other than 3 or 4 leaves black.
			String[] valueList = color.replaceAll("rgba?", "")
					.replaceAll("\\(", "")
					.replaceAll("\\)", "").trim().split(",");
			// For "rgb(255, 128, 0)", stripping leaves "255, 128, 0", which splits into three
			// parts that trim to 255, 128 and 0; the components are passed on without range
			// checks.
			if (valueList.length == 3) {
				int R = Integer.parseInt(valueList[0].trim());
				int G = Integer.parseInt(valueList[1].trim());
				int B = Integer.parseInt(valueList[2].trim());
				mColor.setColor(R, G, B);
			} else if (valueList.length == 4) {
				int R = Integer.parseInt(valueList[0].trim());
				int G = Integer.parseInt(valueList[1].trim());
				int B = Integer.parseInt(valueList[2].trim());
				// The alpha fraction is scaled by 255 and rounded: 0.5 gives 127.5, which rounds
				// to 128.
				int A = Math.round(Float.parseFloat(valueList[3].trim()) * 255);
				mColor.setColor(R, G, B, A);
			}
		} else if (color.equals("transparent")) {
			// This check comes before the "t" group, which has no entry for this name and would
			// give black.
			mColor.setColor(0, 255, 255, 255);
		} else if (color.startsWith("a")) {
			// Named colors are grouped by first letter and then matched exactly; a name that
			// starts with a grouped letter but is not listed gets black from that group's else.
			if (color.equals("aqua")) {
				mColor.setColor(0, 255, 255);
			} else if (color.equals("aliceblue")) {
				mColor.setColor(240, 248, 255);
			} else if (color.equals("antiquewhite")) {
				mColor.setColor(250, 235, 215);
			} else if (color.equals("aquamarine")) {
				mColor.setColor(127, 255, 212);
			} else if (color.equals("azure")) {
				mColor.setColor(240, 255, 255);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("b")) {
			if (color.equals("black")) {
				mColor.setColor(0, 0, 0);
			} else if (color.equals("blue")) {
				mColor.setColor(0, 0, 255);
			} else if (color.equals("beige")) {
				mColor.setColor(245, 245, 220);
			} else if (color.equals("bisque")) {
				mColor.setColor(255, 228, 196);
			} else if (color.equals("blanchedalmond")) {
				mColor.setColor(255, 235, 205);
			} else if (color.equals("blueviolet")) {
				mColor.setColor(138, 43, 226);
			} else if (color.equals("brown")) {
				mColor.setColor(165, 42, 42);
			} else if (color.equals("burlywood")) {
				mColor.setColor(222, 184, 135);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("c")) {
			if (color.equals("cadetblue")) {
				mColor.setColor(95, 158, 160);
			} else if (color.equals("chartreuse")) {
				mColor.setColor(127, 255, 0);
			} else if (color.equals("chocolate")) {
				mColor.setColor(210, 105, 30);
			} else if (color.equals("coral")) {
				mColor.setColor(255, 127, 80);
			} else if (color.equals("cornflowerblue")) {
				mColor.setColor(100, 149, 237);
			} else if (color.equals("cornsilk")) {
				mColor.setColor(255, 248, 220);
			} else if (color.equals("crimson")) {
				mColor.setColor(220, 20, 60);
			} else if (color.equals("cyan")) {
				mColor.setColor(0, 255, 255);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("d")) {
			if (color.equals("darkblue")) {
				mColor.setColor(0, 0, 139);
			} else if (color.equals("darkcyan")) {
				mColor.setColor(0, 139, 139);
			} else if (color.equals("darkgoldenrod")) {
				mColor.setColor(184, 134, 11);
			} else if (color.equals("darkgray")) {
				mColor.setColor(169, 169, 169);
			} else if (color.equals("darkgreen")) {
				mColor.setColor(0, 100, 0);
			} else if (color.equals("darkkhaki")) {
				mColor.setColor(189, 183, 107);
			} else if (color.equals("darkmagenta")) {
				mColor.setColor(139, 0, 139);
			} else if (color.equals("darkolivegreen")) {
				mColor.setColor(85, 107, 47);
			} else if (color.equals("darkorange")) {
				mColor.setColor(255, 140, 0);
			} else if (color.equals("darkorchid")) {
				mColor.setColor(153, 50, 204);
			} else if (color.equals("darkred")) {
				mColor.setColor(139, 0, 0);
			} else if (color.equals("darksalmon")) {
				mColor.setColor(233, 150, 122);
			} else if (color.equals("darkseagreen")) {
				mColor.setColor(143, 188, 143);
			} else if (color.equals("darkslateblue")) {
				mColor.setColor(72, 61, 139);
			} else if (color.equals("darkslategray")) {
				mColor.setColor(47, 79, 79);
			} else if (color.equals("darkturquoise")) {
				mColor.setColor(0, 206, 209);
			} else if (color.equals("darkviolet")) {
				mColor.setColor(148, 0, 211);
			} else if (color.equals("deeppink")) {
				mColor.setColor(255, 20, 147);
			} else if (color.equals("deepskyblue")) {
				mColor.setColor(0, 191, 255);
			} else if (color.equals("dimgray")) {
				mColor.setColor(105, 105, 105);
			} else if (color.equals("dodgerblue")) {
				mColor.setColor(30, 144, 255);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("f")) {
			if (color.equals("fuchsia")) {
				mColor.setColor(255, 0, 255);
			} else if (color.equals("firebrick")) {
				mColor.setColor(178, 34, 34);
			} else if (color.equals("floralwhite")) {
				mColor.setColor(255, 250, 240);
			} else if (color.equals("forestgreen")) {
				mColor.setColor(34, 139, 34);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("g")) {
			// Only the "gray" spelling is listed in this group, so "grey" gives black.
			if (color.equals("gray")) {
				mColor.setColor(128, 128, 128);
			} else if (color.equals("green")) {
				mColor.setColor(0, 128, 0);
			} else if (color.equals("gainsboro")) {
				mColor.setColor(220, 220, 220);
			} else if (color.equals("ghostwhite")) {
				mColor.setColor(248, 248, 255);
			} else if (color.equals("gold")) {
				mColor.setColor(255, 215, 0);
			} else if (color.equals("goldenrod")) {
				mColor.setColor(218, 165, 32);
			} else if (color.equals("greenyellow")) {
				mColor.setColor(173, 255, 47);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("h")) {
			if (color.equals("honeydew")) {
				mColor.setColor(240, 255, 240);
			} else if (color.equals("hotpink")) {
				mColor.setColor(255, 105, 180);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("i")) {
			if (color.equals("indianred")) {
				mColor.setColor(205, 92, 92);
			} else if (color.equals("indigo")) {
				mColor.setColor(75, 0, 130);
			} else if (color.equals("ivory")) {
				mColor.setColor(255, 255, 240);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.equals("khaki")) {
			// khaki is the only k name, so it is matched exactly instead of through a letter
			// group, and any other k name reaches the final else.
			mColor.setColor(240, 230, 140);
		} else if (color.startsWith("l")) {
			if (color.equals("lime")) {
				mColor.setColor(0, 255, 0);
			} else if (color.equals("lavender")) {
				mColor.setColor(230, 230, 250);
			} else if (color.equals("lavenderblush")) {
				mColor.setColor(255, 240, 245);
			} else if (color.equals("lawngreen")) {
				mColor.setColor(124, 252, 0);
			} else if (color.equals("lemonchiffon")) {
				mColor.setColor(255, 250, 205);
			} else if (color.equals("lightblue")) {
				mColor.setColor(173, 216, 230);
			} else if (color.equals("lightcoral")) {
				mColor.setColor(240, 128, 128);
			} else if (color.equals("lightcyan")) {
				mColor.setColor(224, 255, 255);
			} else if (color.equals("lightgoldenrodyellow")) {
				mColor.setColor(250, 250, 210);
			} else if (color.equals("lightgreen")) {
				mColor.setColor(144, 238, 144);
			} else if (color.equals("lightgrey")) {
				// This group lists "lightgrey" but not "lightgray", so only that spelling matches.
				mColor.setColor(211, 211, 211);
			} else if (color.equals("lightpink")) {
				mColor.setColor(255, 182, 193);
			} else if (color.equals("lightsalmon")) {
				mColor.setColor(255, 160, 122);
			} else if (color.equals("lightseagreen")) {
				mColor.setColor(32, 178, 170);
			} else if (color.equals("lightskyblue")) {
				mColor.setColor(135, 206, 250);
			} else if (color.equals("lightslategray")) {
				mColor.setColor(119, 136, 153);
			} else if (color.equals("lightsteelblue")) {
				mColor.setColor(176, 196, 222);
			} else if (color.equals("lightyellow")) {
				mColor.setColor(255, 255, 224);
			} else if (color.equals("limegreen")) {
				mColor.setColor(50, 205, 50);
			} else if (color.equals("linen")) {
				mColor.setColor(250, 240, 230);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("m")) {
			if (color.equals("maroon")) {
				mColor.setColor(128, 0, 0);
			} else if (color.equals("magenta")) {
				mColor.setColor(255, 0, 255);
			} else if (color.equals("mediumaquamarine")) {
				mColor.setColor(102, 205, 170);
			} else if (color.equals("mediumblue")) {
				mColor.setColor(0, 0, 205);
			} else if (color.equals("mediumorchid")) {
				mColor.setColor(186, 85, 211);
			} else if (color.equals("mediumpurple")) {
				mColor.setColor(147, 112, 219);
			} else if (color.equals("mediumseagreen")) {
				mColor.setColor(60, 179, 113);
			} else if (color.equals("mediumslateblue")) {
				mColor.setColor(123, 104, 238);
			} else if (color.equals("mediumspringgreen")) {
				mColor.setColor(0, 250, 154);
			} else if (color.equals("mediumturquoise")) {
				mColor.setColor(72, 209, 204);
			} else if (color.equals("mediumvioletred")) {
				mColor.setColor(199, 21, 133);
			} else if (color.equals("midnightblue")) {
				mColor.setColor(25, 25, 112);
			} else if (color.equals("mintcream")) {
				mColor.setColor(245, 255, 250);
			} else if (color.equals("mistyrose")) {
				mColor.setColor(255, 228, 225);
			} else if (color.equals("moccasin")) {
				mColor.setColor(255, 228, 181);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("n")) {
			if (color.equals("navy")) {
				mColor.setColor(0, 0, 128);
			} else if (color.equals("navajowhite")) {
				mColor.setColor(255, 222, 173);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("o")) {
			if (color.equals("olive")) {
				mColor.setColor(128, 128, 0);
			} else if (color.equals("orange")) {
				mColor.setColor(255, 165, 0);
			} else if (color.equals("oldlace")) {
				mColor.setColor(253, 245, 230);
			} else if (color.equals("olivedrab")) {
				mColor.setColor(107, 142, 35);
			} else if (color.equals("orangered")) {
				mColor.setColor(255, 69, 0);
			} else if (color.equals("orchid")) {
				mColor.setColor(218, 112, 214);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("p")) {
			if (color.equals("purple")) {
				mColor.setColor(128, 0, 128);
			} else if (color.equals("palegoldenrod")) {
				mColor.setColor(238, 232, 170);
			} else if (color.equals("palegreen")) {
				mColor.setColor(152, 251, 152);
			} else if (color.equals("paleturquoise")) {
				mColor.setColor(175, 238, 238);
			} else if (color.equals("palevioletred")) {
				mColor.setColor(219, 112, 147);
			} else if (color.equals("papayawhip")) {
				mColor.setColor(255, 239, 213);
			} else if (color.equals("peachpuff")) {
				mColor.setColor(255, 218, 185);
			} else if (color.equals("peru")) {
				mColor.setColor(205, 133, 63);
			} else if (color.equals("pink")) {
				mColor.setColor(255, 192, 203);
			} else if (color.equals("plum")) {
				mColor.setColor(221, 160, 221);
			} else if (color.equals("powderblue")) {
				mColor.setColor(176, 224, 230);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("r")) {
			if (color.equals("red")) {
				mColor.setColor(255, 0, 0);
			} else if (color.equals("rosybrown")) {
				mColor.setColor(188, 143, 143);
			} else if (color.equals("royalblue")) {
				mColor.setColor(65, 105, 225);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("s")) {
			if (color.equals("silver")) {
				mColor.setColor(192, 192, 192);
			} else if (color.equals("saddlebrown")) {
				mColor.setColor(139, 69, 19);
			} else if (color.equals("salmon")) {
				mColor.setColor(250, 128, 114);
			} else if (color.equals("sandybrown")) {
				mColor.setColor(244, 164, 96);
			} else if (color.equals("seagreen")) {
				mColor.setColor(46, 139, 87);
			} else if (color.equals("seashell")) {
				mColor.setColor(255, 245, 238);
			} else if (color.equals("sienna")) {
				mColor.setColor(160, 82, 45);
			} else if (color.equals("skyblue")) {
				mColor.setColor(135, 206, 235);
			} else if (color.equals("slateblue")) {
				mColor.setColor(106, 90, 205);
			} else if (color.equals("slategray")) {
				mColor.setColor(112, 128, 144);
			} else if (color.equals("snow")) {
				mColor.setColor(255, 250, 250);
			} else if (color.equals("springgreen")) {
				mColor.setColor(0, 255, 127);
			} else if (color.equals("steelblue")) {
				mColor.setColor(70, 130, 180);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("t")) {
			if (color.equals("teal")) {
				mColor.setColor(0, 128, 128);
			} else if (color.equals("tan")) {
				mColor.setColor(210, 180, 140);
			} else if (color.equals("thistle")) {
				mColor.setColor(216, 191, 216);
			} else if (color.equals("tomato")) {
				mColor.setColor(255, 99, 71);
			} else if (color.equals("turquoise")) {
				mColor.setColor(64, 224, 208);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.equals("violet")) {
			// violet is matched exactly, like khaki; other v names reach the final else.
			mColor.setColor(238, 130, 238);
		} else if (color.startsWith("w")) {
			if (color.equals("white")) {
				mColor.setColor(255, 255, 255);
			} else if (color.equals("wheat")) {
				mColor.setColor(245, 222, 179);
			} else if (color.equals("whitesmoke")) {
				mColor.setColor(245, 245, 245);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else if (color.startsWith("y")) {
			if (color.equals("yellow")) {
				mColor.setColor(255, 255, 0);
			} else if (color.equals("yellowgreen")) {
				mColor.setColor(154, 205, 50);
			} else {
				mColor.setColor(0, 0, 0);
			}
		} else {
			// Reached by empty text, hex notation, and names starting with a letter that has no
			// group, such as e, j, q, u, x or z.
			mColor.setColor(0, 0, 0);
		}
		// A new ZLColor is built on each call, so a caller can change the one it gets without
		// affecting other callers.
		return mColor;
	}
}
