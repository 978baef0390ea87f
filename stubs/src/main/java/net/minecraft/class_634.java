// Stand-in for Minecraft's ClientPlayNetworkHandler; the mod only passes it along.
package net.minecraft;

public class class_634 {
}
