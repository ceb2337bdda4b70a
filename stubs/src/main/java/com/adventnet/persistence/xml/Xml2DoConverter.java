// A small stand-in for the maker's persistence framework.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Reads &lt;root&gt;&lt;Table COL="value" .../&gt;...&lt;/root&gt; into a DataObject of added rows. */
public final class Xml2DoConverter {
    private Xml2DoConverter() { }

    /** Values that are all digits become Long, "true"/"false" become Boolean, the rest stay String. */
    public static DataObject transform(InputSource xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setExpandEntityReferences(false);
        Element root = f.newDocumentBuilder().parse(xml).getDocumentElement();
        DataObject dobj = new DataObject();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Row row = new Row(((Element) n).getTagName());
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) row.set(attrs.item(i).getNodeName(), value(attrs.item(i).getNodeValue()));
            dobj.addRow(row);
        }
        return dobj;
    }

    private static Object value(String s) {
        if ("true".equals(s) || "false".equals(s)) return Boolean.valueOf(s);
        if (!s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9')) {
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException tooLong) {
                return s;
            }
        }
        return s;
    }
}
