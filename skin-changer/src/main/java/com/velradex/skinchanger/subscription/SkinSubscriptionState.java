/*
 * Holds client-wide static state: which player UUIDs have been subscribed to, and the newest
 * version number seen for each. It also builds the DataOutputStream bodies sent on
 * SubscribeChannelPayload. subscribe and subscribeViaSender mark the UUID first and send only if
 * it was newly added, so repeated calls send nothing until reset clears both collections. Every
 * send path swallows any Throwable, so the UUID stays marked as subscribed even when the send
 * fails.
 */
package com.velradex.skinchanger.subscription;

import com.velradex.skinchanger.network.RawBytePayloads;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

/**
 * Client-side state for skin sync subscriptions and per-player versions.
 */
public final class SkinSubscriptionState {
    /**
     * Uses a concurrent key set, so the boolean returned by add acts as a once-per-UUID guard.
     */
    private static final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> versions = new ConcurrentHashMap<>();

    private SkinSubscriptionState() {}

    public static void subscribe(UUID targetUuid) {
        if (subscribed.add(targetUuid)) {
            // Always requests with known version 0 rather than the result of getVersion.
            sendSubscribe(targetUuid, 0L);
        }
    }

    /**
     * Same guard as subscribe, but sends through the given PacketSender instead of
     * ClientPlayNetworking.
     */
    public static void subscribeViaSender(PacketSender sender, UUID targetUuid) {
        if (!subscribed.add(targetUuid)) {
            return;
        }
        try {
            sender.sendPacket(new RawBytePayloads.SubscribeChannelPayload(
                    buildSubscribeBytes(targetUuid, 0L)
            ));
        } catch (Throwable ignored) {
            // Sending is best-effort; failures are ignored.
        }
    }

    public static void subscribeAllOnlineViaSender(PacketSender sender) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The body is only this command string, with no UUID or version, and nothing is
            // recorded in subscribed.
            out.writeUTF("subscribe_all_online");
            sender.sendPacket(new RawBytePayloads.SubscribeChannelPayload(bytes.toByteArray()));
        } catch (Throwable ignored) {
            // Sending is best-effort; failures are ignored.
        }
    }

    public static long getVersion(UUID uuid) {
        // Returns 0 for a UUID never seen, which matches the version sent in subscribe requests.
        return versions.getOrDefault(uuid, 0L);
    }

    /** @return true if the version was stored, i.e. it was the first one seen or newer than the cached one. */
    public static boolean tryUpdateVersion(UUID uuid, long incoming) {
        Long cached = versions.get(uuid);
        if (cached == null) {
            versions.put(uuid, incoming);
            return true;
        }
        // Only strictly newer versions are accepted. For example, with 5 cached, an incoming 5
        // returns false, while 6 is stored and returns true.
        if (incoming <= cached) {
            return false;
        }
        versions.put(uuid, incoming);
        return true;
    }

    /**
     * After clearing, the next subscribe for any UUID sends a request again and the next version
     * is accepted as new.
     */
    public static void reset() {
        subscribed.clear();
        versions.clear();
    }

    private static void sendSubscribe(UUID targetUuid, long knownVersion) {
        try {
            ClientPlayNetworking.send(new RawBytePayloads.SubscribeChannelPayload(
                    buildSubscribeBytes(targetUuid, knownVersion)
            ));
        } catch (Throwable ignored) {
            // Sending is best-effort; failures are ignored.
        }
    }

    /**
     * Builds the body as writeUTF command, writeUTF UUID string, then an 8-byte long.
     * "subscribe_player" takes 2+16 bytes, the 36-character UUID string takes 2+36 bytes, and the
     * long takes 8, giving 64 bytes in total.
     */
    private static byte[] buildSubscribeBytes(UUID targetUuid, long knownVersion) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("subscribe_player");
        out.writeUTF(targetUuid.toString());
        out.writeLong(knownVersion);
        return bytes.toByteArray();
    }
}
