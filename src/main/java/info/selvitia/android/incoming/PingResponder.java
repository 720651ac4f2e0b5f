package info.selvitia.android.incoming;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import other.melody.xmpp.packet.Ping;

/**
 * Responds to XMPP ping requests.
 */
public class PingResponder implements PacketListener
{
	private XMPPConnection connection;

	public PingResponder(final XMPPConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public void processPacket(final Packet packet)
	{
		// Any packet that is not a Ping throws here, so this listener must only receive Ping
		// packets.
		Ping ping = (Ping) packet;
		// If it's a 'get' request, then we should respond. (Ping could be a 'result' or an 'error'
		// response also).
		if (ping.getType() == IQ.Type.GET)
		{
			// Create a Pong response to the Ping
			Ping pong = new Ping();
			pong.setType(IQ.Type.RESULT);
			// The reply reuses the request's ID and goes back to the sender so the pinger can
			// match it. Send failures are ignored.
			pong.setPacketID(packet.getPacketID());
			pong.setTo(packet.getFrom());
			try
			{
				connection.sendPacket(pong);
			}
			catch (Exception e)
			{
			}
		}
	}
}
