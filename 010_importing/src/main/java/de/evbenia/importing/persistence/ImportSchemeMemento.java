/*
 * Maps an ImportScheme to and from XML through the node tree built in init(). The scheme's
 * settings are root attributes, child rules are strings, and type mappings hold nested property
 * mappings, with merge criteria as a separate list. Loading fills the scheme passed to the
 * constructor instead of creating a new one. initLoad adds a mergeMapping node that also fills
 * mergeCriteria.
 */
package de.evbenia.importing.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * XMLMemento implementation for storing data file import schemes.
 */
public class ImportSchemeMemento extends XMLMemento {

	private ImportScheme scheme;

	/**
	 * Creates a memento for the given scheme.
	 */
	public ImportSchemeMemento(ImportScheme scheme) {
		this.scheme = scheme;
	}
	
	protected NodeDefinition init() {
		
		NodeDefinition rootNode = new NodeDefinition("importScheme",ImportScheme.class) {
			@Override
			protected Object createRootInstance(Class<?> rootClass) {
				// Returning the held scheme makes loading populate the caller's existing object.
				return scheme;
			}
		};
		rootNode.addAttribute("version");
		rootNode.addAttribute("hierarchyColumns");
		rootNode.addAttribute("joinUnique");
		rootNode.addAttribute("firstRowHasHeadings");
		rootNode.addAttribute("reuseLineElement");
		rootNode.addAttribute("colSeparator");
		// Each childRule tag's rule value becomes one string in cRules.
		NodeDefinition childCNode = rootNode.addNode("childRule", "rule", "cRules");
		NodeDefinition n = rootNode.addNode("type","typeMappings");
			n.addAttribute("name","tdName");
			n.addAttribute("condition","conditionPath");
		NodeDefinition prop = n.addNode("mapping","mappings"); 
			prop.addAttribute("id");
			prop.addAttribute("column","columnPath");
			prop.addAttribute("path","propertyPath");
			prop.addAttribute("format");
			prop.addAttribute("onlyShow");
		NodeDefinition mc = rootNode.addNode("mergeCriterion","mergeCriteria"); // list, ref through mergeID
			mc.addAttribute("type","pathRule");
			mc.addAttribute("mappings","mappingString");
		return rootNode;
	}
	
	/**
	 * Old schemes post-processing.
	 */
	protected NodeDefinition initLoad() {
		NodeDefinition rootNode = init();
		// Same attributes as mergeCriterion, so files with mergeMapping tags load into the same
		// list.
		NodeDefinition merge = rootNode.addNode("mergeMapping","mergeCriteria"); // list, ref through mergeID
			merge.addAttribute("type","pathRule");
			merge.addAttribute("mappings","mappingString");
		return rootNode;
	}
	
	@Override
	public synchronized ImportScheme loadAndInstantiate(Reader r) throws IOException {
		return (ImportScheme) super.loadAndInstantiate(r);
	}
	
	protected void afterLoad(Tag rootTag, Object root) {
	}

	/**
	 * Writes the node tree into the writer.
	 * @param w
	 * @throws IOException
	 */
	public void save(Writer w) throws IOException {
		// ImportScheme.save assigns mapping ids before this runs, so merge criteria can reference
		// them.
		save(scheme,w);		
	}

}
