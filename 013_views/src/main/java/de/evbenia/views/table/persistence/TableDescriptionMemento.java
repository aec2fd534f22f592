/*
 * Maps table descriptions to and from XML. The root tableDescription node has version, description
 * and responsibility attributes and holds row rules, headlines, column containers with sub-views,
 * and variables. A loading call can fill a caller's existing description instead of creating one,
 * because the root factory returns the instance handed to loadAndInstantiate. After each load,
 * column alignments are adapted and click actions are looked up by name.
 */
package de.evbenia.views.table.persistence;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.SubTableDescription;
import de.evbenia.views.table.entities.TableDescription;

import java.io.IOException;
import java.io.Reader;

/**
 * Persistor for table descriptions.
 */
public class TableDescriptionMemento extends XMLMemento {
    
    /** Optional parameter to be inserted into root node. */
    private TableDescription desc;
    
    @Override
    protected NodeDefinition init() {
        // The anonymous root definition lets a load reuse the instance in desc instead of always
        // reflecting a new one.
        NodeDefinition rootNode = new NodeDefinition("tableDescription", TableDescription.class) {
            @Override
            protected Object createRootInstance(final Class<?> clazz)
                    throws ReflectiveOperationException {
                if (TableDescriptionMemento.this.desc != null) {return TableDescriptionMemento.this.desc;}
                // Without a preset instance a new one is made reflectively and kept in desc until
                // the next loadAndInstantiate call replaces it.
                return TableDescriptionMemento.this.desc = (TableDescription) super.createRootInstance(clazz);
            }
        };
        rootNode.addAttribute("version");
        // The two-argument form pairs the XML name description with a second name, info, as the
        // row rules below do for bgColor and editable.
        rootNode.addAttribute("description", "info");
        rootNode.addAttribute("responsibility");
        initConfig(rootNode);
        return rootNode;
    }
    
    /**
     * Create sub-node definitions.
     * @param rootNode The root node of the table description.
     */
    private void initConfig(final NodeDefinition rootNode) {
       
        // Rules for the root line and child lines share the same four attributes.
        NodeDefinition rootLineDef = rootNode.addNode("rootRule", "rootLine");
        rootLineDef.addAttribute("path");
        rootLineDef.addAttribute("bgColor", "lineColorString");
        rootLineDef.addAttribute("editable", "isEditEnabled");
        rootLineDef.addAttribute("relEdit");
        
        NodeDefinition childLineDef = rootNode.addNode("childRule", "childLines");
        childLineDef.addAttribute("path");
        childLineDef.addAttribute("bgColor", "lineColorString");
        childLineDef.addAttribute("editable", "isEditEnabled");
        childLineDef.addAttribute("relEdit");
        
        NodeDefinition hlsNode = rootNode.addNode("headlines");
        NodeDefinition hlNode = hlsNode.addNode("headline","headlines");
        hlNode.addAttribute("title");
        hlNode.addAttribute("width");
        hlNode.addAttribute("fix");
        hlNode.addAttribute("id");
        
        // Each column container has a type plus lists of columns and sub-views; sub-views get
        // their own rules, columns and variables through the recursive call below.
        NodeDefinition colsNode = rootNode.addNode("columns", "columns");
        colsNode.addAttribute("type", "typeName");
        NodeDefinition colNode = colsNode.addNode("column","columns");
        colNode.addAttribute("path");
        colNode.addAttribute("editable", "isEditEnabled");
        colNode.addAttribute("align", "hAlignment");
        colNode.addAttribute("vAlign", "vAlignment");
        colNode.addAttribute("alignment");
        colNode.addAttribute("format");
        colNode.addAttribute("no0Values");
        colNode.addAttribute("link");
        colNode.addAttribute("action");
        NodeDefinition subViewNode = colsNode.addNode("subview","subviews");
        subViewNode.addAttribute("name");
        subViewNode.addAttribute("path");
        // The recursion runs only from the top-level call; when initConfig is given the subview
        // node, it adds no further subview level, so sub-tables nest one level deep.
        if (!rootNode.name.equals("subview")) {
            initConfig(subViewNode);
        }
        
        NodeDefinition varsNode = rootNode.addNode("variables");
        NodeDefinition varNode = varsNode.addNode("variable","variables");
        varNode.addAttribute("name");
        varNode.addAttribute("type");
        varNode.addAttribute("path");
       
    }
    
    /**
     * Load a table description, optionally filling an existing instance.
     * @param reader The source of the XML.
     * @param desc The instance to fill, or {@code null} to create a new one.
     * @return The loaded table description.
     * @throws IOException If reading fails.
     */
    public synchronized TableDescription loadAndInstantiate(
            final Reader reader, final TableDescription desc) throws IOException {
        // Storing the target before the inherited load lets createRootInstance return it;
        // synchronized keeps concurrent loads from swapping each other's target.
        this.desc = desc;
        // The cast relies on the root node definition producing a TableDescription.
        return (TableDescription) super.loadAndInstantiate(reader);
    }
    
    @Override
    protected void afterLoad(final Tag rootTag, final Object root) {
        TableDescription desc = (TableDescription) root;
                // Top-level columns get both the alignment adaptation and their click action
                // resolved by the name in action.
                for (ColumnContainer cont : desc.columns) {
                    for (ColumnDescription c : cont.columns) {
                        c.adaptV5Alignment();
                        // Columns without an action name keep whatever clickAction they already
                        // had.
                        if (c.action != null) {
                            c.clickAction = 
                                (OnCellClickAction) ActionDistributor
                                    .getDefault().getAction(OnCellClickAction.class,
                                            c.action);
                        }
                    }
                    // Columns of sub-views only have their alignment adapted; their action names
                    // are not resolved here.
                    for (SubTableDescription sub : cont.subviews) {
                        for (ColumnContainer cont2 : sub.columns) {
                            for (ColumnDescription c : cont2.columns) {
                                c.adaptV5Alignment();
                        }
                    }
                }
        }
    }
}
