/*
 * Holds a player's alpha message: the UUID as text, the name, an alpha value and a reset flag.
 * Lombok generates the accessors and both constructors.
 */
package com.velradex.skinchanger.packets;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlayerAlphaPacket {
    private String uuid;
    private String name;
    private int alpha;
    private boolean reset;
}
