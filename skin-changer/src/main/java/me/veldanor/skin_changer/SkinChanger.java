package me.veldanor.skin_changer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's common object, created first by the loader's main entrypoint.
 */
public final class SkinChanger {
    private static final Logger LOGGER = LogManager.getLogger("SkinChanger");

    /**
     * Creating the object only logs and changes no other mod state.
     */
    public SkinChanger() {
        LOGGER.info("SkinChanger initialized");
    }
}
