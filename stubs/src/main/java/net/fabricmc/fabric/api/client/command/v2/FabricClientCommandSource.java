// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command.
package net.fabricmc.fabric.api.client.command.v2;

/**
 * Declares none of Fabric's methods, such as sendFeedback.
 */
public interface FabricClientCommandSource {
}
