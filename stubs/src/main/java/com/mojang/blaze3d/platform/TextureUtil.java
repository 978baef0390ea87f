// Stand-in for blaze3d's TextureUtil, with the stand-in GPU: each texture id keeps the pixels uploaded
// to it, so the client can show them.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, class_1011> TEXTURES = new ConcurrentHashMap<>();
    private static int bound;

    /**
     * Ids come from a counter starting at 1, unlike the real call, which asks OpenGL.
     */
    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
        TEXTURES.remove(id);
    }

    /** Binds the texture and gives it blank storage of that size. */
    public static void prepareImage(int id, int level, int width, int height) {
        bound = id;
        TEXTURES.put(id, new class_1011(width, height, false));
    }

    public static class_1011 boundImage() {
        return TEXTURES.get(bound);
    }

    /** The pixels uploaded to a texture, or null. */
    public static class_1011 image(int id) {
        return TEXTURES.get(id);
    }
}
