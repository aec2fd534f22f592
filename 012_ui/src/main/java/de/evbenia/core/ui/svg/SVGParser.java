/*
 * Converts SVG attribute and CSS text into values: lengths with units, viewBox rectangles, colors
 * or paint references, style rule sets and declarations, point lists as JavaFX path elements, and
 * transform lists as JavaFX transforms. All methods are static and keep no state beyond
 * precompiled regex patterns. Most scan the input with find from a moving position, so text
 * between matches is skipped without error. setStyle passes each recognized property to an
 * ElementBase setter, and getStyles builds one StyleElement per CSS rule through it.
 */
package de.evbenia.core.ui.svg;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.ui.svg.entities.ElementBase;
import de.evbenia.core.ui.svg.entities.PaintProperty;
import de.evbenia.core.ui.svg.entities.StyleElement;
import de.evbenia.core.ui.svg.entities.ViewBox;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Shear;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

public class SVGParser {

	/**
	 * Fully transparent black that stands for the SVG keyword none; StyleMapper compares paints
	 * against it with equals and then clears the fill or stroke to null.
	 */
	public static Color NONE = new Color(0, 0, 0, 0);
	
	/**
	 * Matches any run of digits, minus signs, dots and e, so a token such as 1e-3 is taken whole;
	 * a run that is not a valid double makes parseDouble throw a NumberFormatException that this
	 * class does not catch.
	 */
	private static Pattern numberPattern = Pattern.compile("([-\\d\\.e]+)");

	/**
	 * Takes the first number in the text and scales it by the unit that follows, compared as the
	 * exact remaining text; unknown or space-separated units leave the number as is, and no number
	 * at all gives 0. For example 10mm gives 10 * 3.543307 = 35.43307, 12pt gives 15, and 50%
	 * gives 0.5.
	 */
	public static double getNumber(String txt) {
		Matcher matcher = numberPattern.matcher(txt);
		double number = 0;
		int pos = 0;
		if (matcher.find()) {
			pos = matcher.end();
			number = Double.parseDouble(matcher.group(1));
			// Only a suffix counts as a unit; text before the number is ignored, so px10 reads as
			// plain 10.
			if (pos < txt.length()) {
				String unit = txt.substring(pos);
				if ("pt".equals(unit)) {
					number *= 1.25;
				} else if ("px".equals(unit)) {
					;
				} else if ("pc".equals(unit)) {
					number *= 15;
				} else if ("mm".equals(unit)) {
					number *= 3.543307;
				} else if ("cm".equals(unit)) {
					number *= 35.43307;
				} else if ("in".equals(unit)) {
					number *= 90;
				} else if ("%".equals(unit)) {
					number /= 100;
				}
			}
		}
		return number;
	}
	
	/**
	 * Expects four unsigned integers separated by whitespace; a minus sign or decimal point can
	 * stop the match, in which case getViewBox returns null.
	 */
	private static Pattern viewBoxPattern = Pattern.compile("(\\d+)[\\s ]+(\\d+)[\\s ]+(\\d+)[\\s ]+(\\d+)");
	
	public static ViewBox getViewBox(String txt) {
		Matcher matcher = viewBoxPattern.matcher(txt);
		ViewBox viewBox = null;
		if (matcher.find()) {
			viewBox = new ViewBox();
			viewBox.x = Integer.parseInt(matcher.group(1));
			viewBox.y = Integer.parseInt(matcher.group(2));
			viewBox.width = Integer.parseInt(matcher.group(3));
			viewBox.height = Integer.parseInt(matcher.group(4));
		}
		
		return viewBox;
	}

	private static Pattern colorPattern1 = Pattern.compile("#(\\p{XDigit}\\p{XDigit})(\\p{XDigit}\\p{XDigit})(\\p{XDigit}\\p{XDigit})");
	private static Pattern colorPattern2 = Pattern.compile("#(\\p{XDigit})(\\p{XDigit})(\\p{XDigit})");
	private static Pattern colorPattern3 = Pattern.compile("rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)");
	private static Pattern colorPattern4 = Pattern.compile("rgb\\(\\s*(\\d{1,3})%\\s*,\\s*(\\d{1,3})%\\s*,\\s*(\\d{1,3})%\\s*\\)");
	private static Pattern colorPattern5 = Pattern.compile("^(\\w+)$");
	private static Pattern colorPattern6 = Pattern.compile("url\\(#(\\w+)\\)");

	/**
	 * Tries the formats in a fixed order and returns on the first match: #rrggbb, #rgb, rgb() with
	 * integers, rgb() with percentages, a bare word, then url(#id), which yields a reference key
	 * instead of a color. The six-digit pattern must come first, because find would also match
	 * #rgb against the first three digits of #ff8800. Any exception, including an out-of-range
	 * component rejected by the Color constructor, gives null, as does text that fits no format.
	 */
	public static PaintProperty getColor(String txt) {
		try {
			Matcher matcher1 = colorPattern1.matcher(txt);
			if (matcher1.find()) {
				int r = Integer.parseInt(matcher1.group(1), 16);
				int g = Integer.parseInt(matcher1.group(2), 16);
				int b = Integer.parseInt(matcher1.group(3), 16);
				// For example #ff8800 gives r 255/255 = 1.0, g 136/255 ≈ 0.533 and b 0.
				return new PaintProperty(new Color(r / 255.0, g / 255.0, b / 255.0, 1));
			}
			Matcher matcher2 = colorPattern2.matcher(txt);
			if (matcher2.find()) {
				int r = Integer.parseInt(matcher2.group(1), 16);
				int g = Integer.parseInt(matcher2.group(2), 16);
				int b = Integer.parseInt(matcher2.group(3), 16);
				// Each single hex digit is divided by 15, so #f80 gives 1.0, 8/15 ≈ 0.533 and 0,
				// the same color as #ff8800.
				return new PaintProperty(new Color(r / 15.0, g / 15.0, b / 15.0, 1));
			}
			Matcher matcher3 = colorPattern3.matcher(txt);
			if (matcher3.find()) {
				int r = Integer.parseInt(matcher3.group(1));
				int g = Integer.parseInt(matcher3.group(2));
				// Up to three digits are accepted, so rgb(300,0,0) yields 300/255 > 1, which Color
				// rejects and the catch turns into null.
				int b = Integer.parseInt(matcher3.group(3));
				return new PaintProperty(new Color(r / 255.0, g / 255.0, b / 255.0, 1));
			}
			Matcher matcher4 = colorPattern4.matcher(txt);
			if (matcher4.find()) {
				int r = Integer.parseInt(matcher4.group(1));
				int g = Integer.parseInt(matcher4.group(2));
				int b = Integer.parseInt(matcher4.group(3));
				// Percentages map directly, rgb(50%,0%,100%) giving 0.5, 0 and 1.
				return new PaintProperty(new Color(r / 100.0, g / 100.0, b / 100.0, 1));
			}
			Matcher matcher5 = colorPattern5.matcher(txt);
			if (matcher5.find()) {
				String name = matcher5.group(1);
				// The bare-word pattern is anchored to the whole text; none maps to NONE, any
				// other word goes to RGB, and a failure there ends in the catch.
				if ("none".equals(name)) {
					return new PaintProperty(NONE);
				} else {
					return new PaintProperty(new RGB(name).asColor());
				}
			}			
			Matcher matcher6 = colorPattern6.matcher(txt);
			if (!matcher6.find()) {
				return null;
			}
			String ref = matcher6.group(1);
			return new PaintProperty(ref);			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A rule is one non-blank token followed by braces around declarations; because the selector
	 * cannot contain whitespace, only the last token before the brace becomes the key, so .a .b {
	 * ... } is stored under .b.
	 */
	private static Pattern ruleSetPattern = Pattern.compile("(\\S+?)\\s*\\{\\s*(.+?)\\s*\\}", Pattern.DOTALL);

	public static Map<String, StyleElement> getStyles(String txt) {
		Map<String, StyleElement> ruleSets = new HashMap<String, StyleElement>();
		Matcher matcher = ruleSetPattern.matcher(txt);
		String selector;
		String declarations;
		StyleElement style;
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
			selector = matcher.group(1);
			declarations = matcher.group(2);
			style = new StyleElement();
			setStyle(style, declarations);
			// A selector seen twice keeps only its later declarations, since put replaces the
			// earlier StyleElement.
			ruleSets.put(selector, style);
		}
		return ruleSets;
	}	
	
	/**
	 * Each declaration is property: value, ended by a semicolon or the end of the text, so the
	 * last one may omit its semicolon.
	 */
	private static Pattern declarationPattern = Pattern.compile("(\\S+?):\\s*(.+?)(;|\\z)");
	
	/**
	 * Applies declarations in text order, so a later one reaching the same setter overrides an
	 * earlier one; fill-opacity, opacity and stop-opacity all go to setOpacity, and stop-color
	 * goes to setFill. font-size is skipped silently, and any other unknown property is printed to
	 * standard output and skipped.
	 */
	public static void setStyle(ElementBase element, String txt) {
		Matcher matcher = declarationPattern.matcher(txt);
		String property, value;
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
			property = matcher.group(1);
			value = matcher.group(2);
			if ("fill".equals(property)) {
				element.setFill(value);
			} else if ("fill-opacity".equals(property)) {
				element.setOpacity(value);
			} else if ("fill-rule".equals(property)) {
				element.setFillRule(value);
			} else if ("opacity".equals(property)) {
				element.setOpacity(value);
			} else if ("stroke".equals(property)) {
				element.setStroke(value);
			} else if ("stroke-width".equals(property)) {
				element.setStrokeWidth(value);
			} else if ("stroke-linecap".equals(property)) {
				element.setStrokeLineCap(value);
			} else if ("stroke-linejoin".equals(property)) {
				element.setStrokeLineJoin(value);
			} else if ("stroke-miterlimit".equals(property)) {
				element.setStrokeMiterLimit(value);
			} else if ("stroke-dasharray".equals(property)) {
				element.setStrokeDashArray(value);
			} else if ("stroke-dashoffset".equals(property)) {
				element.setStrokeDashOffset(value);
			} else if ("stroke-opacity".equals(property)) {
				element.setStrokeOpacity(value);
			} else if ("stop-color".equals(property)) {
				element.setFill(value);
			} else if ("stop-opacity".equals(property)) {
				element.setOpacity(value);
			} else if ("font-size".equals(property)) {
				// unsupported
			} else {
				System.out.println("unsupported css declaration: " + property + ": " + value);
			}
		}
	}

	/**
	 * A number followed by whitespace, commas or the end of text, so 0,0 10,5 and 0 0 10 5 read
	 * the same.
	 */
	private static Pattern pointsPattern = Pattern.compile("([-\\d\\.e]+)\\s*(\\s+|,|\\z)+");
	
	/**
	 * Reads the numbers two at a time as x and y; the first pair becomes a MoveTo and every later
	 * pair a LineTo, so 0,0 10,5 20,0 yields MoveTo(0,0), LineTo(10,5), LineTo(20,0). A trailing
	 * unpaired number is dropped by the break, and empty text gives an empty list.
	 */
	public static List<PathElement> getPath(String txt) {
		List<PathElement> paths = new LinkedList<PathElement>();
		Matcher matcher = pointsPattern.matcher(txt);
		double x, y;
		int pos = 0;
		boolean firstTime = true;
		while(matcher.find(pos)) {
			x = Double.parseDouble(matcher.group(1));
			pos = matcher.end();
			if (!matcher.find(pos)) {
				break;
			}
			pos = matcher.end();
			y = Double.parseDouble(matcher.group(1));
			if (firstTime) {
				paths.add(new MoveTo(x, y));
				firstTime = false;
			} else {
				paths.add(new LineTo(x, y));
			}
		}
		return paths;
	}

	/**
	 * A transform is a name directly followed by a parenthesised parameter list; parameterPattern
	 * then splits the parameters on a space, a comma or the end.
	 */
	private static Pattern transformPattern = Pattern.compile("(\\S+?)\\((.+?)\\)", Pattern.DOTALL);
	private static Pattern parameterPattern = Pattern.compile("([-\\d\\.e]+?)\\s*( |,|\\z)");
	
	/**
	 * Keeps transforms in written order and skips names the private overload does not know;
	 * returns null rather than an empty list when nothing is recognized, so callers must check for
	 * null.
	 */
	public static List<Transform> getTransform(String txt) {
		List<Transform> transforms = new LinkedList<Transform>();
		Matcher matcher = transformPattern.matcher(txt);
		String fkt, params;
		Transform tr;
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
			fkt = matcher.group(1);
			params = matcher.group(2);
			tr = getTransform(fkt, params);
			if (tr != null) {
				transforms.add(tr);
			}
		}
		return (transforms.isEmpty() ? null : transforms);
	}

	/**
	 * Too few parameters make d.get throw IndexOutOfBoundsException, which neither this method nor
	 * the public getTransform catches.
	 */
	private static Transform getTransform(String key, String params) {
		Transform tr;
		if ("matrix".equals(key)) {
			List<Double> d = getNumberArray(params);
			// SVG lists matrix values column by column as a b c d e f, while Affine takes them row
			// by row, hence the index order 0, 2, 4, 1, 3, 5: x' = a*x + c*y + e and y' = b*x +
			// d*y + f.
			tr = new Affine(d.get(0), d.get(2), d.get(4), 
							d.get(1), d.get(3), d.get(5));
			return tr;
		} else if ("rotate".equals(key)) {
			// With two parameters the second is ignored and the rotation is about the origin.
			List<Double> d = getNumberArray(params);
			// the rotation center is optional
			tr = d.size() < 3 ? new Rotate(d.get(0)) : new Rotate(d.get(0), d.get(1), d.get(2));
			return tr;
		} else if ("translate".equals(key)) {
			List<Double> d = getNumberArray(params);
			// A missing y offset defaults to 0, so translate(5) moves only along x.
			tr = new Translate(d.get(0), d.size() == 1 ? 0.0 : d.get(1));
			return tr;
		} else if ("scale".equals(key)) {
			List<Double> d = getNumberArray(params);
			// A missing y factor repeats x, so scale(2) becomes Scale(2, 2).
			tr = new Scale(d.get(0), d.size() == 1 ? d.get(0) : d.get(1));
			return tr;
		} else if ("skewX".equals(key)) {
			List<Double> d = getNumberArray(params);
			// Skew angles are in degrees and become a shear factor through their tangent, so
			// skewX(45) gives Shear(1, 0).
			tr = new Shear(Math.tan(Math.toRadians(d.get(0))), 0);
			return tr;
		} else if ("skewY".equals(key)) {
			List<Double> d = getNumberArray(params);
			tr = new Shear(0, Math.tan(Math.toRadians(d.get(0))));
			return tr;
		}
		return null;
	}

	/**
	 * Collects every number in order, for example 1, 2 3 gives [1.0, 2.0, 3.0]; text without
	 * numbers gives an empty list.
	 */
	public static List<Double> getNumberArray(String txt) {
		List<Double> list = new LinkedList<Double>();
		Matcher matcher = parameterPattern.matcher(txt);
		for (int pos = 0; matcher.find(pos); pos = matcher.end()) {
			list.add(Double.parseDouble(matcher.group(1)));
		}
		return list;
	}
}
