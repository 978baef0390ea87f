// Stand-in for Minecraft's DefaultSkinHelper: the vanilla default skin of a player.
package net.minecraft;

import java.util.UUID;

public class class_1068 {
    /**
     * The UUID is ignored and the skin is always Steve, wide; the game picks one of several
     * default skins by UUID.
     */
    public static class_8685 method_4648(UUID uuid) {
        return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"),
                null, null, null, class_8685.class_7920.field_41123, true);
    }
}
