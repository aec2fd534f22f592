package de.evbenia.core.xml;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.reflection.ReflectionHelper;
import de.evbenia.core.utils.KeyValuePair;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for specification mapping of an XML tag name to Java fields.
 */
public class NodeDefinition extends XMLElementDefinition {

	public static final String NEWLINE = "\r\n";
	private static final String INDENT = "  ";
	private static final Pattern tagPattern = Pattern.compile("<([^ />\\r\\n]+)");
		
	public final String name;
	public String name2; //optional name for reverse compatibility
	public Class<?> clazz;
	public Class<?> keyClass;
	public Class<?> valueClass;
	private boolean loadOnly;
	private List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
	public AttributeDefinition valueAttribute;
	private final List<NodeDefinition> subNodes = new ArrayList<NodeDefinition>();
	public NodeDefinition keyNode;
			
	private boolean tagIsEmpty;
	private String iterationField;
	private String cDataField;
	private Map<String,Map<String,Class<?>>> classMappings = new HashMap<String, Map<String,Class<?>>>();
	
	
	public NodeDefinition(String name, Class<?> clazz) {
		this.name = name;
		this.clazz = clazz;
		this.field = null;
	}
	
	public NodeDefinition(String name, Class<?> clazz, String field) {
		this.name = name;
		this.clazz = clazz;
		this.field = field;
	}

	public NodeDefinition(String name) {
		this.name = name;
		this.clazz = null;
		this.field = null;
	}
	
	public NodeDefinition(String name, String field) {
		this.name = name;
		this.field = field;
		this.clazz = null;
	}
	
	private boolean isRoot() {
		// A node with a class but no field is treated as the document root. It affects only
		// newline placement.
		if(clazz != null && field==null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return sub-node having the given tag name.
	 * @param name the tag name to look for
	 * @return the sub-node or null
	 */
	public NodeDefinition getNode(String name) {
		if(name != null) {
			for(NodeDefinition node : subNodes) {
				// The first sub-node whose name or name2 matches is returned.
				if(name.equals(node.name) || name.equals(node.name2)) {
					return node;
				}
			}
		}
		return null;
	}
	
	public NodeDefinition addNode(String name) {
		return addNode(name, false);
	}
	
	/**
	 * Add a sub-node definition to this node.
	 * @param name the XML-tag name corresponding to the created sub-node
	 */
	public NodeDefinition addNode(String name, boolean loadOnly) {
		NodeDefinition node = new NodeDefinition(name);
		node.loadOnly = loadOnly;
		subNodes.add(node);
		return node;
	}
		
	public void addNode(NodeDefinition node) {
		subNodes.add(node);
	}
	

	public NodeDefinition addNode(String name, String field) {
		return addNode(name, field, (Object[])null);
	}
	
	/**
	 * Add a sub-node definition to this node, having a single attribute.
	 * @param name the XML-tag name of the sub-node
	 * @param attrib the XML attribute of the sub-node
	 * @param field the field name corresponding to attribute
	 */
	public NodeDefinition addNode(String name, String attrib, String field) {
		NodeDefinition node = new NodeDefinition(name, String.class, field);
		addNode(node);
		node.addAttribute(attrib, field);
		return node;
	}
	
	public NodeDefinition addNode(String name, String field, Object[] valueList) {
		return addNode(this, name, field, valueList);
	}
	
	public NodeDefinition addKeyNode(String name, Object... valueList) {
		// A node has at most one key node, so each call replaces the previous one.
		keyNode = new NodeDefinition(name);
		if(valueList != null) {
			setValues(keyNode, valueList);
		}
		return keyNode;
	}
	
	private NodeDefinition addNode(NodeDefinition node, String name, String field, Object[] valueList) {
		// A dotted name such as "a.b.c" creates or reuses one node per segment. Only the last
		// segment receives the field.
		String[] split = name.split("\\.");
		for(int i=0; i<split.length; i++) {
			name = split[i];
			NodeDefinition subNode = null;
			for(NodeDefinition candidate : node.subNodes) {
				// Existing nodes are matched by name only, not by name2, and a reused node keeps
				// the field it already has.
				if(candidate.name.equals(name)) {
					subNode = candidate;
					break;
				}
			}
			if(subNode==null) {
				subNode = new NodeDefinition(name, i==split.length-1?field:null);
				node.subNodes.add(subNode);
			}
			node = subNode;
		}
		if(valueList != null) {
			setValues(node, valueList);
		}
		return node;
	}
	
	public void addCData(String field) {
		this.cDataField = field;
	}
	
	/**
	 * The list is read in pairs (value, representation), so its length must be even. An odd length
	 * throws ArrayIndexOutOfBoundsException on the last pair.
	 */
	private void setValues(NodeDefinition node, Object[] valueList) {
		node.values = new ArrayList<>();
		for(int i=0; i<valueList.length; i++) {			
			Object value = valueList[i++];
			String rep = valueList[i].toString();
			node.values.add(new KeyValuePair(rep, value));
		}
	}
	
	public void makeIterative(String field) {
		this.iterationField = field;
	}
		
	public void addClassMapping(String field, String typeAttr, Class<?> clazz) {
		// Holds, per field, the class to use for each type-attribute value. A repeated value
		// replaces the earlier class.
		Map<String,Class<?>> map = classMappings.get(field);
		if(map == null) {
			classMappings.put(field, map = new HashMap<String,Class<?>>());
		}
		map.put(typeAttr, clazz);
	}
	
	public Map<String,Class<?>> getClassMapping(String field) {
		return classMappings.get(field);
	}
	
	public AttributeDefinition addAttribute(String name) {
		return addAttribute(name,name);
	}

	public AttributeDefinition addAttribute(int i, String name) {
		AttributeDefinition def = new AttributeDefinition(name,name);
		attributes.add(i,def);
		return def;
	}
	
	public AttributeDefinition addAttribute(String name, String field) {
		AttributeDefinition def = new AttributeDefinition(name,field);
		attributes.add(def);
		return def;
	}

	public void addAttribute(AttributeDefinition def) {
		attributes.add(def);
	}
	
	
	public AttributeDefinition addAttribute(String name, String field, Object[] values) {
		AttributeDefinition def = new AttributeDefinition(name,field,values);
		attributes.add(def);
		return def;
	}
	
	/**
	 * Transform xml element data object to corresponding XML string. Nodes are formatted on separate lines 
	 * with indentation corresponding to the XML nesting level.
	 * @param xmlData an xml element data object
	 * @return the corresponding xml code
	 */
	public String toXML(Object xmlData) {
		List<NodeDefinition> nodes = new LinkedList<NodeDefinition>();
		nodes.add(this);
		return writeNodeTree(xmlData, nodes, 0);
	}

	private String writeNodeTree(Object parent, List<NodeDefinition> defs, int depth) {
		if(parent == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		List<NodeDefinition> nodeDefs = new LinkedList<NodeDefinition>(defs);
		while(!nodeDefs.isEmpty()) {
			Iterator<NodeDefinition> it = nodeDefs.iterator();
			NodeDefinition def = it.next();
			List<NodeDefinition> sameNodeDefs = new LinkedList<NodeDefinition>();
			sameNodeDefs.add(def);
			it.remove();
			while(it.hasNext()) {
				NodeDefinition next = it.next();
				// Definitions bound to the same field are grouped, so the field is read once and
				// each value goes to the first definition that writes it. Definitions with a null
				// field are never grouped and each receives the parent itself.
				if(def.field!=null && def.field.equals(next.field)) {
					it.remove();
					sameNodeDefs.add(next);
				}
			}
			// A null field means the definition writes the parent object itself rather than one of
			// its fields.
			Object element = def.field!=null ? ReflectionHelper.getValue(def.field, parent) : parent;
			dispatchWriting(element, sameNodeDefs, sb, depth);
		}
		return sb.toString();
	}

	private void dispatchWriting(Object element, List<NodeDefinition> nodes, StringBuilder sb, int depth) {
		if(element == null) {
			return;
		}
		List<Object> elements = new LinkedList<Object>();
		if(element instanceof Collection<?>) {
			elements.addAll((Collection<?>)element);
		} else if (element.getClass().isArray()) {
			elements.addAll(Arrays.asList((Object[])element));
		} else {
			elements.add(element);
		}
		// Collections and object arrays are expanded so that each member becomes its own tag. A
		// single value is treated as a one-element list.
		for(Object member : elements) { //TODO obsolete $member - ersetzen durch $element!
			for(NodeDefinition node : nodes) {
				if(member instanceof String) {
					node.writeText(((String)member), sb, depth);
				} else if(member instanceof Number) {
					node.writeNumber((((Number)member)), sb, depth);
				} else if(member instanceof Boolean) {
					node.writeBoolean(((Boolean)member), sb, depth);
				} else if(member instanceof MapOfLists<?, ?>) {
					node.writeMapOfLists(((MapOfLists<?, ?>)member), sb, depth);
				} else if(member instanceof ListSortedMap<?, ?>) {
					node.writeMap(((ListSortedMap<?, ?>)member), sb, depth);
				} else if(attributes.isEmpty() && subNodes.isEmpty()){
					writeText(member.toString(), sb, depth);
				} else {
					if(node.writeNode(member, sb, depth)) {
						//only the first matching tag is written
						break;
					}
				}
			}
		}
	}

	//returns true if node was written to buffer
	private boolean writeNode(Object element, StringBuilder sb, int depth) {
		if(loadOnly) {
			return false;
		}
		String text;
		// A value rejected by valueClass returns false, so the next definition sharing this field
		// can try to write it instead.
		if(valueClass != null && !valueClass.isAssignableFrom(element.getClass())) {
			return false;
		}
		startNode(sb, depth);
		for(AttributeDefinition attribute : attributes) {
			text = attribute.toXML(element);
			try {
				sb.append(text);
			} catch (IndexOutOfBoundsException e) {
				sb.append("SUSPECT_ATTRIB");
				Logger.logInternalError(this, "Problem writing XML file attribute: "+text, null);
			}
		}
		text = writeNodeTree(element, subNodes, depth+1);
		if(text!= null && !"".equals(text)) {
			// Child output always starts with a newline, so the still-open start tag has to be
			// closed with '>' before it is appended.
			if(tagIsEmpty) {
				sb.append('>');
			}
			try {
				sb.append(text);
			} catch(ArrayIndexOutOfBoundsException e) {
				Logger.logInternalError(this, "Cannot write subnode text to XML\n"+text, e);
				sb.append("SUSPECT_SUBNODE");
			}
			// Once children are written, the tag is no longer empty, so endNode writes a separate
			// closing tag on its own line.
			tagIsEmpty = false;
		}
		if(iterationField != null) {
			List<NodeDefinition> nodes = new LinkedList<NodeDefinition>();
			nodes.add(this);
			element = ReflectionHelper.getValue(iterationField, element);
			// The node nests copies of itself for each entry of the iteration list. A missing,
			// empty or non-List value adds nothing.
			if((element instanceof List<?>) && !((List<?>)element).isEmpty()) {
				if(tagIsEmpty) {
					sb.append('>');
				}
				dispatchWriting(element, nodes, sb, depth+1);
				tagIsEmpty = false;
			}
		}				
		endNode(sb, depth);
		
		// The root start tag gets no leading newline (see startNode), but it is followed by one
		// after its end tag.
		if(isRoot()) {
			newLine(sb, depth);
		}
		return true;
	}
		
	@SuppressWarnings("unchecked")
	private void writeMapOfLists(MapOfLists<?, ?> map, StringBuilder sb, int depth) {
		List<?> elements;
		for(Object key : map.keyList()) {
			elements = map.getElements(key);
			startNode(sb, depth);
			for(AttributeDefinition attribute : attributes) {
				sb.append(attribute.toXML(key));
			}
			String text = writeNodeTree(elements, subNodes, depth+1);
			if(text!= null && !"".equals(text)) {
				if(tagIsEmpty) {
					sb.append('>');
				}
				sb.append(text);
				tagIsEmpty = false;
			}
			endNode(sb, depth);
		}
	}
	
	private void writeMap(ListSortedMap<?, ?> map, StringBuilder sb, int depth) {		
		List<?> keyList = map.keyList();
		if(keyList.isEmpty()) {
			return;
		}
		// The first value decides the layout: nested maps give one tag per outer key, plain values
		// give attributes on a single tag.
		if(map.get(keyList.get(0)) instanceof ListSortedMap<?, ?>) {
			for(Object key : keyList) {
				@SuppressWarnings("unchecked")
				ListSortedMap<?, ?> sub = (ListSortedMap<?, ?>)map.get(key);
				// Empty inner maps produce no tag. Blank values are dropped in the nested form but
				// not in the flat form.
				if(sub.isEmpty()) {
					continue;
				}
				startNode(sb, depth);
				for(AttributeDefinition attribute : attributes) {
					sb.append(attribute.toXML(key));
				}
				for(Object subKey : sub.keyList()) {
					Object value = sub.get(subKey);
					if(value!=null && !"".equals(value.toString().trim())) {
						sb.append(" ").append(adaptKey(subKey.toString())).append("=\"").append(AttributeDefinition.writeValue(value)).append("\"");
					}
				}
				endNode(sb, depth);
			}
		} else {
			startNode(sb, depth);
			for(Object key : keyList) {
				Object value = map.get(key);
				sb.append(" ").append(adaptKey(key.toString())).append("=\"").append(AttributeDefinition.writeValue(value)).append("\"");				
			}
			endNode(sb, depth);
		} 
	}

	/**
	 * Keeps only characters valid inside an identifier, so "max-size" becomes "maxsize". A null
	 * key gives "".
	 */
	public static String adaptKey(String key) {
		StringBuilder sb = new StringBuilder();
		if(key != null) {
			for(char c : key.toCharArray()) {
				if(Character.isUnicodeIdentifierPart(c)) {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Transform a text node value to XML.
	 * @param text the value of the XML node
	 * @param sb buffer, where XML data is written to
	 */
	private void writeText(String text, StringBuilder sb, int depth) {
		// A null, empty or whitespace-only text writes no tag at all.
		if (text == null || "".equals(text.trim())) {
			return;
		}
		startNode(sb, depth);
		sb.append('>')
			.append(XMLEncrypter.escape(text))
			.append("</" + name + '>');
	}
	
	/**
	 * Transform a text node numeric value to XML.
	 * @param number the numeric value
	 * @param sb buffer, where XML data is written to
	 */
	private void writeNumber(Number number, StringBuilder sb, int depth) {
		// Only an Integer zero is skipped. A Long 0 or a Double 0.0 is still written. An omitted
		// value leaves the field at its default on load.
		if(Integer.valueOf(0).equals(number)) {
			return;
		}
		startNode(sb, depth);		
		sb.append('>')
			.append(number)
			.append("</" + name + '>');
	}
	
	private void writeBoolean(boolean value, StringBuilder sb, int depth) {
		// A false value is omitted and true is written as "true", so on load a missing tag leaves
		// the field at its default.
		if(!value) {
			return;
		}
		startNode(sb, depth);		
		sb.append('>')
			.append(value)
			.append("</" + name + '>');
	}
	
	private void startNode(StringBuilder sb, int depth) {
		if(!isRoot()) {
			newLine(sb, depth);
		}
		sb.append('<').append(name);
		// Every start tag is left open. endNode either closes it as "/>" or writes a full end tag,
		// depending on whether content followed.
		tagIsEmpty = true;
	}
	
	private void endNode(StringBuilder sb, int depth) {
		if(tagIsEmpty) {
			sb.append("/>"); //close empty tag
		} else {
			newLine(sb, depth);
			sb.append("</" + name + '>');
		}
	}
	
	private void newLine(StringBuilder sb, int depth) {
		sb.append(NEWLINE);
		for(int i=0; i<depth; i++) {
			sb.append(INDENT);
		}
		// Callers that append content go through newLine, so clearing the flag here marks the
		// enclosing tag as having content.
		this.tagIsEmpty = false;
	}

	//----------------------------------------------------------------------
	//XML parsing methods 
	
	public Tag loadTag(Reader reader) throws IOException {
		String line = XMLMemento.readTag(reader);
		Tag tag = loadTag(line, true);
		if (tag != null) {
			tag.loadSubTags(reader);
		}
		return tag;
	}
	
	/**
	 * Parse a tag from xml code.
	 * @param line the line holding the tag, its attributes and its values
	 * @param root determines, if this node equals the root node (attribute must be checked)
	 * @return matching tag
	 */
	Tag loadTag(String line, boolean root) {		
		Tag tag = null;
		NodeDefinition def;
		int pos = 0;
		Matcher tagMatcher = tagPattern.matcher(line);
		if(tagMatcher.find()) {
			String name = tagMatcher.group(1);
			// The namespace prefix is dropped at the first colon, so "x:item" is matched as
			// "item".
			pos = name.indexOf(':');
			if(pos>=0) {
				name = name.substring(pos +1);
			}
			pos = tagMatcher.end();
			if(root) {
				def = null;
				if(name != null && (name.equals(this.name) || name.equals(name2))) {
					def = this;
				}
				if(def == null) {
					// A root tag with another name yields null, and in that case no sub-tags are
					// read.
					return null;
				}
			} else {
				def = null;
				// When a key node is set, only the key node is considered and the regular
				// sub-nodes are ignored.
				if(keyNode == null) {
					for(NodeDefinition test : subNodes) {
						if(!name.equals(test.name) && !name.equals(test.name2)) {
							continue;
						} else {
							def = test;
							break;
						}
					}
				} else {
					if(name.equals(keyNode.name) || name.equals(keyNode.name2)) {
						def = keyNode;
					}
				}
				// An iterative node accepts its own tag name as a child, which matches the
				// self-nesting written by writeNode.
				if(def == null && this.iterationField != null && (name.equals(this.name) || name.equals(this.name2))) { 
					def = this;
				}
				if(def == null) {
					return null;
				}
			}
			tag = new Tag(def);
			tag.loadAttributes(line, pos);
		}
		return tag;
	}


	Attribute loadAttribute(String name, String value) {
		for(AttributeDefinition def : attributes) {
			Attribute attr = def.loadAttribute(name, value);
			if(attr != null) {
				return attr;
			}
		}
		return null;
	}
	
	@Override
	public void fillFieldValue(Object element, String value) {
		if(cDataField!=null) {
			Type type = ReflectionHelper.getReturnType(cDataField, element);
			Object converted = adaptText(type, value);
			ReflectionHelper.setValue(cDataField, element, converted);
		} else {
			Type type = ReflectionHelper.getReturnType(field, element);
			// The field is set only for String targets, or when adaptText returns a different
			// object than the text passed in.
			if(String.class.equals(type) || adaptText(type,value) != value) {
				super.fillFieldValue(element, value);
			}
		}
	}
		
	/**
	 * Instantiate the runtime object, that will be stored in the
	 * memento's list. How to instantiate depends on the presence
	 * of a matching java field, that will link to it.
	 * Override this method, if you need special processing for adapt
	 * the instantiation process.
	 * @param parent the super-element or null
	 * @return the runtime data object
	 * @throws ReflectiveOperationException 
	 */
	Object createInstance(Object parent) throws ReflectiveOperationException {
		Object element = null;
		
		// The class to create is chosen in this order: clazz, valueClass, the field's type, then
		// the iteration field's type.
		if(clazz != null) { //Root element
			element = createRootInstance(clazz);
		} else if(valueClass!=null) { 
			element = createRootInstance(valueClass);
		} else {
			Type type = null;
			String childField = this.field;
			if(field != null) {
				type = ReflectionHelper.getReturnType(field, parent);
			} 
			if(type == null && this.iterationField != null) {
				type = ReflectionHelper.getReturnType(iterationField, parent);
				if(type!=null) {
					childField = this.iterationField;
				}
			}
			if(type != null) {
				// Primitive targets get no instance, so the caller receives null.
				if(isPrimitiveType(type)) {
					return null; //cannot construct instance for primitive type
				}
				element = createChildInstance(type, parent, childField);
			}
		}
		return adapt(element);
	}
		
	/** 
	 * Create the root element.
	 * The method can be overridden to create instances with arguments
	 * @param clazz the class to instantiate, or null for this node's class
	 * @return the new instance
	 * @throws ReflectiveOperationException 
	 */
	protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
		if(clazz==null) {
			clazz = this.clazz;
		}
		return clazz.getDeclaredConstructor().newInstance();
	}
	
	/**
	 * Create a new object that will act as child of the specified parent object.
	 * Member classes whose enclosing class matches the parent are constructed with the parent as argument.
	 * @param type return type of matching super-field 
	 * @param parent parent/container object
	 * @param field name of the super field 
	 * @return a new object with type 'type' in its generic form
	 * @throws ReflectiveOperationException 
	 */
	Object createChildInstance(Type type, Object parent, String field) throws ReflectiveOperationException {
		Object element = null;
		Class<?> clazz = null;
		if(type instanceof Class<?>) {
			clazz = (Class<?>)type;
		} else if(type instanceof WildcardType) {
			// Only the first upper bound of a wildcard is used, so "? extends Foo" creates a Foo.
			// Other generic types create nothing.
			type = ((WildcardType)type).getUpperBounds()[0];
			if(type instanceof Class<?>) {
				clazz = (Class<?>)type;
			}
		}
		if(clazz != null) {
			// A member class whose enclosing class fits the parent must have a public constructor
			// that takes the enclosing type. Any other class needs a public no-argument
			// constructor.
			if(clazz.isMemberClass() && parent!=null && clazz.getEnclosingClass().isAssignableFrom(parent.getClass())) {
				element = clazz.getConstructor(clazz.getEnclosingClass()).newInstance(parent);
			} else {
				element = clazz.getConstructor().newInstance();
			}
		}
		return adapt(element);
	}
	
	/**
	 * Hook method for creating custom object.
	 * @param tag tag to process
	 * @param parent parent element
	 * @return the custom object or null
	 */
	protected Object createChildInstance(Tag tag, Object parent) {
		return null;
	}
	
	/** Hook method for element post-processing */
	protected Object adapt(Object element) {
		return element;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("NodeDefinition(").append(name).append(")").toString();
	}
	
}
