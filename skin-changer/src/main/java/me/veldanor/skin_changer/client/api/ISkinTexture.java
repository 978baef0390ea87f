package me.veldanor.skin_changer.client.api;

import net.minecraft.class_2960;

/**
 * A loaded skin as a texture registered with the game.
 */
public interface ISkinTexture extends ISkin {
    /**
     * The location the texture is registered under with the game's texture manager.
     */
    class_2960 getLocation();
}
