// Stand-in for Minecraft's AbstractTexture: a texture id on the stand-in GPU.
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;

public abstract class class_1044 implements AutoCloseable {
    private int glId = -1;

    public int method_4624() {
        if (glId == -1)
            glId = TextureUtil.generateTextureId();
        return glId;
    }

    public abstract void method_4625(class_3300 manager) throws IOException;

    @Override
    public void close() {
        if (glId != -1)
            TextureUtil.releaseTextureId(glId);
        glId = -1;
    }
}
