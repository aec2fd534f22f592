package de.evbenia.persistence.soap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * interpreting data as xml tag elements
 */
public class TagElement {

    /**
     * pattern decoding a tag name
     */
    private static final Pattern tagPattern = Pattern.compile("<([^ />]+)");
    /**
     * pattern decoding an end tag name
     */
    private static final Pattern endPattern = Pattern.compile("</(.+?)>");
    /**
     * pattern decoding an attribute name and value e.g. problem="1"
     */
    private static final Pattern attributePattern = Pattern.compile("([^\\s=]+)=\\\"(.*?)\\\"");
    /**
     * tag name
     */
    public String name;
    /**
     * attributes as key/value, e.g. [problem: 1]
     */
    public Map<String,String> attribs = new HashMap<String,String>();
    /**
     * content
     */
    public String text;

    /**
     * read xml tag into element
     * @param xml should be a single tag
     */
    public void readTag(String xml){
        // Text before the first '<' is kept as content; e.g. "123</a>" gives text "123". If
        // nothing precedes '<', or there is no '<', text is left as it was.
        int pos = xml.indexOf("<");
        if (pos > 0){
            text = xml.substring(0, pos);
            xml = xml.substring(pos);
        }
        Matcher m = tagPattern.matcher(xml);
        if (m.find()){
            this.name = m.group(1);
            pos = m.end();

            // The attribute search starts after the tag name, so the name is never read as an
            // attribute. Only double-quoted values match, and a repeated key keeps the last value.
            m = attributePattern.matcher(xml);
            while (m.find(pos)){
                attribs.put(m.group(1), m.group(2));
                pos = m.end();
            }
        }else{
            // A closing tag like </a> fails the start pattern because '/' follows '<', so its name
            // comes from the end pattern.
            m = endPattern.matcher(xml);
            if (m.find()){
                this.name = m.group(1);
            }

        }

    }

    /**
     * get the name - if available at xx:nnn format, then
     * send nnn at array pos=1
     * @return the namespace prefix at [0] and the name without namespace at [1],
     *         or just the tag name at [0] if there is no namespace
     */
    public String[] getName(){
        // Needs a name already set by readTag. For example, "S:Envelope" gives [S, Envelope].
        return name.split(":");
    }
}
