// Stand-in for Minecraft's PlayerListEntry: a player's profile and the skin the renderer draws.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }

    /** No skins are fetched by the stand-in: every player has the vanilla default. */
    public class_8685 getSkin() {
        return class_1068.method_4648(profile.getId());
    }
}
