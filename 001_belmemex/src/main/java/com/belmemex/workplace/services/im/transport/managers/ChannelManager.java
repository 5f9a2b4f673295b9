/*
 * Keeps a map from a peer GUID to its Channel and guards it with the map's own lock.
 * getChannelByGUID creates and registers a Channel on first lookup, using the current protocol
 * version. A registration never replaces an existing entry. Every map access except the values
 * view returned by getAllChannels holds that lock.
 */
package com.belmemex.workplace.services.im.transport.managers;

import com.belmemex.workplace.services.im.transport.VersionProtocol;
import com.belmemex.workplace.services.im.transport.tl.Channel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ChannelManager {
    
    private Map<String, Channel> channels = Collections.synchronizedMap(new HashMap<String, Channel>());


    /**
     * The first channel registered for a GUID is kept; later calls with the same GUID are ignored
     * instead of overwriting it.
     */
    public void registerChannel(String guid, Channel channel) {
        synchronized (channels) {
            if (!channels.containsKey(guid)) {
                channels.put(guid, channel);
            }
        }
    }

    public void unregisterChannel(String guid) {
        synchronized (channels) {
            if (channels.containsKey(guid)) {
                channels.remove(guid);
            }
        }
    }

    public Channel getChannelByGUID(String guid) {
        synchronized (channels) {
            if (!channels.containsKey(guid)) {
                // Checking, creating and registering under one lock means two threads asking for a
                // new GUID receive the same Channel; registerChannel re-enters that lock, which
                // Java allows.
                registerChannel(guid, new Channel(guid, VersionProtocol.getInstance().getCurrentVersion()));
            }
            return channels.get(guid);
        }
    }
    
    public Collection<Channel> getAllChannels() {
        // Returns the live values view of the synchronized map, so a caller iterating it must copy
        // it first or hold the map lock.
        return channels.values();   //TODO  Must be a primitive interator
    }
}
