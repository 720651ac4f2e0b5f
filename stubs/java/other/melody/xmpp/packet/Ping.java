// Stand-in for XEP-0199 (XMPP Ping), which Smack 3.2.1 lacks: an IQ with the child
// <ping xmlns='urn:xmpp:ping'/> and its IQ provider, only what this app calls.
package other.melody.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** A ping request (type get); as a result (the pong) it has no child, as XEP-0199 says. */
public class Ping extends IQ {
    private static final String ELEMENT = "ping";
    private static final String NAMESPACE = "urn:xmpp:ping";

    @Override
    public String getChildElementXML() {
        return getType() == Type.RESULT ? null : "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
    }

    /** Parses (ping, urn:xmpp:ping); register it with ProviderManager under those names. */
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            while (!(parser.getEventType() == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())))
                parser.next();
            return new Ping();
        }
    }
}
