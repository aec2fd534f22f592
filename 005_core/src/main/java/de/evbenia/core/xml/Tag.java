package de.evbenia.core.xml;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.reflection.ReflectionHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for internal representation of a XML element that has been loaded from
 * a XMLMemento object.
 */
public class Tag
{
	/**Pattern to read attributes in XML format*/
	private static final Pattern attributePattern = Pattern.compile("([^\\s=]+)=\\\"(.*?)\\\"", Pattern.DOTALL);
	/**Pattern to read special XPath-like filters*/
	private static final Pattern filterPattern = Pattern.compile("([^/\\[\\]@>]+)\\[(.+?)(=|<)\"(.+?)\"");
	/**Pattern for CDATA instructions*/
	private static final Pattern cdataPattern = Pattern.compile("<!\\[CDATA\\[\\s*(.+?)\\s*\\]\\]", Pattern.DOTALL);
	/**The XMLElementDefinition corresponding to this element*/
	private final NodeDefinition def;
	/**Flag to indicate, if the corresponding XML element has sub tags*/
	private boolean open;
	/**The attributes of the element*/
	private final List<Attribute> attributes = new ArrayList<Attribute>();
	/**The attribute that has to be set with the mapped value of the element tag's text*/
	private Attribute valueAttribute;
	/**The content of this element*/	
	private final List<Tag> children = new ArrayList<Tag>();
	/**Elements with key attribute (only if the corresponding def also has that attribute definition)*/
	private final List<Tag> keyChildren = new ArrayList<Tag>();
	/**The text of this element, empty if no text defined for this element*/
	private String text = "";
	/**The class for this element (only if the corresponding def has a mapping for the key attribute)*/
	public Class<?> clazz;
	/**The instance created for this element at evaluation time*/
	public Object element;

	/**
	 * the only constructor, must be called with the corresponding XMLElementDefinition object
	 * 
	 * @param def the XMLElementDefinition corresponding to this element
	 */
	public Tag(NodeDefinition def)
	{
		this.def = def;
	}
	
	/**
	 * Load all subtags of an element (elements and attributes).
	 * 
	 * @param reader the reader to get the element tags from
	 * @throws IOException if reader throws an IOException
	 */
	public void loadSubTags(Reader reader) throws IOException
	{
		// A tag closed with "/>" leaves open false in loadAttributes, so no further lines are read
		// for it.
		if(!open) return;
		String line = null;
		// Each pass reads one tag. isEndTag keeps any text found before it and throws EOFException
		// once the reader is exhausted, so a missing end tag cannot loop forever.
		while(!this.isEndTag(line = XMLMemento.readTag(reader)))
		{
			// A CDATA section replaces any text read so far, and the pattern drops the whitespace
			// around its content.
			Matcher matcher = cdataPattern.matcher(line);
			if(matcher.find())
				this.text = matcher.group(1);
			else
			{
				// When no Tag is created for the line, the lines that follow it are read by this
				// same loop.
				Tag subTag = def.loadTag(line, false);
				if(subTag != null)
				{
					// Key tags are matched by identity with the definition's key node and kept
					// apart. getChild, getChildren, getContent and evaluation never see them.
					if(subTag.def == def.keyNode)
						this.keyChildren.add(subTag);
					else
						this.children.add(subTag);
					// The sub tag consumes everything up to its own end tag before this loop reads
					// on, which keeps the nesting.
					subTag.loadSubTags(reader);
				}
			}
		}
	}
	
	/**
	 * Load the Attribute objects of the element.
	 * 
	 * @param line the line where the attributes are defined, cannot be null
	 * @param pos the position from which on defined attributes can be found
	 */
	public void loadAttributes(String line, int pos)
	{
		Matcher attribMatcher = attributePattern.matcher(line);
		// find(pos) restarts the search after the previous attribute. Values are taken verbatim up
		// to the next double quote, are not unescaped and may span lines.
		while(attribMatcher.find(pos))
		{
            String aName = attribMatcher.group(1);
            String aValue = attribMatcher.group(2);
			pos = attribMatcher.end();
			// The value attribute is kept out of the attributes list, so evaluateElement never
			// fills it as a field.
			if(def.valueAttribute != null && def.valueAttribute.name.equals(aName))
				valueAttribute = def.valueAttribute.loadAttribute(aName, aValue);
			else
			{
				Attribute attr = def.loadAttribute(aName, aValue);
				if(attr != null)
				{
					attributes.add(attr);
					// Each attribute with a class mapping overwrites clazz, and a value absent
					// from the map sets it back to null.
					Map<String, Class<?>> map =  def.getClassMapping(aName);
					if(map != null)
						clazz = (Class<?>) map.get(aValue);
				}
				else
					attributes.add(AttributeDefinition.create(aName, aValue));
			}
			
		}
		// Only the part after the last attribute is checked: <a x="1"/> stays closed, while <a
		// x="1"> becomes open.
		if(line.indexOf("/>", pos) < 0) this.open = true;
	}

	/**
	 * Check if a line is an end tag of this element and if not - possibly accumulate
	 * the text of this element.
	 * 
	 * param line the line to check
	 * return true, if line is an end tag for this element
	 * @throws EOFException if line is empty
	 */
	private boolean isEndTag(String line) throws EOFException
	{
		// readTag returns an empty string at the end of the reader.
		if("".equals(line.trim()))
			throw new EOFException("no closing tag found for " + def.name);
		int pos = line.indexOf("<");
		// Only the first run of text before a tag is kept. It is unescaped and cut off, so the end
		// tag check sees the tag alone.
		if(pos > 0 && this.text.isEmpty())
		{
			this.text = XMLEncrypter.unEscape(line.substring(0, pos).trim());
			line = line.substring(pos);
		}
		// Either name of the definition closes the element, also with a namespace prefix as
		// loadTag accepts it for the start tag.
		if(line.contains("</") &&
					(line.contains("</" + def.name + ">") || line.contains(":" + def.name + ">")
					|| line.contains("</" + def.name2 + ">") || line.contains(":" + def.name2 + ">")))
			return true;
		return false;
	}
	
	/**
	 * Create a new instance of the XMLElementDefinition of this element
	 * and initialize the values of its fields.
	 * 
	 * @return the new instance
	 */
	public Object evaluate()
	{
		return evaluate(null);
	}
	
	/**
	 * Create a new instance of the XMLElementDefinition of this element
	 * with a parent instance and initialize the values of its fields.
	 * 
	 * @return the new instance
	 */
	private Object evaluate(Object parent)
	{
		// The definition may supply the instance itself.
		element = def.createChildInstance(this, parent);
		if(element == null)
		{
			try
			{
				// A class chosen by a mapped attribute takes precedence over the plain type. A
				// creation failure is printed and drops this subtree.
				if(clazz != null)
					element = def.createChildInstance(clazz, parent, def.field);
				else
					element = def.createInstance(parent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		// With no object, or with a String or primitive wrapper, the tag's content goes into the
		// parent; a root tag then yields null.
		if(element == null || XMLElementDefinition.isPrimitiveType(element.getClass()))
		{
			if(parent == null) return null;
			element = parent;			
		}
		if(element instanceof Map)
			evaluateToMap(parent, (Map)element);
		else
			evaluateElement(element);
		// Only a newly created object is stored into the parent's field, never the parent into
		// itself.
		if(parent != element)
			ReflectionHelper.setValue(def.field, parent, element);
		return element;
	}

	/**
	 * Fill the content of this element into a Map object.
	 * 
	 * @param parent the parent object
	 * @param element the instance into which the attributes/values should be put
	 */
	private void evaluateToMap(Object parent, Map element)
	{
		// types holds the key and value type arguments of the field; keyClass overrides the key
		// type.
		Type[] types = ReflectionHelper.getParameterizedTypes(def.field, parent);
		if(def.keyClass != null)
			types[0] = def.keyClass;
		Object key = null;
		boolean explicit = true;
		// all attributes belong to this map
		for (Attribute attrib : attributes)
		{
			// Leading attributes without a definition become direct entries, and the first one
			// with a definition stops this. The key below is built only if the very first
			// attribute has a definition.
			if (attrib.def != null)
				break;
			explicit = false;
            element.put(XMLElementDefinition.adaptText(types[0], attrib.key), XMLElementDefinition.adaptText(types[1], attrib.value));
		}
		if (explicit)
		{
			try
			{
				// A non-primitive key is constructed and filled from all attributes, while a
				// primitive key comes from the first attribute. With no attributes or no public
				// no-argument constructor, the map stays as it is.
				if (!XMLElementDefinition.isPrimitiveType(types[0]))
				{
					key = ((Class<?>) types[0]).getConstructor().newInstance();
                    for (Attribute attribute : attributes)
                        attribute.fillFieldValue(key);
				}
				else
                    key = XMLElementDefinition.adaptText(types[0], attributes.get(0).value);				
			}
			catch(Exception e)
			{
				return;
			}
			if (types[1] instanceof ParameterizedType && Map.class.isAssignableFrom((Class<?>)((ParameterizedType)types[1]).getRawType()))
			{
				// sub-element is a map
				attributes.remove(0);
				// The first attribute served as the key and is removed from this Tag for good, so
				// a second evaluation sees a shorter list. The remaining attributes become entries
				// of a new inner map.
				Class<?> innerClass = (Class<?>)((ParameterizedType)types[1]).getRawType();
				Type[] innerTypes = ((ParameterizedType)types[1]).getActualTypeArguments();
				try
				{
					Map<Object, Object> inner = (Map<Object, Object>)innerClass.getConstructor().newInstance();
					element.put(key, inner);
					for (Attribute attrib : attributes)
					{
						if (attrib.def != null)
							return;
						explicit = false;
						inner.put(XMLElementDefinition.adaptText(innerTypes[0], attrib.key), XMLElementDefinition.adaptText(innerTypes[1], attrib.value));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (children.isEmpty())
			{
                // only attributes (again)
                if (element instanceof MapOfLists)
                {
                    // The key attribute is removed, and each remaining value is appended to the
                    // key's list.
                    attributes.remove(0);
                    for (Attribute attrib : attributes)
                        ((MapOfLists)element).addElement(key, attrib.value);
                }
                else
                    element.put(key, null);
			}
			else
			{
				Object value = null;
				if (!XMLElementDefinition.isPrimitiveType(types[1]))
				{
					for (Tag child : children)
					{
						// A child's valueClass replaces types[1] for this child only.
						Type valueType = child.def.valueClass != null ? child.def.valueClass : types[1];
						try
						{
							value = ((Class<?>)valueType).getConstructor().newInstance();
						}
						catch(Exception e)
						{
							return;
						}
                        // A plain Map keeps only the last child's value under the same key, while
                        // MapOfLists appends each one.
                        if(element instanceof MapOfLists)
                            ((MapOfLists)element).addElement(key, value);
                        else
                            element.put(key, value);
						if(value instanceof Map)
							child.evaluateToMap(parent,  (Map)value);
						else
							child.evaluateElement(value);
					}
				}
				else
				{
                    // A value attribute read for this tag gives the one value. Without it, each
                    // child's text is a value, as writeMapOfLists writes a key's elements.
                    for (Tag child : children)
                    {
                        value = XMLElementDefinition.adaptText(types[1], this.valueAttribute != null ? this.valueAttribute.value : child.text);
                        if(element instanceof MapOfLists)
                            ((MapOfLists)element).addElement(key, value);
                        else
                            element.put(key, value);
                        if(this.valueAttribute != null)
                            break;
                    }
				}
            }
		}

	}
	
	/**
	 * Fill the content of this element into a Map object (if this element stands for a Map object)
	 * or fill its content into the element field of this Tag.
	 * 
	 * @param element the instance that should be initialized or the Map object into which 
	 * the attributes/values should be put
	 */
	private void evaluateElement(Object element)
	{
		// Blank text leaves the field untouched.
		if(!"".equals(text.trim()))
			def.fillFieldValue(element, this.text);
		for (Attribute attribute : attributes)
            attribute.fillFieldValue(element);
		boolean map = false;
		Object next = null;
		// Once a child evaluates to a Map, every later child is added to that map instead of being
		// evaluated on its own.
		for (Tag child : children)
		{			
			if (map)
				child.evaluateToMap(element,  (Map)next);
			else
			{
				next = child.evaluate(element);
				if (next instanceof Map)
					map = true;
			}
		}
	}
	
	/**
	 * Return the Tag with the given name, null if no such Tag exists.
	 * 
	 * @param name the name to look for
	 * @return the corresponding Tag child element
	 */
	public Tag getChild(String name)
	{
		for (Tag child : children)
		{
			if (child.def.name.equals(name))
				return child;
		}
		return null;
	}
	
	/**
	 * Get all children with the given name, empty list if no such children exist.
	 * 
	 * @param name the name of the children to return 
	 * @return list of all children with that name
	 */
	public List<Tag> getChildren(String name)
	{
		List<Tag> result = new ArrayList<Tag>();
		for (Tag child : children)
		{
			if (child.def.name.equals(name))
				result.add(child);
		}
		return result;
	}
	
	/**
	 * Return the Attribute with the given name, null if no such attribute exists.
	 * 
	 * @param name the name to look for
	 * @return the corresponding Attribute
	 */
	public Attribute getAttribute(String name)
	{
		for (Attribute attr : attributes)
		{
			if (attr.def != null && attr.def.name.equals(name))
				return attr;
		}
		return null;
	}
	
	/**
	 * Return all the text strings that satisfy the path argument given (mostly one string or empty list).
	 * Path segments can consist of:<br>
	 * - simple name of the tag<br>
	 * - name of a tag and a child tag whose text equals (=) or ends with (&lt;) a certain value<br>
	 * <br>
	 * the second type of path segment can be used like some XPath selection. Both types also may reach
	 * more than one node within the XML tree.
	 * 
	 * @param path the path that the text nodes of the tree structure must match
	 * @return the list of text strings
	 */
	//examples: tracking/rootPlatform/hardwareDefinitionFile, configuration/simulation[debugMode="true"]/persistency
	public List<String> getContent(String path)
	{
		List<String> result = new ArrayList<String>();
		int slash = path.indexOf("/");
		if(slash >= 0)
		{
			String segment = path.substring(0, slash);
			// The filter is matched against the whole remaining path; segment only tells whether
			// the first segment carries one.
			Matcher matcher = filterPattern.matcher(path);
			if(segment.contains("[") && matcher.find())
			{
				if(!def.name.equals(matcher.group(1)))
					return result;
				String fName = matcher.group(2);
				String sign = matcher.group(3);
				String fValue = matcher.group(4);
				// The next segment starts after the filter, because its value may itself contain a
				// slash: for a[b="x/y"]/c it starts at c.
				slash = path.indexOf("/", path.indexOf("]"));
				boolean ok = false;
				// For simulation[debugMode="true"], some direct child debugMode must have the text
				// "true" exactly; with "<" the text only has to end with the value.
				for (Tag child : children)
					if(child.def.name.equals(fName) && 
								("=".equals(sign) && child.text.equals(fValue) || 
								 	(("<".equals(sign) && child.text.endsWith(fValue)))))
					{
						ok = true;
						break;
					}
				if(!ok) return result;
			}
			else if(!this.def.name.equals(segment)) return result;
			// The rest of the path is tried on every child, so several branches may add strings.
			for (Tag child : children)
				result.addAll(child.getContent(path.substring(slash + 1)));
		}
		else
		{
			// The last segment must be a plain name; a filter there yields nothing.
			Matcher matcher = filterPattern.matcher(path);
			if(!matcher.find() && this.def.name.equals(path))
				result.add(this.text);
		}
		return result;
	}
}
