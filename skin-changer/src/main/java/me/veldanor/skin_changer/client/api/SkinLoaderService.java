package me.veldanor.skin_changer.client.api;

import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Map;

import me.veldanor.skin_changer.client.CustomSkinTexture;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Registers players' custom skins with the game's texture manager, one location per player, so the
 * player is drawn with them. Used from the client thread.
 */
public final class SkinLoaderService {
    /**
     * Created lazily without synchronization, so GetInstance must stay on the client thread.
     */
    private static SkinLoaderService instance;

    private final Map<PlayerModel, CustomSkinTexture> skins = Maps.newHashMap();

    private SkinLoaderService() {
    }

    public static SkinLoaderService GetInstance() {
        if (instance == null) {
            instance = new SkinLoaderService();
        }
        return instance;
    }

    /**
     * @param data the skin's PNG bytes; null drops the custom skin, so the vanilla default shows again
     */
    public void loadPlayerSkin(PlayerModel playerModel, byte[] data) {
        class_1060 textureManager = class_310.method_1551().method_1531();
        if (data == null) {
            // Removing a player who has no custom skin does nothing.
            CustomSkinTexture old = this.skins.remove(playerModel);
            if (old != null)
                textureManager.method_4615(old.getLocation());
            return;
        }

        // A direct buffer holding a copy of the bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        // Rewinding resets the position to 0, so readers start at the first byte rather than at
        // the end left by put.
        buffer.rewind();

        // The location comes only from the lowercased id, so the same player always reuses one
        // location.
        class_2960 location = class_2960.method_60655("skin_changer", "skins/" + playerModel.getId().toLowerCase());
        CustomSkinTexture texture = new CustomSkinTexture(location, buffer);
        // Registering under the player's location replaces the texture loaded before.
        textureManager.method_4616(location, texture);
        this.skins.put(playerModel, texture);
    }

    public ISkinTexture getSkin(PlayerModel playerModel) {
        return this.skins.get(playerModel);
    }

    /**
     * Releases every registered texture before forgetting the players, so no texture stays
     * registered without an entry.
     */
    public void clear() {
        class_1060 textureManager = class_310.method_1551().method_1531();
        for (CustomSkinTexture texture : this.skins.values())
            textureManager.method_4615(texture.getLocation());
        this.skins.clear();
    }
}
