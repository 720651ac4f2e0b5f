/*
 * Keeps rooms both in a map keyed by jid and in a list sorted by jid, with addRoom updating both.
 */
package info.selvitia.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomRegistry {
    public Map<String, RoomInfo> roomsById;
    public List<RoomInfo> sortedRooms;

    public RoomRegistry() {
        roomsById = new HashMap<String, RoomInfo>();
        sortedRooms = new ArrayList<RoomInfo>();
    }

    public RoomInfo getRoom(String roomJid) {
        return roomsById.get(roomJid);
    }

    public void addRoom(RoomInfo ri) {
        // A repeated jid replaces the map entry but adds a second list entry.
        roomsById.put(ri.jid, ri);
        sortedRooms.add(findInsertIndex(ri), ri);
    }

    /**
     * Binary search for the first position whose jid is not less than the new one; e.g. jids a, c,
     * e with new d: midpoint 1 (c) moves start to 2, midpoint 2 (e) ends the loop, returning 2.
     */
    public int findInsertIndex(RoomInfo ri) {
        if (sortedRooms.size() == 0) {
            return 0;
        } else {
            int startIndex = 0;
            int endIndex = sortedRooms.size();

            while(Math.abs(startIndex - endIndex) > 0) {
                int upperIndex = endIndex;
                endIndex = (startIndex + endIndex) / 2;
                RoomInfo rix = sortedRooms.get(endIndex);
                // ordered by jid: the new room goes after every room whose jid sorts before its own
                if (rix.jid.compareTo(ri.jid) < 0) {
                    startIndex = endIndex + 1;
                    endIndex = upperIndex;
                }
            }

            return endIndex;
        }
    }
}
