package de.evbenia.core.ui.fx.glue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a {@link GlueDocument}: tag name, attributes in document order, child elements
 * and the text content.
 */
public class GlueElement extends GlueNode {
    private static final String INDENT = "    ";

    private final String tagName;

    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final List<GlueElement> children = new ArrayList<>();

    private GlueElement parent;

    /**
     * Character content with surrounding white space removed; empty if there is none.
     */
    private String text = "";

    GlueElement(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * @return The modifiable attributes, keyed by their qualified name (e.g. "fx:id").
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return The live list of child elements.
     */
    public List<GlueElement> getChildren() {
        return children;
    }

    /**
     * @return The parent element, or null for a root or detached element.
     */
    public GlueElement getParent() {
        return parent;
    }

    /**
     * @return The following child of the same parent, or null if there is none.
     */
    public GlueElement getNextSibling() {
        if (parent == null)
            return null;
        int index = parent.children.indexOf(this) + 1;
        return index < parent.children.size() ? parent.children.get(index) : null;
    }

    /**
     * Detaches this element with its subtree from its parent. Nothing happens without a parent.
     */
    public void removeFromParent() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    void addChild(GlueElement child) {
        child.removeFromParent();
        child.parent = this;
        children.add(child);
    }

    void setText(String text) {
        this.text = text.strip();
    }

    /**
     * Writes this element with its subtree, each tag on a line of its own.
     */
    void write(StringBuilder sb, String indent) {
        sb.append(indent).append('<').append(tagName);
        List<Map.Entry<String, String>> attrs = new ArrayList<>(attributes.entrySet());
        attrs.sort("Color".equals(tagName) ? new XMLColorAttrComparator() : new XMLAttrComparator());
        for (Map.Entry<String, String> attr : attrs)
            sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue(), true)).append('"');
        if (children.isEmpty() && text.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (children.isEmpty()) {
            sb.append(escape(text, false)).append("</").append(tagName).append(">\n");
            return;
        }
        sb.append('\n');
        if (!text.isEmpty())
            sb.append(indent).append(INDENT).append(escape(text, false)).append('\n');
        for (GlueElement child : children)
            child.write(sb, indent + INDENT);
        sb.append(indent).append("</").append(tagName).append(">\n");
    }

    /**
     * Line breaks and tabs in attribute values are written as character references, so that a
     * start tag always stays on one line.
     */
    private static String escape(String value, boolean attribute) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\r': sb.append(attribute ? "&#13;" : "\r"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
