/*
 * Holds a player's visibility message: the UUID as text, the name, a hide flag, a hex colour, a
 * mode and a duration. Lombok generates the accessors and constructors.
 */
package com.velradex.skinchanger.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlayerVisibilityPacket {
    private String uuid;
    private String name;
    private boolean hide;
    private String hexColor;
    private String mode;
    private int duration;
}
