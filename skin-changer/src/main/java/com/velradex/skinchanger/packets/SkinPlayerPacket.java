/*
 * Holds a player's skin message: the UUID as text, the name, the skin reference, an optional
 * animation name and duration, an updated flag and a version. Lombok generates the accessors and
 * constructors.
 */
package com.velradex.skinchanger.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SkinPlayerPacket {
    private String uuid;
    private String name;
    /**
     * A URL, "lib:<id>", "original", "original:<name>" or "default".
     */
    private String skin;
    private String animation;
    private int animationDuration;
    private boolean updated;
    private long version;
}
