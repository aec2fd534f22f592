/*
 * Maps the meta model to and from XML. init declares a metaModel root holding type nodes, each
 * holding property nodes, and lists the attributes stored for each. Loading fills the MetaModel
 * passed in when there is one, and otherwise a new one that is kept for later marshalling.
 * References between elements are written as names and resolved in afterLoad once the whole tree
 * exists, because a type or property may name one that appears later in the file. Marshalling
 * needs a meta model and sets its version before writing.
 */
package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.xml.Attribute;
import de.evbenia.core.xml.AttributeDefinition;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Class to encapsulate the XML persistence of meta model data
 */
public class MetamodelMemento extends XMLMemento {

  /**
   * stylesheet string
   */
  public static final String STYLESHEET = 
      "<?xml-stylesheet type=\"text/xsl\" href=\"mm.xsl\" ?>" + System.getProperty("line.separator");
  
  /**
   * The root instance 
   */
  private MetaModel mm;
    
  /**
   * @param mm the root instance
   */
  public MetamodelMemento( MetaModel mm) {
    // Every written document starts with a processing instruction that points to mm.xsl, followed
    // by the platform line separator.
    super( STYLESHEET);
    this.mm = mm;
  }
  
  /**
   * Initialization method, returns the root node
   * @return root
   */
  @Override
  protected NodeDefinition init() {
    
    // meta model
    NodeDefinition mmNode = new NodeDefinition( "metaModel", MetaModel.class) {
      @Override
      protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
        // Returning the given instance makes parsing fill the model its owner already holds; a
        // newly created one is stored so that marshal can write it later.
        if( mm != null) {
          return mm;
        }
        mm = (MetaModel) super.createRootInstance( clazz);
        return mm;
      }
    };
    mmNode.addAttribute( "version");
    
    // types
    NodeDefinition typeNode = mmNode.addNode( "type", "types");
    typeNode.addAttribute( "name");
    typeNode.addAttribute( "id");
    // The host type is written as its name, and afterLoad turns the name back into a user type.
    typeNode.addAttribute( new AttributeDefinition( "requiredOf", "hostType") {
      @Override
      protected String valueToString(Object value, Object element) {
        return ((TypeDefinition) value).getName();
      }
    });
    typeNode.addAttribute( "stringRep");
    typeNode.addAttribute( "description", "info");
    typeNode.addAttribute( "responsible");
    typeNode.addAttribute( "x");
    typeNode.addAttribute( "y");
    typeNode.addAttribute( "addWidth");
    typeNode.addAttribute( "addHeight");
    typeNode.addAttribute( "color");
    typeNode.addAttribute( "history");
    
    // properties
    // A property is created with its type as owner, so the listeners on propDefs see the owner
    // when the property joins the list, as with TypeDefinition.addPropDef.
    NodeDefinition propNode = new NodeDefinition( "property", "propDefs") {
      @Override
      protected Object createChildInstance( Tag tag, Object parent) {
        return new PropertyDefinition( (TypeDefinition) parent);
      }
    };
    typeNode.addNode( propNode);
    propNode.addAttribute( "name");
    propNode.addAttribute( "id");
    // typeRef holds only a type name here; afterLoad turns it into the type object.
    propNode.addAttribute( "typeRef");
    propNode.addAttribute( "toMany");
    propNode.addAttribute( "copy");
    propNode.addAttribute( "unique");
    propNode.addAttribute( "history");
    propNode.addAttribute( "dfltValue");
    propNode.addAttribute( "primary");
    // The reverse property is written as its name and looked up among the referenced type's
    // property definitions after loading.
    propNode.addAttribute( new AttributeDefinition( "reverse", "reverse") {
      @Override
      protected String valueToString(Object value, Object element) {
        return ((PropertyDefinition) value).getName();
      }
    });
    propNode.addAttribute( "values");
    // A headline equal to the property name is written as an empty string. A property named cost
    // with headline cost writes "", while headline Total cost is written unchanged.
    propNode.addAttribute( new AttributeDefinition( "dfltHLTitle", "defltHeadline") {
      @Override
      protected String valueToString(Object value, Object element) {
        PropertyDefinition pd = (PropertyDefinition) element;
        return pd.getName().equals( value) ? "" : value.toString();
      }
    });
    propNode.addAttribute( "defltFormat");
    propNode.addAttribute( "description", "info");
    propNode.addAttribute( "responsible");
    
    return mmNode;
  }
  
  @Override
  public synchronized MetaModel loadAndInstantiate(Reader reader) throws IOException {
    // Synchronized, so two loads on the same memento cannot interleave over its shared root.
    return (MetaModel) super.loadAndInstantiate( reader);
  }
  
  @Override
  protected void afterLoad( Tag rootTag, Object root) {
    MetaModel mm = (MetaModel) root;
    // Runs after parsing, so every type and its properties already exist and names can be looked
    // up regardless of their order in the file.
    for( Tag typeTag : rootTag.getChildren( "type")) {
      Attribute attribute = typeTag.getAttribute( "requiredOf");
      if( attribute != null) {
        ((TypeDefinition) typeTag.element).hostType = mm.getUserType( attribute.value);
      }
      List<Tag> children = typeTag.getChildren( "property");      
      for( Tag propTag : children) {
        PropertyDefinition pd = (PropertyDefinition) propTag.element;
        attribute = propTag.getAttribute("typeRef");
        if( attribute != null) {
          String typeName = attribute.value;
          TypeDefinition type = mm.getType( typeName);
          // If the name matches no type, the property keeps the type it had. A property still
          // without a type skips reverse resolution and is then reported by
          // MetaModelLoader.initializeData.
          if( type != null) {
            pd.setType( type);
          } 
          if( pd.getType() == null) {
            continue;
          }
        }
        attribute = propTag.getAttribute( "reverse");
        if( attribute != null) {
          pd.reverse = pd.getType().getPropDef( attribute.value);
        }
      }
    }
  }
  
  /**
   * Dumps meta model data as XML String
   * @return string
   */
  public String marshal() {   
    // Without a meta model, whether passed in or created by a load, there is nothing to write.
    if( mm == null) {
      throw new RuntimeException( "Internal programming error: cannot marshal; no metamodel set");
    }
    // The version is set on the model itself, so the value 1 stays in memory after marshalling.
    mm.version = 1;
    return super.marshal( mm);
  }
  
}
