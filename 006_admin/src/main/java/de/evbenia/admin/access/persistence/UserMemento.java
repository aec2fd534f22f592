/*
 * Maps an XML file of users onto ImportedUser objects through XMLMemento, with init describing the
 * accepted elements and loadAndInstantiate returning the built root. One shared instance is
 * created on first request, and its loads are synchronized.
 */
package de.evbenia.admin.access.persistence;

import de.evbenia.admin.access.entities.ImportedUser;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;

/**
 * Imports user data from an XML-file.
 * 
 * @see ImportedUser
 */
public class UserMemento extends XMLMemento {

  private static UserMemento singleton;
  
  public synchronized static UserMemento getDefault() {
    if (singleton == null)
      singleton = new UserMemento();
    return singleton;
  }
  
  protected NodeDefinition init() {
    
    // Accepts files such as <users><user netId="..." name="..." firstName="..."><role
    // name="..."/></user></users>; id, password and activeSince are not among the attributes read.
    NodeDefinition rootNode = new NodeDefinition("users",ImportedUser.class);
    
    NodeDefinition userNode =
        rootNode.addNode("user", "usersList");
    userNode.addAttribute("netId");
    userNode.addAttribute("name");
    userNode.addAttribute("firstName");
    userNode.addAttribute("businessUnit");
    userNode.addAttribute("adminNotice");
    userNode.addAttribute("noPersonal");
    userNode.addAttribute("lastLogin");
    
    NodeDefinition roleNode = 
        userNode.addNode("role","roles");
    roleNode.addAttribute("name");
        
    return rootNode;
  }
  
  @Override
  public synchronized ImportedUser loadAndInstantiate(Reader reader) throws IOException {
    return (ImportedUser) super.loadAndInstantiate(reader);
  }
}
