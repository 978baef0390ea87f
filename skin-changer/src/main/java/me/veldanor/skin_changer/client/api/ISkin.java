package me.veldanor.skin_changer.client.api;

import java.nio.ByteBuffer;

/**
 * A skin loaded for a player.
 */
public interface ISkin {
    /**
     * @return the skin's PNG bytes, or null once released
     */
    ByteBuffer getData();
}
