package me.veldanor.skin_changer.client.api;

import java.nio.ByteBuffer;

import net.minecraft.class_2960;

/**
 * A loaded skin as a texture registered with the game.
 */
public interface ISkinTexture extends ISkin {
    @Override
    ByteBuffer getData();

    class_2960 getLocation();
}
