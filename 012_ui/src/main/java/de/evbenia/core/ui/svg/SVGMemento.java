/*
 * Builds the schema of SVG elements and attributes that the XMLMemento base works from, returned
 * by init as a tree of NodeDefinition objects rooted at svg. Each element name is tied to an
 * entity class through valueClass and registered on its parent under the name children. Each
 * attribute is declared by name, with a second name where the entity uses a different one, such as
 * class paired with clazz. init assembles the tree from the helper methods: defs gets style and
 * gradient definitions, shapes are attached to svg, g and defs, and one g definition is shared by
 * svg and defs.
 */
package de.evbenia.core.ui.svg;

import de.evbenia.core.ui.svg.entities.CircleElement;
import de.evbenia.core.ui.svg.entities.DefsElement;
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
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;

public class SVGMemento extends XMLMemento {

	@Override
	protected NodeDefinition init() {
		// The root maps to SVGElement and takes only the four sizing attributes below, none of the
		// shared styling attributes.
		NodeDefinition root = new NodeDefinition("svg", SVGElement.class);

		root.addAttribute("id");
		root.addAttribute("width");
		root.addAttribute("height");
		root.addAttribute("viewBox");
		
		// defs is created first so that the same object can receive the g definition later in this
		// method.
		NodeDefinition defsNode = root.addNode("defs", "children");
		addDefsMembers(defsNode);
		addElementMembers(root);
		
		// The g definition is built once and reused: it is added to root here and to defs further
		// down, so both parents share one object and any change to it shows under both.
		NodeDefinition gNode = root.addNode("g", "children");
		gNode.valueClass = GElement.class;
		gNode.makeIterative("children");
		addCommonAttributes(gNode);
		addElementMembers(gNode);
		
		// Adding the g built above, rather than a new one, keeps defs and root sharing one g
		// definition.
		defsNode.addNode(gNode);
		addElementMembers(defsNode);
		return root;
	}

	/**
	 * Sets defs to DefsElement and adds its non-shape children: a style node whose CDATA content
	 * is declared under the name text, and linear and radial gradients that differ in geometry
	 * attributes and take their remaining members from addCommonGradientMembers.
	 */
	private void addDefsMembers(NodeDefinition defsNode) {
		defsNode.valueClass = DefsElement.class;
		NodeDefinition styleNode = defsNode.addNode("style", "children");
		styleNode.valueClass = StyleElement.class;
		styleNode.addAttribute("type");
		styleNode.addCData("text");

		NodeDefinition lGradNode = defsNode.addNode("linearGradient", "children");
		lGradNode.valueClass = LinearGradientElement.class;
		lGradNode.addAttribute("x1");
		lGradNode.addAttribute("y1");
		lGradNode.addAttribute("x2");
		lGradNode.addAttribute("y2");
		addCommonGradientMembers(lGradNode);
		
		NodeDefinition rGradNode = defsNode.addNode("radialGradient", "children");
		rGradNode.valueClass = RadialGradientElement.class;
		rGradNode.addAttribute("cx");
		rGradNode.addAttribute("cy");
		rGradNode.addAttribute("r");
		rGradNode.addAttribute("fx");
		rGradNode.addAttribute("fy");
		addCommonGradientMembers(rGradNode);
	}

	/**
	 * Adds the seven basic shape definitions to any parent; protected, so a subclass can call or
	 * extend it. Each shape gets its geometry attributes first and then the shared styling set;
	 * polyline and polygon both carry a points string, and path a d string.
	 */
	protected void addElementMembers(NodeDefinition parentNode) {
		NodeDefinition rectNode = parentNode.addNode("rect", "children");
		rectNode.valueClass = RectElement.class;
		rectNode.addAttribute("x");
		rectNode.addAttribute("y");
		rectNode.addAttribute("width");
		rectNode.addAttribute("height");
		rectNode.addAttribute("rx");
		rectNode.addAttribute("ry");
		addCommonAttributes(rectNode);

		NodeDefinition circleNode = parentNode.addNode("circle", "children");
		circleNode.valueClass = CircleElement.class;
		circleNode.addAttribute("cx");
		circleNode.addAttribute("cy");
		circleNode.addAttribute("r");
		addCommonAttributes(circleNode);
		
		NodeDefinition ellipseNode = parentNode.addNode("ellipse", "children");
		ellipseNode.valueClass = EllipseElement.class;
		ellipseNode.addAttribute("cx");
		ellipseNode.addAttribute("cy");
		ellipseNode.addAttribute("rx");
		ellipseNode.addAttribute("ry");
		addCommonAttributes(ellipseNode);
		
		NodeDefinition lineNode = parentNode.addNode("line", "children");
		lineNode.valueClass = LineElement.class;
		lineNode.addAttribute("x1");
		lineNode.addAttribute("y1");
		lineNode.addAttribute("x2");
		lineNode.addAttribute("y2");
		addCommonAttributes(lineNode);
		
		NodeDefinition plineNode = parentNode.addNode("polyline", "children");
		plineNode.valueClass = PolyLineElement.class;
		plineNode.addAttribute("points");
		addCommonAttributes(plineNode);
		
		NodeDefinition polygonNode = parentNode.addNode("polygon", "children");
		polygonNode.valueClass = PolygonElement.class;
		polygonNode.addAttribute("points");
		addCommonAttributes(polygonNode);
		
		NodeDefinition pathNode = parentNode.addNode("path", "children");
		pathNode.valueClass = PathElement.class;
		pathNode.addAttribute("d");
		addCommonAttributes(pathNode);
	}

	/**
	 * Gradients and their stops take id, class and style but not the fill and stroke set;
	 * gradientTransform is paired with transform and xlink:href with href.
	 */
	private void addCommonGradientMembers(NodeDefinition node) {
		node.addAttribute("id");
		node.addAttribute("class", "clazz");
		node.addAttribute("style");
		node.addAttribute("gradientTransform", "transform");
		node.addAttribute("xlink:href","href");
		node.addAttribute("gradientUnits");
		node.addAttribute("spreadMethod");

		// Each gradient gets its own stop definition; stop-color and stop-opacity are paired with
		// fill and opacity, the same mapping SVGParser.setStyle applies to these names inside a
		// style attribute.
		NodeDefinition stopNode = node.addNode("stop", "children");
		stopNode.valueClass = StopElement.class;
		stopNode.addAttribute("id");
		stopNode.addAttribute("class", "clazz");
		stopNode.addAttribute("style");
		stopNode.addAttribute("offset");
		stopNode.addAttribute("stop-color", "fill");
		stopNode.addAttribute("stop-opacity", "opacity");
	}

	/**
	 * The styling attributes shared by g and every shape; hyphenated names are paired with
	 * camel-case ones such as strokeWidth, while id, style, transform, fill and stroke keep one
	 * name.
	 */
	private void addCommonAttributes(NodeDefinition node) {
		node.addAttribute("id");
		node.addAttribute("class", "clazz");
		node.addAttribute("style");
		node.addAttribute("transform");
		
		node.addAttribute("fill");
		node.addAttribute("fill-opacity", "fillOpacity");

		node.addAttribute("stroke");
		node.addAttribute("stroke-width", "strokeWidth");
		node.addAttribute("stroke-linecap", "strokeLinecap");
		node.addAttribute("stroke-linejoin", "strokeLinejoin");
		node.addAttribute("stroke-miterlimit", "strokeMiterlimit");
		node.addAttribute("stroke-dasharray", "strokeDasharray");
		node.addAttribute("stroke-dashoffset", "strokeDashoffset");
		node.addAttribute("stroke-opacity", "strokeOpacity");
	}

}
