// Stand-in for Minecraft's Entity: its UUID and position.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    private final class_243 pos;

    public class_1297(UUID uuid, class_243 pos) {
        this.uuid = uuid;
        this.pos = pos;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 method_19538() {
        return pos;
    }
}
