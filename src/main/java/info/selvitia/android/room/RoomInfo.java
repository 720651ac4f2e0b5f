/*
 * Holds one room's list fields as strings, each empty by default.
 */
package info.selvitia.android.room;

public class RoomInfo {
	public String jid = "";
	public String nickname = "";
	public String localName = "";
	public  String label = "";
	public String participantCount = "";
	public String occupancy="";
}
