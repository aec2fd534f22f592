/*
 * Defines the XML tree that the XMLMemento base uses to read and write a report. The root "report"
 * tag maps to ReportDescription, and its child tags fill its lists of sections, groups and
 * variables. init builds this NodeDefinition tree. initSection supplies what the root and every
 * section share, and initGrid supplies the grid part.
 */
package de.evbenia.views.forms.old.entities;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * Providing the tree structure of a form to read from/write to a memento model.
 */
public class ReportDescriptionMemento extends XMLMemento {

	/**
	 * On load, this is filled if it was given; otherwise it holds the instance created for the
	 * root tag.
	 */
	private ReportDescription desc;
	
	/**
	 * Create a memento for the given report description.
	 * @param desc Report description to fill, or <code>null</code> to create a new one on load.
	 */
	public ReportDescriptionMemento(ReportDescription desc) {
		this.desc = desc;
	}
	
	protected NodeDefinition init() {
		NodeDefinition rootNode = new NodeDefinition("report", ReportDescription.class) {
			@Override
			protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
				// Returning the given description lets a load fill an existing object. Storing the
				// new instance keeps it reachable through this memento.
				if (desc != null) return desc;
				else return desc = (ReportDescription)super.createRootInstance(clazz);
			}
		};
		
		// ReportDescription extends SectionDescription, so the root tag takes every section
		// attribute and child list.
		initSection(rootNode);
		
		rootNode.addAttribute("format");

		// Nested "section" tags get the same attributes and children as the root and go into the
		// sections list.
		NodeDefinition sectionNode = rootNode.addNode("section", "sections");
		initSection(sectionNode);
		sectionNode.makeIterative("sections");

		// "ids" pairs with GroupDescription's getIds/setIds, which join and split ids with ", ".
		NodeDefinition node = rootNode.addNode("group", "groups");
		node.addAttribute("id");
		node.addAttribute("ids");

		NodeDefinition varNode = rootNode.addNode("variable", "variables");
		varNode.addAttribute("name");
		varNode.addAttribute("type");
		varNode.addAttribute("path");

		return rootNode;
	}
	
	/**
	 * Attribute names match the public fields of the description classes; id, x, y, w and h come
	 * from WidgetDescription and path from RuledDescription.
	 */
	private void initSection(NodeDefinition parentNode) {
		parentNode.addAttribute("id");
		parentNode.addAttribute("x");
		parentNode.addAttribute("y");
		parentNode.addAttribute("w");
		parentNode.addAttribute("h");
		parentNode.addAttribute("path");

		NodeDefinition node = parentNode.addNode("label", "labels");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("w");
		node.addAttribute("h");
		node.addAttribute("text");
		node.addAttribute("height");
		node.addAttribute("style");
		node.addAttribute("textColor");
		node.addAttribute("bgColor");
		node.addAttribute("hAlignment");
		node.addAttribute("vAlignment");

		// Ruled labels add path, multiline and format to the plain label attributes.
		node = parentNode.addNode("rlabel", "rlabels");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("w");
		node.addAttribute("h");
		node.addAttribute("path");
		node.addAttribute("multiline");
		node.addAttribute("format");
		node.addAttribute("height");
		node.addAttribute("style");
		node.addAttribute("textColor");
		node.addAttribute("bgColor");
		node.addAttribute("hAlignment");
		node.addAttribute("vAlignment");

		// Texts are TextDescription objects, a RuledLabelDescription subtype. Only these
		// attributes are written for them, so their height, style, colors and alignment are not
		// stored.
		node = parentNode.addNode("text", "texts");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("w");
		node.addAttribute("h");
		node.addAttribute("path");
		node.addAttribute("multiline");
		node.addAttribute("format");

		// Separators store width and length instead of w and h.
		node = parentNode.addNode("separator", "separators");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("width");
		node.addAttribute("length");
		node.addAttribute("horizontal");
		node.addAttribute("color");

		node = parentNode.addNode("rectangle", "rectangles");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("w");
		node.addAttribute("h");
		node.addAttribute("topColor");
		node.addAttribute("bottomColor");
		node.addAttribute("horizontal");
		node.addAttribute("lockedAspectRatio");
		
		node = parentNode.addNode("image", "images");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("w");
		node.addAttribute("h");
		node.addAttribute("fName");
		
		// Grids are set up by initGrid and marked iterative on their own list.
		NodeDefinition gridNode = parentNode.addNode("grid", "grids");
		initGrid(gridNode);
		gridNode.makeIterative("grids");
	}

	/**
	 * Inialize the grid nodes. 
	 * @param parentNode Parent node.
	 */
	public void initGrid(NodeDefinition parentNode) {
		parentNode.addAttribute("id");
		parentNode.addAttribute("x");
		parentNode.addAttribute("y");
		parentNode.addAttribute("w");
		parentNode.addAttribute("h");
		parentNode.addAttribute("dynamic");

		// The dotted tag name is written as given, and each such tag adds a GridColumnDescription
		// to columns.
		NodeDefinition gridColumnNode = parentNode.addNode("header.column", "columns");
		gridColumnNode.addAttribute("width");
		gridColumnNode.addAttribute("locked");

		NodeDefinition lineNode = parentNode.addNode("line", "lines");
		lineNode.addAttribute("height");
		lineNode.addAttribute("path");
		lineNode.addAttribute("locked");

		// The two-argument form links an XML name to a string property. For example, "margins"
		// goes through getMarginString/setMarginString, so a cell with default settings writes
		// empty strings for align, span and margins.
		NodeDefinition cellNode = lineNode.addNode("cell", "cells");
		cellNode.addAttribute("widgetID");
		cellNode.addAttribute("align", "alignmentString");
		cellNode.addAttribute("span", "spanString");
		cellNode.addAttribute("margins", "marginString");
		cellNode.addAttribute("bgColor");
	}


	/**
	 * Narrows the return type. The cast holds because the root node creates a ReportDescription.
	 */
	@Override
	public synchronized ReportDescription loadAndInstantiate(Reader reader) throws IOException {
		return (ReportDescription) super.loadAndInstantiate(reader);
	}

	/**
	 * The loaded root needs no post-processing.
	 */
	protected void afterLoad(Tag rootTag, Object root) {
	}
	
}
