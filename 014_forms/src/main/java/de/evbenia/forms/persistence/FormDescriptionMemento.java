/*
 * Maps a FormDescription to and from XML through a tree of NodeDefinitions rooted at the "report"
 * element. The tree is built in init, where initSection gives the root and every "section" child
 * the same attributes and widget elements, and initGrid shapes each "grid". Loading fills the
 * description passed to the constructor, or a newly created one that is then kept in the desc
 * field. As a result, the memento and its caller share one instance.
 */
package de.evbenia.forms.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.forms.entities.FormDescription;

import java.io.IOException;
import java.io.Reader;

public class FormDescriptionMemento extends XMLMemento {
	/**
	 * Root object that loading fills in. When it is null, the first load creates the instance and
	 * stores it here, so later loads on this memento reuse that instance.
	 */
	private FormDescription desc;

	public FormDescriptionMemento(FormDescription desc) {
		this.desc = desc;
	}

	protected NodeDefinition init() {
		// The override makes loading write into an existing description rather than a fresh object
		// whenever one is known.
		NodeDefinition rootNode = new NodeDefinition("report", FormDescription.class) {
			@Override
			protected Object createRootInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
				if (FormDescriptionMemento.this.desc != null)
					return FormDescriptionMemento.this.desc;
				else
					return FormDescriptionMemento.this.desc = (FormDescription)super.createRootInstance(clazz);
			}
		};
		// The root carries every section attribute and widget list itself, plus a "format"
		// attribute that sections lack.
		this.initSection(rootNode);
		rootNode.addAttribute("format");
		// Each section is built by the same initSection as the root.
		NodeDefinition sectionNode = rootNode.addNode("section","sections");
		initSection(sectionNode);
		sectionNode.makeIterative("sections");
		NodeDefinition node = rootNode.addNode("group","groups");
		node.addAttribute("id");
		node.addAttribute("ids");
		NodeDefinition varNode = rootNode.addNode("variable","variables");
		varNode.addAttribute("name");
		varNode.addAttribute("type");
		varNode.addAttribute("path");
		return rootNode;
	}
	/**
	 * Adds the box attributes (id, x, y, w, h, path) to the given node. It then adds one child
	 * definition per widget kind: label, rlabel, text, separator, rectangle, image and grid. Each
	 * addNode pairs an element tag with a plural name.
	 */
	private void initSection(NodeDefinition parentNode) {
		parentNode.addAttribute("id");
		parentNode.addAttribute("x");
		parentNode.addAttribute("y");
		parentNode.addAttribute("w");
		parentNode.addAttribute("h");
		parentNode.addAttribute("path");
		NodeDefinition node = parentNode.addNode("label","labels");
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
		// Unlike "label", this node has no "text" attribute but has "path", "multiline" and
		// "format".
		node = parentNode.addNode("rlabel","rlabels");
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
		node = parentNode.addNode("text","texts");
		node.addAttribute("id");
		node.addAttribute("x");
		node.addAttribute("y");
		node.addAttribute("w");
		node.addAttribute("h");
		node.addAttribute("path");
		node.addAttribute("multiline");
		node.addAttribute("format");
		// Separators use width, length and a horizontal flag instead of w and h.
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
		node = parentNode.addNode("grid", "grids");
		initGrid(node);
		node.makeIterative("grids");
	}
	/**
	 * Grid nodes get box attributes, a "dynamic" flag, column definitions under the dotted tag
	 * "header.column", and lines that each hold cells.
	 */
	public void initGrid(NodeDefinition parentNode) {
		parentNode.addAttribute("id");
		parentNode.addAttribute("x");
		parentNode.addAttribute("y");
		parentNode.addAttribute("w");
		parentNode.addAttribute("h");
		parentNode.addAttribute("dynamic");
		NodeDefinition gridColumnNode = parentNode.addNode("header.column","columns");
		gridColumnNode.addAttribute("width");
		gridColumnNode.addAttribute("locked");
		NodeDefinition lineNode = parentNode.addNode("line","lines");
		lineNode.addAttribute("height");
		lineNode.addAttribute("path");
		lineNode.addAttribute("locked");
		NodeDefinition cellNode = lineNode.addNode("cell","cells");
		cellNode.addAttribute("widgetID");
		// In the two-argument form the XML attribute name comes first, followed by a differently
		// named counterpart.
		cellNode.addAttribute("align","alignmentString");
		cellNode.addAttribute("span","spanString");
		cellNode.addAttribute("margins","marginString");
		cellNode.addAttribute("bgColor");
	}
	
	/**
	 * No extra processing runs after a load.
	 */
	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		
	}

	/**
	 * Synchronized, so concurrent loads on one memento run one at a time around the shared desc
	 * field. The result is cast to FormDescription.
	 */
	@Override
	public synchronized FormDescription loadAndInstantiate(Reader reader) throws IOException {
		return (FormDescription) super.loadAndInstantiate(reader);
	}

}
