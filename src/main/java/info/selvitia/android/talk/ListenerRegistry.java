/*
 * Routes events to each registered EventListener whose bit mask shares any bit with the event
 * mask. Each listener holds one mask, and adding it again replaces that mask.
 */
package info.selvitia.android.talk;

import android.os.Bundle;

import info.selvitia.android.Chats.ChatInfo;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class ListenerRegistry {
    public Map<EventListener, Integer> listeners = new HashMap<EventListener, Integer>();

    public void dispatch(int eventMask, String name, Bundle data, ChatInfo chat) {

        try {
            // Iterating over a copy lets a listener add or remove listeners from inside onEvent.
            // For example, a mask of 6 matches event 2, while a mask of 4 does not.
            for (Map.Entry<EventListener, Integer> entry : new HashMap<EventListener, Integer>(listeners).entrySet()) {
                if ((eventMask & entry.getValue()) != 0) {
                    entry.getKey().onEvent(eventMask, name, data, chat);
                }
            }
        } catch (ConcurrentModificationException err) {
            err.printStackTrace();
        }
    }
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addListener(EventListener listener, int eventMask) {
        listeners.put(listener, eventMask);
    }
}
