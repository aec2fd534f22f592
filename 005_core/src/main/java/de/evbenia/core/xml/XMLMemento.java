package de.evbenia.core.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * An XMLMemento stores the persistent properties of an object as XML and
 * restores the object from such XML later.
 * <p>
 * Subclasses define via init() how the object is represented within the
 * XML structure. Objects are written with save/saveState/marshal and restored
 * with loadAndInstantiate.
 */
public abstract class XMLMemento
{
	/**The header of every XML file*/
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
	/**Other definitions in the XML header, e.g. a standard sheet*/
	private final String otherHeader;
	/**The NodeDefinition representing the root tag of the XML file*/
	private NodeDefinition rootNode;
	/**The internal representation of the root tag*/
	protected Tag rootTag;
	
	/**
	 * Default constructor, an alternative XML header may be defined.
	 * 
	 * @param otherHeader the additional content of the header (e.g. a standard sheet definition)
	 */
	public XMLMemento(String otherHeader)
	{
		this.otherHeader = otherHeader;
	}
	
	/**
	 * Default constructor with standard XML header.
	 */
	public XMLMemento()
	{
		this.otherHeader = "";
	}
	
	/**
	 * Initialize the XMLElementDefinition object corresponding to this XMLMemento.
	 * 
	 * For retrieving values from the memento, the method implemented here must tell the XMLMemento
	 * how the values are represented within the XML file.
	 * 
	 * @return the XMLElementDefinition for this memento
	 */
	protected abstract NodeDefinition init();
	
	/**
	 * Initialize the definition how values are read from the XML file at loading time.
	 * By default null is returned, so the root node from init() is used for loading as well.
	 * Overriding this allows a different XML layout at loading time than at saving time.
	 * 
	 * @return the XMLElementDefinition for this memento at loading time
	 */
	protected NodeDefinition initLoad()
	{
		return null;
	}

	/**
	 * Save the settings of some object into a byte stream.
	 * 
	 * @param element the object to get the settings from
	 * @param os the stream to write into
	 * @throws IOException if the OutputStreamWriter throws an IOException
	 */
	public void saveState(Object element, OutputStream os) throws IOException 
	{
		// Closing this writer in save also closes os.
		Writer writer = new BufferedWriter(new OutputStreamWriter(os));
		save(element, writer);
	}
	
	/**
	 * Save the settings of some object via the writer provided.
	 * If element is null, nothing is written into the writer. The writer is closed in any case.
	 * 
	 * @param element the object to get the settings from
	 * @param writer the writer to write the settings into
	 * @throws IOException if the writer throws an IOException
	 */
	public void save(Object element, Writer writer) throws IOException
	{
		try
		{
	    	// The finally block still runs on return, so the writer is closed even when nothing is
	    	// written.
	    	if(element == null) return;
			writer.write(marshal(element));
		}
		finally
		{
			writer.close();
		}	
	}
	
	/**
	 * Marshal a given element to XML.
	 * 
	 * @param element the element to marshal
	 * @return the XML as a String
	 */
	public synchronized String marshal(Object element)
	{
		return XML_HEADER + this.otherHeader + this.getRootNode().toXML(element);
	}
	
	/**
	 * Return the root XMLElementDefinition object of this memento.
	 * 
	 * @return the root object
	 */
	public NodeDefinition getRootNode()
	{
		// init() runs on first use only; later calls reuse the same definition.
		if(this.rootNode == null)
			this.rootNode = this.init();
		return this.rootNode;
	}

	/**
	 * Load the object from the corresponding XML structure.
	 * 
	 * @param is the structure as XML in some InputStream
	 * @return the resulting object
	 * @throws IOException if the InputStream throws an IOException
	 */
	public Object loadAndInstantiate(InputStream is) throws IOException
	{
		// load into a byte array to facilitate encoding evaluation:
		if (!(is instanceof ByteArrayInputStream))
		{
			// The whole stream is copied into memory so that reset() can return to its start after
			// the declaration has been read.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) >= 0)
				bos.write(buffer, 0, n);
			is = new ByteArrayInputStream(bos.toByteArray());
		}
		// This reader only serves to read the declaration. It may buffer past it, which reset()
		// discards.
		InputStreamReader reader = new InputStreamReader(is, "UTF-8"); // assume something sufficient for now
		// An encoding is searched for only when the first tag contains "<?".
		String tag = internalReadTag(reader).trim();
		String encoding = "UTF-8";
		if (tag.contains("<?"))
		{
			int pos = tag.indexOf("encoding=\"");
			if (pos >= 0)
			{
				// 10 is the length of encoding=\"; for encoding=\"ISO-8859-1\" the name between
				// the quotes is taken. A missing closing quote throws
				// StringIndexOutOfBoundsException.
				pos += 10;
				int pos1 = tag.indexOf("\"", pos);
				encoding = tag.substring(pos, pos1);
			}
		}
		// An unknown charset name falls back to UTF-8.
		if (!Charset.isSupported(encoding))
			encoding = "UTF-8"; // assuming something more sufficient
		// reset() returns to the mark, which for an unmarked ByteArrayInputStream is where it
		// started. The declaration is read again and skipped by readTag.
		is.reset();
		return loadAndInstantiate(new BufferedReader(new InputStreamReader(is, encoding)));
	}

	/**
	 * Load the object from the corresponding XML structure.
	 * 
	 * @param reader the reader to get the XML structure from
	 * @return the resulting object
	 * @throws IOException if the reader throws an IOException
	 */
	public synchronized Object loadAndInstantiate(Reader reader) throws IOException
	{
		// rootTag is kept for later access, and synchronized stops concurrent loads on this
		// memento from overwriting it midway.
		this.rootTag = load(reader);
		if (rootTag != null)
		{
			Object root = this.rootTag.evaluate();
			// afterLoad is called only when evaluation produced an object.
			if(root != null)
				this.afterLoad(this.rootTag, root);
			return root;
		}
		return null;
	}
	
	/**
	 * Load the element from the corresponding XML structure as a Tag object representing
	 * the root of the XMLMemento.
	 * 
	 * @param reader the reader to get the XML structure from
	 * @return the resulting Tag object
	 * @throws IOException if the reader throws an IOException
	 */
	public Tag load(Reader reader) throws IOException
	{
		if(reader == null) return null;
		try
		{
			// initLoad may supply a separate layout for reading; otherwise the saving definition
			// is used.
			NodeDefinition node = this.initLoad();
			if(node == null) node = this.getRootNode();
			return node.loadTag(reader);
		}
		finally
		{
			// The reader is closed in every case, also when loading throws.
			reader.close();
		}		
	}

	/**
	 * Template method to do actions after loading a XMLMemento.
	 * 
	 * @param rootTag the tag factory
	 * @param root the loaded root object
	 */
	protected void afterLoad(Tag rootTag, Object root) {}
	
	/**
	 * Read the stream until a tag is completely read, skipping possible XML declaration and 
	 * encoding definition. Returns the complete tag including its "<>".
	 * May return empty string at EOF or while reading the end of reader.
	 * 
	 * @param reader the reader to read from
	 * @return the tag as string
	 * @throws IOException if the reader throws IOException
	 */
	public static String readTag(Reader reader) throws IOException
	{
		String tag = "";
		int pos = -1;
		do
		{
			tag = internalReadTag(reader);
			// For text without "<?", pos is -1 and startsWith with a negative offset is false,
			// which ends the loop. An empty string at the end of the reader ends it the same way.
			pos = tag.indexOf("<?"); // check for <?xml header, otherwise everything fine
		}
		while (tag.startsWith("<?", pos));
		return tag;
	}
	
	/**
	 * Read the stream until a tag is completely read, including attributes 
	 * and skipping comments. Returns the complete tag including its "<>".
	 * May return empty string at EOF or while reading the end of reader.
	 * 
	 * @param reader the reader to read from
	 * @return the tag as string
	 * @throws IOException  if the reader throws IOException
	 */
	private static String internalReadTag(Reader reader) throws IOException
	{
		String cStart = "<!--";
		String cEnd = "-->";
		StringBuilder result = new StringBuilder();
		StringBuilder comment = new StringBuilder();
		int c;
		// testComment is one more than the number of characters of "<!--" matched so far, so above
		// 4 a whole comment start has been seen.
		int testComment = 0;
		while ((c = reader.read()) >= 0) 
		{
			// Text before '<' stays in the result, and Tag.isEndTag takes the element text from
			// it.
			result.append((char)c);
			if(testComment > 0 || c == '<')
			{
				if(c == '<')
					testComment++;
				comment.append((char)c);
				if(cStart.substring(0, (testComment)).equals(comment.toString()))
				{
					testComment++;
					if(testComment > 4) // found a comment tag
					{
						// read until end of comment, dropping the comment text:
						testComment = 0;
						comment.setLength(0);
						while ((c = reader.read()) >= 0) 
						{
							// Here testComment counts the matched characters of "-->" plus one,
							// and any mismatch restarts the match.
							if(testComment > 0 || c == '-')
							{
								if(c == '-' && testComment == 0)
									testComment++;
								comment.append((char)c);
								if(cEnd.substring(0, (testComment)).equals(comment.toString())) // partial or full comment end
								{
									testComment++;
									if(testComment > 3) break;
								}
								else
								{
									testComment = 0;
									comment.setLength(0);
								}
							}
						}
						// If the reader ends inside a comment, the text read so far is returned
						// with its comment start still in it.
						if (c < 0)
							return result.toString();
						testComment = 0;
						comment.setLength(0);
						// remove the "<!--" already copied to the result
						result.setLength(result.length() - 4);
						// The character after the comment is checked for '>' and as the
						// start of a new comment.
						if ((c = reader.read()) < 0)
							return result.toString();
						result.append((char)c);
						if (c == '<')
						{
							testComment = 2;
							comment.append((char)c);
						}
					}
					// partial comment start match - read further:
					if(testComment > 2) continue;
				}
				else
					testComment = 0;
			}
			// A tag ends at the first '>' outside a comment.
			if(c == '>')
				break;
		}
		return result.toString();
	}
}
