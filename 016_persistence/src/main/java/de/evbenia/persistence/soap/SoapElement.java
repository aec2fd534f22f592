package de.evbenia.persistence.soap;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * this class represents a simple soap xml element of the form
 *
 * <ns1:test xmlns:ns1="...">
 *      <a>123</a>
 *      </ns1:test>
 *
 * @see SoapService
 */
public class SoapElement {

    /**
     * soap websvc
     */
    public String server;

    /**
     * the function name
     */
    public String function;
    /**
     * the name of this element
     */
    public String name;
    /**
     * the fields with values set here
     */
    public final ListSortedMap<String, String> fields = new ListSortedMap<String, String>();

    public SoapElement(String server){
        this.server = server;
    }
    public SoapElement(String server, String name){
        this.server = server;
        this.name = name;
    }
    /**
     * fields data
     * @return size of data
     */
    public int getFieldsSize(){
        return fields.size();
    }
    /**
     * get list of field names, e.g. [a]
     * @return field names
     */
    public List<String> getFieldKeys(){
        return fields.keyList();
    }
    /**
     * get value for field
     * @param field name
     * @return the value
     */
    public String getValue(String field){
        return fields.get(field);
    }
    /**
     * set field value
     * @param field name
     * @param value the value
     */
    public void setValue(String field, String value){
        fields.put(field, value);
    }
    /**
     * generate soap element request data
     * @return xml part of message
     */
    public String marshal(){
        StringBuilder sb = new StringBuilder();
        String crlf = StringUtil.CRLF;
        // Keys and values are written exactly as stored. The element prefix is always ns1,
        // whatever prefix load read.
        sb.append("    <ns1:").append(name).append(" xmlns:ns1=\"" + server + "\">").append(crlf);
        for (String key: fields.keyList()){
            sb.append("      <").append(key).append(">").append(fields.get(key)).append("</").append(key).append(">").append(crlf);
        }
        sb.append("    </ns1:").append(name).append(">").append(crlf);
        return sb.toString();
    }

    /**
     * load soap message
     * @param xml message
     * @throws IOException
     */
    public void load(String xml) throws IOException {
        StringReader rd = new StringReader(xml);
        // A new TagElement is used for each tag because readTag adds to attribs and only sets text
        // when something comes before the '<'.
        TagElement t = new TagElement();
        t.readTag(XMLMemento.readTag(rd));
        String[] p = t.getName();
        // remove namespace if required
        if (p.length>=2){
            name = p[1];
        }else{
            name = p[0];
        }
        // A server given to the constructor is kept. Otherwise the first xmlns: value met is used;
        // with several, which one comes first depends on HashMap order.
        if (this.server == null){
            for (Map.Entry<String,String> e: t.attribs.entrySet()){
                if (e.getKey().startsWith("xmlns:")){
                    this.server = e.getValue();
                    break;
                }
            }
        }
        // load all fields
        for (;;){
            t = new TagElement();
            String sxml = XMLMemento.readTag(rd);
            if (sxml.isEmpty()){
                break;  // end of file
            }
            // Any tag containing the element name stops the loop. This is how the closing tag,
            // e.g. </ns1:test>, is matched.
            if (sxml.contains(name)){    // end of tag
                break;
            }
            // Each field takes two reads. The opening tag gives the field name, and the next read
            // gives the text before the closing tag. An empty value leaves text null, so null is
            // stored.
            t.readTag(sxml);
            String fname = t.name;
            t = new TagElement();
            t.readTag(XMLMemento.readTag(rd));
            setValue(fname, t.text);

        }
    }
}
