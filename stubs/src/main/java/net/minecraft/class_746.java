// Stand-in for Minecraft's ClientPlayerEntity: the local player, whose chat is printed.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(GameProfile profile, class_243 pos) {
        super(profile, pos);
    }

    /** Shows a message in the local chat, without its colour codes. */
    public void method_43496(class_2561 message) {
        class_310.method_1551().out.println("[chat] " + message.getString().replaceAll("§.", ""));
    }
}
