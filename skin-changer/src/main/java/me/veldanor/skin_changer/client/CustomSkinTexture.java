/*
 * Keeps an image buffer in memory and, when method_4625 runs, decodes a duplicate of it and
 * uploads the image, either at once on the render thread or queued through
 * RenderSystem.recordRenderCall; after releaseData, loading does nothing.
 */
package me.veldanor.skin_changer.client;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;

import me.veldanor.skin_changer.client.api.ISkinTexture;

import net.minecraft.class_1011;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

public class CustomSkinTexture extends class_1049 implements ISkinTexture {
    private ByteBuffer _data;

    public CustomSkinTexture(class_2960 location, ByteBuffer data) {
        super(location);

        // A null buffer is rejected here, so _data stays non-null until releaseData clears it.
        if (data == null)
            throw new IllegalArgumentException("Buffer must not be null");

        this._data = data;
    }

    @Override
    public ByteBuffer getData() {
        return this._data;
    }


    public class_2960 getLocation() {
        return this.field_5224;
    }

    public void releaseData() {
        this._data = null;
    }

    @Override
    public void method_4625(@NotNull class_3300 manager) throws IOException {
        ByteBuffer buffer = this._data;
        if (buffer != null) {
            // duplicate gives its own position and limit, so decoding leaves _data unchanged and a
            // later call can decode it again.
            class_1011 image = class_1011.method_4324(buffer.duplicate());
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                // Off the render thread, the already decoded image is captured and uploaded later
                // on that thread.
                RenderSystem.recordRenderCall(() -> this.upload(image));
            } else {
                this.upload(image);
            }
        }
    }

    private void upload(class_1011 image) {
        // Level 0 is the only level prepared, and it is sized from the image before method_4301
        // writes the pixels.
        TextureUtil.prepareImage(this.method_4624(), 0, image.method_4307(), image.method_4323());
        image.method_4301(0, 0, 0, true);
    }
}
