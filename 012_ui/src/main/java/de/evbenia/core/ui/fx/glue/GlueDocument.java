package de.evbenia.core.ui.fx.glue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Editable model of an XML (FXML) document: the processing instructions in front of the root
 * element (the header) and the tree of {@link GlueElement}s. Names are kept as written, so
 * prefixed names like "fx:id" or "fx:include" need no name space resolution. Comments are
 * dropped. {@link #toString()} gives the document as XML text again.
 */
public class GlueDocument {
    private final List<GlueInstruction> header = new ArrayList<>();

    private GlueElement rootElement;

    /**
     * Parses the given XML text. A blank text gives an empty document.
     * @throws IOException If the text is no well-formed XML.
     */
    public GlueDocument(String xml) throws IOException {
        if (xml.isBlank())
            return;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new Builder());
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Cannot parse XML document", e);
        }
    }

    /**
     * @return The live list of processing instructions written in front of the root element.
     */
    public List<GlueInstruction> getHeader() {
        return header;
    }

    public GlueElement getRootElement() {
        return rootElement;
    }

    /**
     * Makes the given element the root of this document, detaching it from its former parent.
     */
    public void setRootElement(GlueElement rootElement) {
        if (rootElement != null)
            rootElement.removeFromParent();
        this.rootElement = rootElement;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        for (GlueInstruction instruction : header)
            sb.append(instruction).append('\n');
        if (rootElement != null) {
            sb.append('\n');
            rootElement.write(sb, "");
        }
        return sb.toString();
    }

    /**
     * Builds the element tree from the SAX events.
     */
    private class Builder extends DefaultHandler {
        private final Deque<GlueElement> elements = new ArrayDeque<>();

        private final Deque<StringBuilder> texts = new ArrayDeque<>();

        @Override
        public void processingInstruction(String target, String data) {
            // Only the instructions of the prolog belong to the header.
            if (rootElement == null)
                header.add(new GlueInstruction(GlueDocument.this, target, data));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            GlueElement element = new GlueElement(qName);
            for (int i = 0; i < attributes.getLength(); i++)
                element.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
            if (elements.isEmpty())
                rootElement = element;
            else
                elements.peek().addChild(element);
            elements.push(element);
            texts.push(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!texts.isEmpty())
                texts.peek().append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            elements.pop().setText(texts.pop().toString());
        }
    }
}
