package com.velradex.skinchanger.textures;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

/**
 * A skin texture implementation that keeps its data in a final field.
 */
public class StrongSkinTexture extends class_1049 {
    /**
     * Final and never cleared, so the buffer stays reachable for as long as this texture is; a
     * reload can always re-read it.
     */
    private final ByteBuffer data;

    /**
     * Create a new StrongSkinTexture with the specified data
     *
     * @param location Identifier for the texture
     * @param data     ByteBuffer containing the texture data
     */
    public StrongSkinTexture(class_2960 location, ByteBuffer data) {
        super(location);

        // Rejecting null here means getData never returns null for this class.
        if (data == null)
            throw new IllegalArgumentException("Buffer must not be null");

        this.data = data;
    }

    /**
     * Get the texture data
     *
     * @return ByteBuffer containing the texture data
     */
    public ByteBuffer getData() {
        return this.data;
    }

    /**
     * Get the location identifier for this texture
     *
     * @return Location identifier
     */
    public class_2960 getLocation() {
        return this.field_5224;
    }

    /**
     * Load the texture data
     */
    @Override
    public void method_4625(@NotNull class_3300 manager) throws IOException {
        ByteBuffer buffer = this.getData();
        if (buffer != null) {
            // A duplicate shares the bytes but has its own position, so reading the image leaves
            // this buffer's position untouched and later reloads start from the same bytes.
            class_1011 image = class_1011.method_4324(buffer.duplicate());
            // Uploading must happen on the render thread; from any other thread the upload is
            // queued as a render call instead of run directly.
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                RenderSystem.recordRenderCall(() -> this.upload(image));
            } else {
                this.upload(image);
            }
        }
    }

    /**
     * Upload the image to the GPU
     *
     * @param image The image to upload
     */
    private void upload(class_1011 image) {
        // Allocates storage for this texture's id at mip level 0, sized to the image's width and
        // height.
        TextureUtil.prepareImage(this.method_4624(), 0, image.method_4307(), image.method_4323());
        // Uploads from the image's top-left corner at mip level 0; the final true closes the image
        // after upload, so it cannot be reused.
        image.method_4301(0, 0, 0, true);
    }

    /**
     * Clean up resources when the texture is no longer needed; currently does nothing
     */
    public void cleanup() {
    }
}
