/*
 * Plain data holder whose getters, setters, equality and both constructors are generated by
 * Lombok; the all-args constructor takes targetUuid through radius in declaration order.
 */
package com.velradex.skinchanger.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoadSkinByIdPacket {
    private String targetUuid;
    private String targetName;
    private String skinId;
    private String animationStyle;
    private int animationDuration;
    private boolean applyToAllAround;
    private double radius;
}
