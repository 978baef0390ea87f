// Stand-in for Minecraft's BipedEntityModel; the mod only passes it along.
package net.minecraft;

public class class_572 {
}
