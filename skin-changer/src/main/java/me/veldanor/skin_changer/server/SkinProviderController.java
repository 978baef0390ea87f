package me.veldanor.skin_changer.server;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

import me.veldanor.skin_changer.client.ImageUtils;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.NetworkUtils;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Downloads players' skins and keeps the last one fetched for each player. Called from background
 * threads, so its map is concurrent.
 */
public final class SkinProviderController {
    private static final Logger LOGGER = LogManager.getLogger("SkinProviderController");
    /**
     * Created eagerly, so the background threads that call GetInstance all share one controller.
     */
    private static final SkinProviderController INSTANCE = new SkinProviderController();

    private final Map<PlayerModel, PlayerSkinData> skins = new ConcurrentHashMap<>();

    private SkinProviderController() {
    }

    public static SkinProviderController GetInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the skin at the URL and keeps it for the player.
     *
     * @param applyNow also show it on the player, on the client thread
     * @return whether a PNG skin was downloaded
     */
    public boolean setPlayerSkinByURL(PlayerModel playerModel, URL url, boolean applyNow) {
        // Two attempts and no headers. Both a failed download and a body that is not PNG count as
        // failure.
        byte[] data = NetworkUtils.downloadFile(url.toString(), null, 2);
        if (data == null || ImageUtils.isNotValidData(data)) {
            LOGGER.error("No PNG skin for {} at {}", playerModel.getName(), url);
            return false;
        }
        // The bytes are stored only after they pass validation, so a failed download leaves any
        // earlier skin for the player in place.
        this.skins.put(playerModel, new PlayerSkinData(data));
        if (applyNow)
            class_310.method_1551().execute(() -> SkinLoaderService.GetInstance().loadPlayerSkin(playerModel, data));
        return true;
    }

    public PlayerSkinData getPlayerSkinData(PlayerModel playerModel) {
        return this.skins.get(playerModel);
    }

    public void clearPlayerSkin(String name, String uuid) {
        // Only the uuid decides which entry is removed, because equality ignores the name.
        this.skins.remove(new PlayerModel(name, uuid));
    }

    @Getter
    @AllArgsConstructor
    public static final class PlayerSkinData {
        /**
         * The skin's PNG bytes.
         */
        private final byte[] skin;
    }
}
