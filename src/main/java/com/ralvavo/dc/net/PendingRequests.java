/*
 * Static registries that TcpServer's handler uses to match device replies to waiting requests and
 * to find a device's connection. ConcurrentHashMap lets event-loop threads read and write them at
 * the same time.
 */
package com.ralvavo.dc.net;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// packs waiting for a device's answer, by "mac-packSeq"; the devices' channels, by mac
public class PendingRequests {

    private static final Map<String, Object[]> requests = new ConcurrentHashMap<>();
    private static final Map<String, ChannelHandlerContext> channels = new ConcurrentHashMap<>();

    public static void put(String key, Object[] pack) {
        requests.put(key, pack);
    }

    public static Object[] get(String key) {
        return requests.get(key);
    }

    public static void remove(String key) {
        requests.remove(key);
    }

    public static void putChannel(String mac, ChannelHandlerContext ctx) {
        channels.put(mac, ctx);
    }

    public static ChannelHandlerContext getChannel(String mac) {
        return channels.get(mac);
    }

    /**
     * Removing through the values view drops only one entry mapped to this context, and does
     * nothing if the context was never registered.
     */
    public static void removeChannel(ChannelHandlerContext ctx) {
        channels.values().remove(ctx);
    }
}
