/*
 * Builds a JavaFX Group tree from an SVG stream: loadSvgDocument parses it into element objects
 * through SVGMemento, then handle walks them depth-first. Shape and g elements become nodes added
 * under parentNode, which handle swaps for a g element's own Group while its children are visited
 * and restores afterwards, while the groups list holds the enclosing g elements so style lookups
 * can fall back to them. Shapes inside defs are kept in templates instead of being drawn.
 * Gradients collect their stop children and are stored in paints by id once those children are
 * done, where setStyleValue later resolves references. No field is reset between calls, so a
 * second loadSvg on the same instance adds to the same Group.
 */
package de.evbenia.core.ui.svg;

import de.evbenia.core.ui.svg.entities.CircleElement;
import de.evbenia.core.ui.svg.entities.DefsElement;
import de.evbenia.core.ui.svg.entities.ElementBase;
import de.evbenia.core.ui.svg.entities.EllipseElement;
import de.evbenia.core.ui.svg.entities.GElement;
import de.evbenia.core.ui.svg.entities.LineElement;
import de.evbenia.core.ui.svg.entities.LinearGradientElement;
import de.evbenia.core.ui.svg.entities.PathElement;
import de.evbenia.core.ui.svg.entities.PolyLineElement;
import de.evbenia.core.ui.svg.entities.PolygonElement;
import de.evbenia.core.ui.svg.entities.RadialGradientElement;
import de.evbenia.core.ui.svg.entities.RectElement;
import de.evbenia.core.ui.svg.entities.SVGElement;
import de.evbenia.core.ui.svg.entities.StopElement;
import de.evbenia.core.ui.svg.entities.StyleElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Path;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Transform;

public class SvgLoader {

	/**
	 * CSS rules keyed by selector, either ".class" or the lower-case element name; null until a
	 * text/css style element is met, hence the null check in handleCommon.
	 */
	private Map<String, StyleElement> styles;
	/**
	 * Built gradients keyed by element id; an entry appears only after the gradient's stops are
	 * handled, so a reference to a gradient that comes later in the document finds nothing.
	 */
	private Map<String, Paint> paints = new HashMap<String, Paint>();
	/**
	 * Shape elements met inside defs, keyed by id, instead of being turned into nodes.
	 */
	private Map<String, ElementBase> templates = new HashMap<String, ElementBase>();
	/**
	 * Group that new nodes are added to; starts as the root that loadSvg returns and is replaced
	 * by each g element's Group while its children are handled.
	 */
	private Group parentNode = new Group();
	/**
	 * Gradient that receives the stop children met while it is being handled; reset to null after
	 * it.
	 */
	private LinearGradientElement gradientElement = null;
	/**
	 * Enclosing g elements, outermost first and innermost last.
	 */
	private final LinkedList<GElement> groups = new LinkedList<GElement>();
	/**
	 * True while the children of a defs element are handled, which makes handleCommon store shapes
	 * rather than draw them.
	 */
	private boolean defMode;

	/**
	 * Returns the root Group, which stays empty when the stream could not be read.
	 */
	public Group loadSvg(final InputStream svgFile) {
		SVGElement document = loadSvgDocument(svgFile);
		if (document != null) {
			handle(document);
		}
		return parentNode;
	}

	/**
	 * Prints the IOException and returns null; the cast requires the parsed root to be an
	 * SVGElement.
	 */
	SVGElement loadSvgDocument(final InputStream svgFile) {
		SVGMemento memento = new SVGMemento();
		try {
			return (SVGElement) memento.loadAndInstantiate(svgFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Handle the element and recursively handle the children.
	 * 
	 * @param element
	 *            the element to be handled.
	 */
	void handle(ElementBase element) {
		// Saved so the parent active before this element is restored at the end, whichever branch
		// replaced it.
		Group par = parentNode;

		if (element instanceof SVGElement) {
			parentNode.setId(element.id);
		} else if (element instanceof RectElement) {
			handleCommon(element);
		} else if (element instanceof CircleElement) {
			handleCommon(element);
		} else if (element instanceof EllipseElement) {
			handleCommon(element);
		} else if (element instanceof LineElement) {
			handleCommon(element);
		} else if (element instanceof PolyLineElement) {
			handleCommon(element);
		} else if (element instanceof PolygonElement) {
			handleCommon(element);
		} else if (element instanceof PathElement) {
			handleCommon(element);
		} else if (element instanceof GElement) {
			// The g element's Group becomes the parent of its children, and the element stays on
			// the groups list as a style fallback until its children are done.
			Group group = (Group) handleCommon(element);
			parentNode = group;
			groups.add((GElement) element);
		} else if (element instanceof DefsElement) {
			defMode = true;
		} else if (element instanceof StyleElement) {
			StyleElement style = (StyleElement) element;
			if ("text/css".equals(style.type)) {
				// Replaces any rules read from an earlier style element.
				styles = SVGParser.getStyles(style.text);
			}
		} else if (element instanceof RadialGradientElement) {
			gradientElement = (RadialGradientElement) element;
		} else if (element instanceof LinearGradientElement) {
			gradientElement = (LinearGradientElement) element;
		} else if (element instanceof StopElement) {
			// Relies on the stop sitting inside a gradient that set gradientElement.
			gradientElement.addStop(((StopElement) element).getStop());
		}

		for (ElementBase child : element.children) {
			handle(child);
		}

		// Runs after the children so that every stop has been added before the paint is built.
		if ((element instanceof RadialGradientElement)
				|| (element instanceof LinearGradientElement)) {
			LinearGradientElement grad = (LinearGradientElement) element;
			if (grad.href != null) {
				// The referenced gradient must already be in paints, so it must come earlier in
				// the document; a missing or non-linear parent leaves this gradient unchanged.
				grad.setParentGradient(paints.get(grad.href));
			}
			// We also handle radial gradients with this.
			paints.put(element.id, grad.getGradient());
			gradientElement = null;
		}

		if (element instanceof DefsElement) {
			defMode = false;
		}

		if (element instanceof GElement) {
			groups.removeLast();
		}

		parentNode = par;
	}

	/**
	 * In defs mode only records the element and returns null; otherwise creates the node, applies
	 * opacity, transforms and, for shapes, the fill and stroke properties, then adds it to the
	 * current parent.
	 */
	private Node handleCommon(ElementBase element) {
		if (defMode) {
			templates.put(element.id, element);
			return null;
		} else {
			String selector = null;

			if (element.clazz != null) {
				// For example a class of "icon" gives ".icon", while a CircleElement without a
				// class gives "circle".
				selector = new StringBuilder(".").append(element.clazz)
						.toString();
			} else {
				selector = element.getClass().getSimpleName();
				selector = selector.substring(0,
						selector.indexOf("Element")).toLowerCase();
			}

			StyleElement style = (styles != null) ? styles.get(selector) : null;

			Node node = element.createNode();
			node.setId(element.id);
			// Opacity goes on every node, groups included, while the fill and stroke setters below
			// only apply to shapes.
			setStyleValue(element, style, node, new StyleMapper.OpacitySetter());

			List<Transform> transformations = element.transformations;
			if (transformations != null) {
				node.getTransforms().addAll(transformations);
			}

			if (node instanceof Shape) {
				Shape shape = (Shape) node;
				setStyleValue(element, style, shape, new StyleMapper.FillSetter());
				setStyleValue(element, style, shape, new StyleMapper.StrokeSetter());
				setStyleValue(element, style, shape, new StyleMapper.StrokeWidthSetter());
				setStyleValue(element, style, shape, new StyleMapper.StrokeLineCapSetter());
				setStyleValue(element, style, shape, new StyleMapper.StrokeLineJoinSetter());
				setStyleValue(element, style, shape,
						new StyleMapper.StrokeMiterLimitSetter());
				setStyleValue(element, style, shape,
						new StyleMapper.StrokeDashArraySetter());
				setStyleValue(element, style, shape,
						new StyleMapper.StrokeDashOffsetSetter());

				// Fill rule is applied only to Path and SVGPath nodes.
				if ((shape instanceof Path) || (shape instanceof SVGPath)) {
					setStyleValue(element, style, shape, new StyleMapper.FillRuleSetter());
				}
			}

			parentNode.getChildren().add(node);
			return node;
		}
	}

	/**
	 * Takes the first value that differs from the setter's default, looking at the element itself
	 * (or its referenced paint), then the CSS rule for its selector, then enclosing groups from
	 * innermost outwards; when every source gives the default the node is left untouched.
	 */
	private <R> void setStyleValue(final ElementBase element,
			final StyleElement style, final Node shape,
			final StyleMapper.ISetter<R> setter) {

		R value = setter.getValue(element);
		R deflt = setter.getDefault(element);

		String key = setter.getReferenceKey(element);
		if (key != null) {
			// A reference key replaces the element's own value only when that value is missing or
			// equal to the default; the unchecked cast requires the setter's type to match the
			// Paint stored in paints.
			if ((value == null) || Objects.equals(value, deflt)) {
				value = (R) paints.get(key);
			}
		}

		boolean found = false;

		if (!Objects.equals(value, deflt)) {
			found = true;
		}

		// Do not overwrite style properties by defaults.
		if (!found) {
			if (style != null) {
				value = setter.getValue(style);
				if (!Objects.equals(value, deflt)) {
					found = true;
				}
			}
		}

		if (!found) {
			// Starts at the end of the list so the innermost enclosing group is asked first.
			ListIterator<GElement> iterator = groups
					.listIterator(groups.size());
			while (iterator.hasPrevious()) {
				GElement group = iterator.previous();
				value = setter.getValue(group);
				if (!Objects.equals(value, deflt)) {
					found = true;
					break;
				}
			}
		}

		if (found) {
			setter.setValue(shape, element, value);
		}
	}

}
