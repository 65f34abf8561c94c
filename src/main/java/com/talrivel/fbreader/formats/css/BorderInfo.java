/*
 * Holds the four per-side border styles, widths and colors parsed from CSS border properties, and
 * can merge another BorderInfo's set values into itself. The map-based setter runs style, width
 * and color parsing in that order. Each helper expands its shorthand property first and then
 * applies the per-side properties, so a side-specific value wins. Unset state is -1 for a style,
 * null for a width and white for a color, and the merge relies on those markers to skip values the
 * source never set.
 */
package com.talrivel.fbreader.formats.css;

import com.talrivel.fbreader.formats.util.MiscUtil;
import com.talrivel.zlibrary.core.util.ZLColor;

import java.util.Map;

/**
 * css 标签 border-*
 */
public class BorderInfo {
	/**
	 * Flag with only a getter and setter here; nothing in this class reads it.
	 */
	private boolean isElement = false;

	/**
	 * -1 marks a side whose style was never set; parsed values are BorderStyle codes from 0
	 * upward, which is why the merge copies only values >= 0.
	 */
	private short borderTopStyleOption = -1;
	private short borderRightStyleOption = -1;
	private short borderBottomStyleOption = -1;
	private short borderLeftStyleOption = -1;

	/**
	 * Widths are kept as CSS length strings such as "3px"; null means unset, and the merge skips
	 * null or empty ones.
	 */
	private String borderTopWidthOption = null;
	private String borderRightWidthOption = null;
	private String borderBottomWidthOption = null;
	private String borderLeftWidthOption = null;

	/**
	 * Each side starts with its own white ZLColor instance; the map parser updates these objects
	 * through setColor rather than replacing them.
	 */
	private ZLColor borderTopColorOption = new ZLColor(255, 255, 255);
	private ZLColor borderRightColorOption = new ZLColor(255, 255, 255);
	private ZLColor borderBottomColorOption = new ZLColor(255, 255, 255);
	private ZLColor borderLeftColorOption = new ZLColor(255, 255, 255);
	/**
	 * Reference white used only by the merge: a source color equal to it counts as unset and is
	 * not copied.
	 */
	private final ZLColor dafaultColor = new ZLColor(255, 255, 255);

	public BorderInfo() {
	}

	public BorderInfo(Map<String, String> valueMap) {
		this.setBorderInfo(valueMap);
	}

	/**
	 * Inside each helper the per-side properties are read after the shorthand, so "border-style:
	 * solid" with "border-left-style: dashed" leaves top, right and bottom solid and left dashed.
	 */
	public void setBorderInfo(Map<String, String> valueMap) {
		this.setBorderStyle(valueMap);
		this.setBorderWidth(valueMap);
		this.setBorderColor(valueMap);
	}

	/**
	 * Overlays only the values the source has set and leaves this object's other sides untouched;
	 * a null source does nothing. Copied colors are assigned by reference, so both objects then
	 * hold the same ZLColor instance.
	 */
	public void setBorderInfo(BorderInfo borderInfo) {
		if (borderInfo != null) {
			short top_style = borderInfo.getBorderTopStyleOption();
			if (top_style >= 0) {
				this.borderTopStyleOption = top_style;
			}
			short right_style = borderInfo.getBorderRightStyleOption();
			if (right_style >= 0) {
				this.borderRightStyleOption = right_style;
			}
			short bottom_style = borderInfo.getBorderBottomStyleOption();
			if (bottom_style >= 0) {
				this.borderBottomStyleOption = bottom_style;
			}
			short left_style = borderInfo.getBorderLeftStyleOption();
			if (left_style >= 0) {
				this.borderLeftStyleOption = left_style;
			}
			String top_width = borderInfo.getBorderTopWidthOption();
			if (top_width != null && top_width.length() > 0) {
				this.borderTopWidthOption = top_width;
			}
			String right_width = borderInfo.getBorderRightWidthOption();
			if (right_width != null && right_width.length() > 0) {
				this.borderRightWidthOption = right_width;
			}
			String bottom_width = borderInfo.getBorderBottomWidthOption();
			if (bottom_width != null && bottom_width.length() > 0) {
				this.borderBottomWidthOption = bottom_width;
			}
			String left_width = borderInfo.getBorderLeftWidthOption();
			if (left_width != null && left_width.length() > 0) {
				this.borderLeftWidthOption = left_width;
			}
			ZLColor top_color = borderInfo.getBorderTopColorOption();
			if (top_color != null && !top_color.equals(dafaultColor)
					&& !borderTopColorOption.equals(top_color)) {
				this.borderTopColorOption = top_color;
			}
			ZLColor right_color = borderInfo.getBorderRightColorOption();
			if (right_color != null && !right_color.equals(dafaultColor)
					&& !borderRightColorOption.equals(right_color)) {
				this.borderRightColorOption = right_color;
			}
			ZLColor bottom_color = borderInfo.getBorderBottomColorOption();
			if (bottom_color != null && !bottom_color.equals(dafaultColor)
					&& !borderBottomColorOption.equals(bottom_color)) {
				this.borderBottomColorOption = bottom_color;
			}
			ZLColor left_color = borderInfo.getBorderLeftColorOption();
			if (left_color != null && !left_color.equals(dafaultColor)
					&& !borderLeftColorOption.equals(left_color)) {
				this.borderLeftColorOption = left_color;
			}
		}
	}

	private void setBorderStyle(Map<String, String> valueMap) {
		String border = valueMap.get("border-style");
		if (border != null && border.length() > 0) {
			// Splitting on runs of spaces gives tokens mapped as in CSS: one covers all sides, two
			// cover top/bottom and right/left, three cover top, right/left and bottom, and four go
			// clockwise from top; five or more tokens set nothing.
			String[] m = border.split(" +");
			int length = m.length;
			if (length == 1) {
				short style = getStyle(m[0]);
				setStyle(style, style, style, style);
			} else if (length == 2) {
				short style1 = getStyle(m[0]);
				short style2 = getStyle(m[1]);
				setStyle(style1, style2, style1, style2);
			} else if (length == 3) {
				// With three values the middle token covers both right and left, e.g. "solid
				// dotted dashed" gives top solid, right and left dotted, bottom dashed.
				short style = getStyle(m[1]);
				setStyle(getStyle(m[0]), style, getStyle(m[2]), style);
			} else if (length == 4) {
				setStyle(getStyle(m[0]), getStyle(m[1]), getStyle(m[2]),
						getStyle(m[3]));
			}
		}
		// Side-specific style properties override whatever the shorthand set above.
		String bordertop = valueMap.get("border-top-style");
		if (bordertop != null && bordertop.length() > 0) {
			borderTopStyleOption = getStyle(bordertop);
		}
		String borderright = valueMap.get("border-right-style");
		if (borderright != null && borderright.length() > 0) {
			borderRightStyleOption = getStyle(borderright);
		}
		String borderbottom = valueMap.get("border-bottom-style");
		if (borderbottom != null && borderbottom.length() > 0) {
			borderBottomStyleOption = getStyle(borderbottom);
		}
		String borderleft = valueMap.get("border-left-style");
		if (borderleft != null && borderleft.length() > 0) {
			borderLeftStyleOption = getStyle(borderleft);
		}
	}

	private void setBorderWidth(Map<String, String> valueMap) {
		String borderwidth = valueMap.get("border-width");
		if (borderwidth != null && borderwidth.length() > 0) {
			// Same one-to-four expansion as the style shorthand, e.g. "thin 2px" gives top and
			// bottom 1px, right and left 2px.
			String[] m = borderwidth.split(" +");
			int length = m.length;
			if (length == 1) {
				String width = getWidth(m[0]);
				setWidth(width, width, width, width);
			} else if (length == 2) {
				String width1 = getWidth(m[0]);
				String width2 = getWidth(m[1]);
				setWidth(width1, width2, width1, width2);
			} else if (length == 3) {
				String width = getWidth(m[1]);
				setWidth(getWidth(m[0]), width, getWidth(m[2]), width);
			} else if (length == 4) {
				setWidth(getWidth(m[0]), getWidth(m[1]), getWidth(m[2]),
						getWidth(m[3]));
			}
		}
		String bordertop = valueMap.get("border-top-width");
		if (bordertop != null && bordertop.length() > 0) {
			borderTopWidthOption = getWidth(bordertop);
		}
		String borderright = valueMap.get("border-right-width");
		if (borderright != null && borderright.length() > 0) {
			borderRightWidthOption = getWidth(borderright);
		}
		String borderbottom = valueMap.get("border-bottom-width");
		if (borderbottom != null && borderbottom.length() > 0) {
			borderBottomWidthOption = getWidth(borderbottom);
		}
		String borderleft = valueMap.get("border-left-width");
		if (borderleft != null && borderleft.length() > 0) {
			borderLeftWidthOption = getWidth(borderleft);
		}
	}

	/**
	 * Unlike style and width, the color shorthand is parsed as a single color and is not split
	 * into per-side values.
	 */
	private void setBorderColor(Map<String, String> valueMap) {
		String bordercolor = valueMap.get("border-color");
		if (bordercolor != null && bordercolor.length() > 0) {
			// The one parsed color is pushed into all four side objects.
			ZLColor color = MiscUtil.getColor(bordercolor);
			borderTopColorOption.setColor(color);
			borderRightColorOption.setColor(color);
			borderBottomColorOption.setColor(color);
			borderLeftColorOption.setColor(color);
		}
		String bordertop = valueMap.get("border-top-color");
		if (bordertop != null && bordertop.length() > 0) {
			borderTopColorOption.setColor(MiscUtil.getColor(bordertop));
		}
		String borderright = valueMap.get("border-right-color");
		if (borderright != null && borderright.length() > 0) {
			borderRightColorOption.setColor(MiscUtil.getColor(borderright));
		}
		String borderbottom = valueMap.get("border-bottom-color");
		if (borderbottom != null && borderbottom.length() > 0) {
			borderBottomColorOption.setColor(MiscUtil.getColor(borderbottom));
		}
		String borderleft = valueMap.get("border-left-color");
		if (borderleft != null && borderleft.length() > 0) {
			borderLeftColorOption.setColor(MiscUtil.getColor(borderleft));
		}
	}

	/**
	 * Case-insensitive keyword lookup; an unknown word such as "wavy" falls back to NONE, which
	 * the merge then treats as a set value.
	 */
	private short getStyle(String str) {
		short style = BorderStyle.NONE;
		String s = str.toLowerCase();
		if (s.equals("none")) {
			style = BorderStyle.NONE;
		} else if (s.equals("dotted")) {
			style = BorderStyle.DOTTED;
		} else if (s.equals("dashed")) {
			style = BorderStyle.DASHED;
		} else if (s.equals("solid")) {
			style = BorderStyle.SOLID;
		} else if (s.equals("double")) {
			style = BorderStyle.DOUBLE;
		} else if (s.equals("hidden")) {
			style = BorderStyle.HIDDEN;
		} else if (s.equals("groove")) {
			style = BorderStyle.GROOVE;
		} else if (s.equals("ridge")) {
			style = BorderStyle.RIDGE;
		} else if (s.equals("inset")) {
			style = BorderStyle.INSET;
		} else if (s.equals("outset")) {
			style = BorderStyle.OUTSET;
		}
		return style;
	}

	/**
	 * Maps the keywords thin, medium and thick to 1px, 3px and 6px; any other value comes back
	 * lowercased but otherwise as given, so "2PX" becomes "2px".
	 */
	private String getWidth(String str) {
		String width = str.toLowerCase();
		if (width.equals("thin")) {
			width = "1px";
		} else if (width.equals("medium")) {
			width = "3px";
		} else if (width.equals("thick")) {
			width = "6px";
		}
		return width;
	}

	/**
	 * Sets all four sides at once, in CSS clockwise order: top, right, bottom, left.
	 */
	private void setStyle(short top, short right, short bottom, short left) {
		this.borderTopStyleOption = top;
		this.borderRightStyleOption = right;
		this.borderBottomStyleOption = bottom;
		this.borderLeftStyleOption = left;
	}

	private void setWidth(String top, String right, String bottom, String left) {
		this.borderTopWidthOption = top;
		this.borderRightWidthOption = right;
		this.borderBottomWidthOption = bottom;
		this.borderLeftWidthOption = left;
	}

	public short getBorderTopStyleOption() {
		return borderTopStyleOption;
	}

	public short getBorderRightStyleOption() {
		return borderRightStyleOption;
	}

	public short getBorderBottomStyleOption() {
		return borderBottomStyleOption;
	}

	public short getBorderLeftStyleOption() {
		return borderLeftStyleOption;
	}

	public String getBorderTopWidthOption() {
		return borderTopWidthOption;
	}

	public String getBorderRightWidthOption() {
		return borderRightWidthOption;
	}

	public String getBorderBottomWidthOption() {
		return borderBottomWidthOption;
	}

	public String getBorderLeftWidthOption() {
		return borderLeftWidthOption;
	}

	public ZLColor getBorderTopColorOption() {
		return borderTopColorOption;
	}

	public ZLColor getBorderRightColorOption() {
		return borderRightColorOption;
	}

	public ZLColor getBorderBottomColorOption() {
		return borderBottomColorOption;
	}

	public ZLColor getBorderLeftColorOption() {
		return borderLeftColorOption;
	}

	public boolean isElement() {
		return isElement;
	}

	public void setElement(boolean isElement) {
		this.isElement = isElement;
	}

	/**
	 * Debug text listing all twelve options; the color fields never hold null, since they start as
	 * instances and the merge copies only non-null colors.
	 */
	@Override
	public String toString() {
		String str = "";
		str += "borderTopStyleOption:" + borderTopStyleOption + "  ";
		str += "borderRightStyleOption:" + borderRightStyleOption + "  ";
		str += "borderBottomStyleOption:" + borderBottomStyleOption + "  ";
		str += "borderLeftStyleOption:" + borderLeftStyleOption + "  ";

		str += "borderTopWidthOption:" + borderTopWidthOption + "  ";
		str += "borderRightWidthOption:" + borderRightWidthOption + "  ";
		str += "borderBottomWidthOption:" + borderBottomWidthOption + "  ";
		str += "borderLeftWidthOption:" + borderLeftWidthOption + "  ";

		str += "borderTopColorOption:" + borderTopColorOption.toString() + "  ";
		str += "borderRightColorOption:" + borderRightColorOption.toString() + "  ";
		str += "borderBottomColorOption:" + borderBottomColorOption.toString() + "  ";
		str += "borderLeftColorOption:" + borderLeftColorOption.toString() + "  ";

		return str;
	}
}
