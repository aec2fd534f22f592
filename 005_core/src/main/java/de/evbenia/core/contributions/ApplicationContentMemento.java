/*
 * Describes the XML layout of a contribution file as a tree of NodeDefinitions rooted at
 * ApplicationContent, which ContributionManager uses through loadAndInstantiate. Each addNode call
 * takes the element name and then the parent field that receives it, so button elements land in
 * TableCommandsContribution.buttons and control elements in ApplicationContent.controlCommands.
 * defineEntryNode adds the attribute set shared by entry-like elements.
 */
package de.evbenia.core.contributions;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;

public class ApplicationContentMemento extends XMLMemento {

	// ---------------- singleton methods ----------------

	private static ApplicationContentMemento singleton;

	/**
	 * Synchronized so that concurrent first calls build only one instance; later calls reuse it.
	 */
	public synchronized static ApplicationContentMemento getDefault() {
		if (singleton == null) {
			singleton = new ApplicationContentMemento();
		}
		return singleton;
	}

	// ------------------ protected ----------------------

	@Override
	protected NodeDefinition init() {
		// The root element contribution becomes an ApplicationContent; its startLevel decides its
		// merge order.
		NodeDefinition rootNode = new NodeDefinition("contribution", ApplicationContent.class);
		rootNode.addAttribute("startLevel");

		NodeDefinition tableCommandsNode = rootNode.addNode("tableCommands", "tableCommands");
		tableCommandsNode.addAttribute("id");
		tableCommandsNode.addAttribute("placeholderKey");

		NodeDefinition newLineNode = tableCommandsNode.addNode("newLine", "newLine");
		newLineNode.addAttribute("key");

		NodeDefinition clickNode = tableCommandsNode.addNode("click", "click");
		clickNode.addAttribute("commandId");

		NodeDefinition dblClickNode = tableCommandsNode.addNode("dblClick", "dblClick");
		dblClickNode.addAttribute("commandId");

		NodeDefinition buttonNode = tableCommandsNode.addNode("button", "buttons");
		defineEntryNode(buttonNode);

		// Under tableCommands, dnd elements collect into a list, and an empty id makes
		// ContributionManager register them under the table's id.
		NodeDefinition dndNode = tableCommandsNode.addNode("dnd", "dnds");
		dndNode.addAttribute("id");
		dndNode.addAttribute("type");
		dndNode.addAttribute("drop");
		dndNode.addAttribute("commandId");

		NodeDefinition keyNode = tableCommandsNode.addNode("controlKey", "keys");
		keyNode.addAttribute("key");
		keyNode.addAttribute("commandId");

		NodeDefinition contextNode = tableCommandsNode.addNode("context", "context");
		contextNode.addAttribute("hideIfDisabled");
		contextNode.addAttribute("commandId");

		// Context entries nest two levels deep: an entry may hold sub-entries, but no entry
		// children are defined below those.
		NodeDefinition entryNode = contextNode.addNode("entry", "entries");
		defineEntryNode(entryNode);
		NodeDefinition childNode = entryNode.addNode("entry", "entries");
		defineEntryNode(childNode);

		// --- controls ----
		NodeDefinition controlsNode = rootNode.addNode("control", "controlCommands");
		defineEntryNode(controlsNode);
		// The XML attribute class is stored in the field clazz, since class is a reserved word in
		// Java.
		controlsNode.addAttribute("class", "clazz");

		// Control children get definitions of their own under controlsNode; the variables from the
		// table part are only reused as names.
		clickNode = controlsNode.addNode("click", "click"); // as a child
		clickNode.addAttribute("commandId");

		dblClickNode = controlsNode.addNode("dblClick", "dblClick"); // as child
		dblClickNode.addAttribute("commandId");

		// Here dnd fills the single field dnd rather than a list, and has no id attribute;
		// ContributionManager registers it under the control's id and class.
		dndNode = controlsNode.addNode("dnd", "dnd"); // as child
		dndNode.addAttribute("type");
		dndNode.addAttribute("drop");
		dndNode.addAttribute("commandId");

		keyNode = controlsNode.addNode("controlKey", "keys"); // as child
		keyNode.addAttribute("key");
		keyNode.addAttribute("commandId");

		// Unlike the table context, a control context reads elementProvider instead of commandId.
		contextNode = controlsNode.addNode("context", "context"); // as child
		contextNode.addAttribute("hideIfDisabled");
		contextNode.addAttribute("elementProvider");

		entryNode = contextNode.addNode("entry", "entries");
		defineEntryNode(entryNode);
		childNode = entryNode.addNode("entry", "entries");
		defineEntryNode(childNode);

		NodeDefinition iconbarNode = controlsNode.addNode("iconbar", "iconbars"); // as child
		iconbarNode.addAttribute("hideIfDisabled");
		iconbarNode.addAttribute("iconFxml");
		defineEntryNode(iconbarNode);

		NodeDefinition iconNode = iconbarNode.addNode("entry", "entries"); // as child
		defineEntryNode(iconNode);

		// A non-empty menubars list makes ContributionManager record the control in its menuBars
		// map by id.
		NodeDefinition menuNode = controlsNode.addNode("menu", "menubars"); // as child
		menuNode.addAttribute("hideIfDisabled");
		defineEntryNode(menuNode);

		entryNode = menuNode.addNode("entry", "entries");
		defineEntryNode(entryNode);

		// windows
		NodeDefinition windowNode = rootNode.addNode("window", "windows");
		windowNode.addAttribute("id");
		windowNode.addAttribute("titleKey");
		windowNode.addAttribute("type");
		windowNode.addAttribute("resize");
		windowNode.addAttribute("notCentering");
		windowNode.addAttribute("modal");
		windowNode.addAttribute("animate");
		windowNode.addAttribute("expandable");
		windowNode.addAttribute("mover");
		windowNode.addAttribute("presenter");
		windowNode.addAttribute("dependsOn");
		windowNode.addAttribute("position");

		// presenters
		NodeDefinition presenterNode = rootNode.addNode("presenter", "presenters");
		presenterNode.addAttribute("id");
		presenterNode.addAttribute("type");

		// command id class
		NodeDefinition commandNode = rootNode.addNode("command", "commandIds");
		commandNode.addAttribute("id");
		commandNode.addAttribute("type");

		//compile commands
		NodeDefinition compileNode = rootNode.addNode("compile", "compileIds");
		compileNode.addAttribute("id");
		compileNode.addAttribute("commandId");

		return rootNode;
	}
	
	/**
	 * Adds the attributes every entry-like element accepts; class is not among them and is added
	 * separately for controls.
	 */
	private void defineEntryNode(NodeDefinition entryNode) {
		entryNode.addAttribute("id");
		entryNode.addAttribute("refId");
		entryNode.addAttribute("key");
		entryNode.addAttribute("toggledKey");
		entryNode.addAttribute("promptTextKey");
		entryNode.addAttribute("commandId");
		entryNode.addAttribute("elementProvider");
		entryNode.addAttribute("style");

	}
}
