/*
 * Maps an XML file of access groups onto ImportedAccessGroup objects through XMLMemento, with init
 * describing the element tree and loadAndInstantiate returning the built root. One shared instance
 * is created on first request, and its loads are synchronized so one reader is parsed at a time.
 */
package de.evbenia.admin.access.persistence;

import de.evbenia.admin.access.entities.ImportedAccessGroup;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * Imports access group data from an XML-file.
 * 
 * @see ImportedAccessGroup
 */
public class AccessGroupMemento extends XMLMemento {

  private static AccessGroupMemento singleton;
  
  public synchronized static AccessGroupMemento getDefault() {
    if (singleton == null)
      singleton = new AccessGroupMemento();
    return singleton;
  }
  
  protected NodeDefinition init() {
    
    // Accepts files such as <groups><group name="..."><role name="..."/><rule privilege="..."
    // type="..." name="..."/></group></groups>.
    NodeDefinition rootNode = new NodeDefinition("groups",ImportedAccessGroup.class);
    
    NodeDefinition groupNode =
        rootNode.addNode("group", "groupList");
    groupNode.addAttribute("name");
    
    NodeDefinition roleNode = 
        groupNode.addNode("role","roles");
    roleNode.addAttribute("name");
    
    NodeDefinition ruleNode = 
        groupNode.addNode("rule","rules");
    ruleNode.addAttribute("privilege");
    ruleNode.addAttribute("type");
    ruleNode.addAttribute("name");
    
    return rootNode;
  }
  
  @Override
  public synchronized ImportedAccessGroup loadAndInstantiate(Reader reader) throws IOException {
    // The cast holds because init builds the root node for ImportedAccessGroup.
    return (ImportedAccessGroup) super.loadAndInstantiate(reader);
  }
}
