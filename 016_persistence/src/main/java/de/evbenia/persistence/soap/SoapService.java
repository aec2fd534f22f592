package de.evbenia.persistence.soap;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * handler functions to send soap requests to http servlets
 *
 * @see Logger
 * @see de.evbenia.persistence.process.ResourceManager
 *
 */
public class SoapService {


    /**
     * turn soap xml element object into soap xml data
     * @param e element to be sent
     * @return data to be send via HTTP POST to server
     * @see TagElement
     */
    public static String marshal(SoapElement e){

        String crlf = StringUtil.CRLF;
        // The function name is not put in the body; sendSoap sends it in the query string.
        return new StringBuilder("<?xml version=\"1.0\" ?>").append(crlf).
                append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append(crlf).
                append("<S:Body>").append(crlf).
                append(e.marshal()).
                append("</S:Body>").append(crlf).
                append("</S:Envelope>").append(crlf).toString();
    }

    /**
     * read soap xml data and load
     * @param xml response
     * @return SoapElement object  (only one element inside body, if anything was received!)
     * @throws IOException
     * @see TagElement
     */
    public static SoapElement load(String xml) throws IOException {
        StringReader rd = new StringReader(xml);
        String sxml = XMLMemento.readTag(rd);
        TagElement t = new TagElement();
        t.readTag(sxml);
        String[] p = t.getName();    // <S:Envelope xmlns:S=...>

        // Only a prefixed envelope such as <S:Envelope ...> is accepted. Anything else returns
        // null.
        if (p.length>=2 && "Envelope".equals(p[1])){

            String soapNS = p[0];
            String server = null;    // namespace
            // The server namespace comes from an xmlns: declaration whose prefix differs from the
            // envelope's. With several, the one kept depends on HashMap order.
            for (Map.Entry<String,String> e: t.attribs.entrySet()){
                if (e.getKey().startsWith("xmlns:")){
                    if (!soapNS.equals(e.getKey().substring(6))){
                        server = e.getValue();
                    }
                }
            }

            sxml = XMLMemento.readTag(rd).trim();   // <S:Body>
            // The closing marker is built from the opening tag: "<S:Body>" gives "</S:Body". This
            // way the body prefix need not match the envelope's.
            String mep = "</" + sxml.substring(1, sxml.length()-1);  // </S:Body>

            StringBuilder sb = new StringBuilder();
            // Everything before the closing body tag is collected. SoapElement.load then reads
            // only the first element in it.
            for (;;){
                sxml = XMLMemento.readTag(rd);
                if (sxml.contains(mep)) break;
                sb.append(sxml);
            }
            // Passing the server here stops SoapElement.load from taking it from the element's own
            // xmlns attribute.
            SoapElement e = new SoapElement(server);
            e.load(sb.toString());

            return e;

        }
        return null;    // not a soap xml file
    }

    /**
     * send soap request to server's URL and receive response.
     * The returned soap element contains data of the last
     * soap element only!
     * @param e soap element send
     * @return null on error, otherwise returned data
     * @throws IOException bad url, unavailabe server, ...
     */
    public static SoapElement sendSoap(SoapElement e) throws IOException {

        String URL = e.server;
        // create resource for URL
        Resource r = ResourceManager.createResource(ResourceManager.createHost(FileUtil.getDirectory(URL)),null);
        r = r.createResource(FileUtil.getFileNameWithExtension(URL));

        // add function name to network resource
        r.path += "?" + e.function;

        Logger.debug(SoapService.class, "sending soap request to " + r);
        String sBack = r.post(marshal(e));
        String s = "";
        // Only a single-line response under 50 chars is logged in full. Otherwise only its length
        // is logged, or 0 when it is null.
        if (sBack != null && !sBack.contains(StringUtil.CRLF) && sBack.length()<50){
            s = sBack;
        }else{
            s = ((sBack!=null) ? String.valueOf(sBack.length()) : "0") + " chars.";
        }
        Logger.debug(SoapService.class, "received response: \n" + s);
        return load(sBack);

    }
}
