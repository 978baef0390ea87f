// Stand-in for Minecraft's AbstractClientPlayerEntity: a player in the client world, with its profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1309 {
    private final GameProfile profile;

    public class_742(GameProfile profile, class_243 pos) {
        super(profile.getId(), pos);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
