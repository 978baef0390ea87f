// Stand-in for Minecraft's VertexConsumerProvider; the mod only passes it along.
package net.minecraft;

public class class_4597 {
}
