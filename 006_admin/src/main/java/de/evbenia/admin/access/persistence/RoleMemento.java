/*
 * Maps an XML file of roles onto ImportedRole objects through XMLMemento, with init describing the
 * accepted elements and loadAndInstantiate returning the built root. One shared instance is
 * created on first request, and its loads are synchronized.
 */
package de.evbenia.admin.access.persistence;

import de.evbenia.admin.access.entities.ImportedRole;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * Imports role data from an XML-file.
 * 
 * @see ImportedRole
 */
public class RoleMemento extends XMLMemento {

  private static RoleMemento singleton;
  
  public synchronized static RoleMemento getDefault() {
    if (singleton == null)
      singleton = new RoleMemento();
    return singleton;
  }
  
  protected NodeDefinition init() {
    
    // Accepts files such as <roles><role name="..."><group name="..."/><user
    // netId="..."/></role></roles>, linking groups by name and users by netId.
    NodeDefinition rootNode = new NodeDefinition("roles",ImportedRole.class);
    
    NodeDefinition roleNode =
        rootNode.addNode("role", "rolesList");
    roleNode.addAttribute("name");
    
    NodeDefinition groupNode = 
        roleNode.addNode("group","groups");
    groupNode.addAttribute("name");
    
    NodeDefinition usersNode = 
        roleNode.addNode("user","users");
    usersNode.addAttribute("netId");
        
    return rootNode;
  }
  
  @Override
  public synchronized ImportedRole loadAndInstantiate(Reader reader) throws IOException {
    return (ImportedRole) super.loadAndInstantiate(reader);
  }
}
