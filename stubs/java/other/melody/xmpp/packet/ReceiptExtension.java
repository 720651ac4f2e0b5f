// Stand-in for XEP-0184 (Message Delivery Receipts), which Smack 3.2.1 lacks: the <request/> and
// <received id='...'/> elements of urn:xmpp:receipts and their provider, only what this app calls.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/** A receipt request ("request") or a receipt ("received", with the id of the message received). */
public class ReceiptExtension implements PacketExtension {
    private static final String NAMESPACE = "urn:xmpp:receipts";
    private final String elementName;
    private final String id;

    public ReceiptExtension(String elementName, String id) {
        this.elementName = elementName;
        this.id = id;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /** The id of the acknowledged message, or null (a request has none). */
    public String getId() {
        return id;
    }

    @Override
    public String toXML() {
        return "<" + elementName + " xmlns='" + NAMESPACE + "'"
                + (id == null ? "" : " id='" + StringUtils.escapeForXML(id) + "'") + "/>";
    }

    /** Parses request and received of urn:xmpp:receipts; register it under both element names. */
    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String name = parser.getName();
            String id = parser.getAttributeValue(null, "id");
            while (!(parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName())))
                parser.next();
            return new ReceiptExtension(name, id);
        }
    }
}
