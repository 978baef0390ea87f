package com.velradex.skinchanger.utils;

import me.veldanor.skin_changer.common.models.PlayerModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerVisibilityHelper {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Get the player's current alpha value
     *
     * @param playerModel The player to check
     * @return The player's alpha value (0.0 - 1.0), or 1.0 if not transparent
     */
    public static float getPlayerAlpha(PlayerModel playerModel) {
        try {
            // Looked up by name at run time, so this helper still loads when the manager classes
            // are absent.
            Class<?> alphaManagerClass = Class.forName("com.velradex.skinchanger.alpha.PlayerAlphaManager");
            Object alphaManager = alphaManagerClass.getMethod("getInstance").invoke(null);

            // Check if player has custom alpha
            Boolean hasAlpha = (Boolean) alphaManagerClass.getMethod("hasAlpha", PlayerModel.class)
                    .invoke(alphaManager, playerModel);

            // A custom alpha takes priority over any visibility transition.
            if (hasAlpha != null && hasAlpha) {
                // Get alpha value
                Integer alphaValue = (Integer) alphaManagerClass.getMethod("getAlpha", PlayerModel.class)
                        .invoke(alphaManager, playerModel);

                // Scales a 0-255 value to 0-1, e.g. 128 gives about 0.502.
                if (alphaValue != null)
                    return alphaValue / 255.0f;
            }

            // Check if player is in transition between visibility states
            Class<?> visManagerClass = Class.forName("com.velradex.skinchanger.animation.PlayerVisibilityManager");
            Object visManager = visManagerClass.getMethod("getInstance").invoke(null);

            Boolean hasTransition = (Boolean) visManagerClass.getMethod("hasActiveTransition", PlayerModel.class)
                    .invoke(visManager, playerModel);

            // A transition reports a fixed 0.5 whatever its progress.
            if (hasTransition != null && hasTransition)
                // Return a default transparent value for transitions
                return 0.5f;

            // Default: fully visible
            return 1.0f;
        } catch (Exception e) {
            // Any lookup or invocation failure, including missing classes or methods, counts as
            // fully visible.
            return 1.0f;
        }
    }

    /**
     * Gets whether a player is transparent
     *
     * @param playerModel The player to check
     * @return True if the player is transparent
     */
    public static boolean isPlayerTransparent(PlayerModel playerModel) {
        return getPlayerAlpha(playerModel) < 1.0f;
    }

    /**
     * Get whether a player is fully invisible
     *
     * @param playerModel The player to check
     * @return True if the player is invisible
     */
    public static boolean isPlayerInvisible(PlayerModel playerModel) {
        // Threshold near zero, so alpha 0 or 1 out of 255 (about 0.0039) counts as invisible, but
        // 3 (about 0.0118) does not.
        return getPlayerAlpha(playerModel) <= 0.01f;
    }
}
