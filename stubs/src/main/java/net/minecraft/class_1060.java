// Stand-in for Minecraft's TextureManager: textures by location; registering one loads it, and
// replacing or destroying one frees the old one, as the game does.
package net.minecraft;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class class_1060 {
    private static final Logger LOGGER = LogManager.getLogger("TextureManager");
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        try {
            texture.method_4625(class_310.method_1551().method_1478());
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture {}: {}", id, e.getMessage());
        }
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture)
            old.close();
    }

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null)
            texture.close();
    }

    /**
     * Gives null for an unregistered id in this stub; the game registers and loads a texture for
     * it instead.
     */
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }
}
