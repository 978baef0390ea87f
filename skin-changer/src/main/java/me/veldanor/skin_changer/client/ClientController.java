package me.veldanor.skin_changer.client;

import com.velradex.skinchanger.textures.VisibilityTextureManager;

import me.veldanor.skin_changer.client.api.ISkinTexture;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_2960;

/**
 * What a player is drawn with, as PlayerInfoMixin asks for it.
 */
public final class ClientController {
    /**
     * Created when the class loads, so GetInstance needs no locking and always returns the same
     * controller.
     */
    private static final ClientController INSTANCE = new ClientController();

    private ClientController() {
    }

    public static ClientController GetInstance() {
        return INSTANCE;
    }

    /**
     * A hide/show or transparency texture while one is held for the player, else the custom skin, else
     * null.
     */
    public class_2960 getLocationSkin(PlayerModel playerModel) {
        // Visibility textures are checked before custom skins, so a hide, show or transparency
        // effect still shows on a player who has a loaded custom skin.
        VisibilityTextureManager visibilityTextures = VisibilityTextureManager.getInstance();
        if (visibilityTextures.hasTexture(playerModel))
            return visibilityTextures.getTextureLocation(playerModel);
        ISkinTexture skin = SkinLoaderService.GetInstance().getSkin(playerModel);
        return skin != null ? skin.getLocation() : null;
    }

    /**
     * No cape is supplied, so the default is kept.
     */
    public class_2960 getLocationCape(PlayerModel playerModel) {
        return null;
    }

    /**
     * No model type is supplied, so the default is kept.
     */
    public String getSkinType(PlayerModel playerModel) {
        return null;
    }
}
