// Stand-in for Minecraft's CommandRegistryAccess; the mod only passes it along.
package net.minecraft;

public class class_7157 {
}
