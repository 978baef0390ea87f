/*
 * Receives the mod's four custom payload types on the client and turns each one into a skin,
 * visibility or alpha change for a player. Each receiver decodes the payload bytes as UTF-8 JSON
 * into a packet object and dispatches on its fields. Skin packets are first gated by a per-UUID
 * version, then resolved to bytes from the local library, a server download or an in-memory cache.
 * Downloads run on CompletableFuture's default async pool, and their results are applied through
 * the executor from class_310.method_1551() after a staleness check against newer versions. Three
 * static maps and the global animation flag, style and duration are shared by every handler;
 * clearCache empties the maps on disconnect, but the animation settings persist.
 */
package com.velradex.skinchanger.handlers;

import com.google.common.collect.Maps;
import com.velradex.sgson.SGsonBase;
import com.velradex.skinchanger.alpha.PlayerAlphaManager;
import com.velradex.skinchanger.animation.AnimatedSkinTransition;
import com.velradex.skinchanger.animation.PlayerVisibilityManager;
import com.velradex.skinchanger.animation.SkinTransitionManager;
import com.velradex.skinchanger.library.SkinLibrary;
import com.velradex.skinchanger.network.RawBytePayloads;
import com.velradex.skinchanger.packets.LoadSkinByIdPacket;
import com.velradex.skinchanger.packets.PlayerAlphaPacket;
import com.velradex.skinchanger.packets.PlayerVisibilityPacket;
import com.velradex.skinchanger.packets.SkinPlayerPacket;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.veldanor.skin_changer.client.api.ISkin;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;
import me.veldanor.skin_changer.fabric.SkinChangerFabric;
import me.veldanor.skin_changer.server.SkinProviderController;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.apache.logging.log4j.Logger;

/**
 * Handles incoming packets from the server and triggers skin loading.
 * <p>
 * Supports animated skin transitions.
 * </p>
 */
public final class PacketHandler {
    /**
     * Shares the mod-wide logger, so messages from these handlers appear alongside the rest of the
     * mod's output.
     */
    private static final Logger LOGGER = SkinChangerFabric.LOGGER;

    /**
     * Public channel identifiers for other code to use; the receivers below register on the
     * payload TYPE constants, not on these identifiers.
     */
    public static final class_2960 SKIN_CHANNEL = class_2960.method_60655("skinchanger", "channel");
    public static final class_2960 LIBRARY_CHANNEL = class_2960.method_60655("skinchanger", "library");
    public static final class_2960 VISIBILITY_CHANNEL = class_2960.method_60655("skinchanger", "visibility");
    public static final class_2960 ALPHA_CHANNEL = class_2960.method_60655("skinchanger", "alpha");

    static boolean next = false;

    /**
     * Maps a player id string to the last skin string handled for it. A URL packet that repeats
     * the stored string, ignoring case, is dropped without loading anything. Entries are removed
     * on "default", on every newly accepted version and in clearCache.
     */
    private static final Map<String, String> playersSkins = new HashMap<>();
    // Written by downloads on the async pool as well as on the client thread
    private static final Map<PlayerModelSkin, byte[]> cache = Maps.newConcurrentMap();

    // Track last animated skin to prevent duplicate animations
    private static final Map<String, Integer> lastAnimatedSkinHash = Maps.newHashMap();

    // Global animation settings
    private static boolean enableAnimations = true;
    /**
     * Global style and duration read by every later call of loadSkinWithAnimation. A skin or
     * library packet that names a style overwrites these for all players, not just for its own
     * target.
     */
    private static AnimatedSkinTransition.TransitionStyle defaultTransitionStyle = AnimatedSkinTransition.TransitionStyle.RADIAL;
    /**
     * Measured in ticks; by the setter's own rule, 20 ticks is one second.
     */
    private static int defaultTransitionDuration = 20;

    /**
     * Registers all packet handlers.
     */
    public static void registerHandlers() {
        // Register the skin channel packet handler
        ClientPlayNetworking.<RawBytePayloads.SkinChannelPayload>registerGlobalReceiver(
                RawBytePayloads.SkinChannelPayload.TYPE,
                (payload, context) -> {
                    // The checked exception declared by handleSkinPacket is logged here; the other
                    // three receivers catch any Exception instead.
                    try {
                        handleSkinPacket(payload.bytes());
                    } catch (MalformedURLException e) {
                        LOGGER.error(e);
                        e.printStackTrace();
                    }
                }
        );

        // Register the library channel packet handler
        ClientPlayNetworking.<RawBytePayloads.LibraryChannelPayload>registerGlobalReceiver(
                RawBytePayloads.LibraryChannelPayload.TYPE,
                (payload, context) -> {
                    try {
                        handleLibraryPacket(payload.bytes());
                    } catch (Exception e) {
                        LOGGER.error("Error handling library packet", e);
                        e.printStackTrace();
                    }
                }
        );

        // Register the visibility channel packet handler (hide/show animations)
        ClientPlayNetworking.<RawBytePayloads.VisibilityChannelPayload>registerGlobalReceiver(
                RawBytePayloads.VisibilityChannelPayload.TYPE,
                (payload, context) -> {
                    try {
                        handleVisibilityPacket(payload.bytes());
                    } catch (Exception e) {
                        LOGGER.error("Error handling visibility packet", e);
                        e.printStackTrace();
                    }
                }
        );

        // Register the alpha channel packet handler
        ClientPlayNetworking.<RawBytePayloads.AlphaChannelPayload>registerGlobalReceiver(
                RawBytePayloads.AlphaChannelPayload.TYPE,
                (payload, context) -> {
                    try {
                        handleAlphaPacket(payload.bytes());
                    } catch (Exception e) {
                        LOGGER.error("Error handling alpha packet", e);
                        e.printStackTrace();
                    }
                }
        );

        // Clear cache when player disconnects from server
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("Player disconnected from server, clearing skin cache");
            // Empties the maps and resets the managers so that skins, versions of cached data and
            // transitions from one server never carry over to the next.
            clearCache();
        });
    }

    /**
     * The flow is: parse the JSON, apply the version gate, pick up the animation settings, then
     * dispatch on the skin string. "default" clears the skin, "original" or "original:name"
     * downloads a player's skin, "lib:id" reads the local library, and anything else is treated as
     * a URL served from the cache or downloaded.
     */
    private static void handleSkinPacket(byte[] array) throws MalformedURLException {
        String json = new String(array, StandardCharsets.UTF_8);
        SkinPlayerPacket packet = (SkinPlayerPacket) SGsonBase.create().fromJsonToObject(json, new SkinPlayerPacket());

        String uuid = packet.getUuid();
        String name = packet.getName();
        String skin = packet.getSkin();
        String animation = packet.getAnimation();
        // A missing or non-positive duration falls back to 20 ticks. For example, 0 gives 20, and
        // 35 stays 35.
        int animationDuration = packet.getAnimationDuration() > 0 ? packet.getAnimationDuration() : 20;
        boolean forceUpdate = packet.isUpdated();

        // The same name and uuid strings key the loader, the managers and the PlayerModelSkin
        // cache entries for this player.
        PlayerModel playerModel = new PlayerModel(name, uuid);
        PlayerModelSkin playerModelSkin = new PlayerModelSkin(playerModel, skin);

        // Version check for packets addressed by a valid UUID
        try {
            // UUID.fromString throws IllegalArgumentException for any id that is not in UUID form,
            // so such players skip both the version gate and the cache purge below.
            UUID targetUuid = UUID.fromString(uuid);
            // Drop the packet if its version is not newer than the one already seen
            if (!SkinSubscriptionState.tryUpdateVersion(targetUuid, packet.getVersion())) {
                LOGGER.info("Skipping stale/duplicate skin packet for {} (incoming v{}, cached v{})",
                    name, packet.getVersion(), SkinSubscriptionState.getVersion(targetUuid));
                return;
            }
            // New version arrived → drop stale caches so the new skin actually loads.
            cache.entrySet().removeIf(e -> e.getKey().playerModel().equals(playerModel));
            playersSkins.remove(uuid);
            lastAnimatedSkinHash.remove(uuid);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; skip the version check and continue.
        }

        SkinProviderController controller = SkinProviderController.GetInstance();
        SkinLoaderService loader = SkinLoaderService.GetInstance();

        // Any non-empty value other than "none", in any case, requests an animation. Null, "" and
        // "None" all mean no animation.
        boolean hasAnimation = animation != null && !animation.isEmpty() && !animation.equalsIgnoreCase("none");

        // Force update flag: clear hash tracking for this player to allow animation
        if (forceUpdate && hasAnimation) {
            LOGGER.info("Force update flag set, clearing hash to allow animation");
            // Clearing the stored hash stops loadSkinWithAnimation from treating identical skin
            // bytes as a repeat, so the transition plays again.
            lastAnimatedSkinHash.remove(uuid);
        }

        // Parse and set animation style
        if (hasAnimation) {
            try {
                // The value is upper-cased before lookup, so "radial" resolves to RADIAL. An
                // unknown name throws before setTransitionDuration runs, so both the global style
                // and the duration keep their previous values.
                AnimatedSkinTransition.TransitionStyle style = AnimatedSkinTransition.TransitionStyle.valueOf(animation.toUpperCase());
                setTransitionStyle(style);
                setTransitionDuration(animationDuration);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid animation style: {}, using default", animation);
            }
        }

        // From here on, a failure is logged and the packet ends; nothing is rethrown to the
        // receiver.
        try {
            // IMPORTANT: Check "default" and "original" BEFORE cache logic

            // Handle "default" - restore vanilla skin IMMEDIATELY
            if (skin.equalsIgnoreCase("default")) {
                // A running transition would go on loading frames of the older skin
                SkinTransitionManager.getInstance().stopTransition(playerModel);
                // Forgetting the stored string means a later URL packet for this player counts as
                // a change even if it repeats the earlier URL.
                playersSkins.remove(uuid);
                controller.clearPlayerSkin(name, uuid);
                loader.loadPlayerSkin(playerModel, null);
                return;
            }

            // Handle "original" or "original:username" - download that player's current skin
            if (skin.equalsIgnoreCase("original") || skin.toLowerCase().startsWith("original:")) {
                // The prefix test ignores case, and substring(9) cuts exactly the nine characters
                // of "original:". For example, "Original:Alex" targets "Alex", while plain
                // "original" targets the packet's own name.
                String targetPlayerName = name; // default to the transformed player
                if (skin.toLowerCase().startsWith("original:")) {
                    targetPlayerName = skin.substring(9); // extract username from "original:username"
                }
                // The download is asynchronous; the skin string is recorded below before the bytes
                // arrive, and the packet version is passed so that a result overtaken by a newer
                // packet is discarded.
                loadOriginalSkin(playerModel, targetPlayerName, hasAnimation, packet.getVersion());

                // Cache the skin reference even though we load from server
                playersSkins.put(uuid, skin);
                return;
            }

            // Handle library skin reference - load from SkinLibrary
            if (skin.startsWith("lib:")) {
                // Unlike the checks above, this prefix is case-sensitive. For example,
                // "lib:knight" yields the id "knight", but "LIB:knight" falls through to the URL
                // path.
                String skinId = skin.substring(4); // Remove "lib:" prefix
                handleLibrarySkin(playerModel, skinId, hasAnimation);

                // Cache the skin reference
                playersSkins.put(uuid, skin);
                return;
            }

            // NOW check cache for actual skin changes
            if (playersSkins.containsKey(uuid)) {
                if (!playersSkins.get(uuid).equalsIgnoreCase(skin)) {
                    playersSkins.replace(uuid, skin);

                    // Check cache first
                    byte[] cachedData = cache.get(playerModelSkin);

                    if (cachedData != null) {
                        // Use cached data
                        if (hasAnimation) {
                            loadSkinWithAnimation(playerModel, cachedData);
                        } else {
                            loader.loadPlayerSkin(playerModel, cachedData);
                        }
                    } else {
                        // Not in cache, download and apply
                        loadUrlSkinWithAnimation(playerModel, playerModelSkin, skin, hasAnimation, packet.getVersion());
                    }
                }
            } else {
                // This is the first skin handled for this player since the last reset; from here
                // it follows the same cache-then-download path as a changed skin.
                playersSkins.put(uuid, skin);

                // Check cache first
                byte[] cachedData = cache.get(playerModelSkin);

                if (cachedData != null) {
                    // Use cached data
                    if (hasAnimation) {
                        loadSkinWithAnimation(playerModel, cachedData);
                    } else {
                        loader.loadPlayerSkin(playerModel, cachedData);
                    }
                } else {
                    // Not in cache, download and apply
                    loadUrlSkinWithAnimation(playerModel, playerModelSkin, skin, hasAnimation, packet.getVersion());
                }
            }
        } catch (Exception exception) {
            // Errors from the helpers called above land here; work already handed to the async
            // pool reports its own failures.
            LOGGER.error("Error handling skin packet", exception);
            exception.printStackTrace();
        }
    }

    /**
     * Loads skin from SkinLibrary by ID
     */
    private static void handleLibrarySkin(PlayerModel playerModel, String skinId, boolean useAnimation) {
        // Use local library
        SkinLibrary library = SkinLibrary.getInstance();

        // Both the existence check and a null load abort quietly with a log entry, so the player
        // keeps whatever skin it had.
        if (!library.hasSkin(skinId)) {
            LOGGER.error("Skin '{}' not found in library for player {}", skinId, playerModel.getName());
            return;
        }

        byte[] skinData = library.loadSkinData(skinId);
        if (skinData == null) {
            LOGGER.error("Failed to load skin data for ID '{}'", skinId);
            return;
        }

        LOGGER.info("Applying library skin '{}' to player {}", skinId, playerModel.getName());

        // Each branch receives the same bytes; only the animated branch is subject to the
        // visibility, duplicate-hash and enabled checks inside loadSkinWithAnimation.
        if (useAnimation) {
            loadSkinWithAnimation(playerModel, skinData);
        } else {
            SkinLoaderService.GetInstance().loadPlayerSkin(playerModel, skinData);
        }
    }

    /**
     * Loads the original skin of a player from the server storage
     * Used when skin="original" is specified in the packet
     */
    private static void loadOriginalSkin(PlayerModel playerModel, String targetPlayerName, boolean useAnimation, long version) {
        // The download runs off the calling thread; the result is applied later through the
        // class_310.method_1551() executor, and only if no newer version was handled in the
        // meantime.
        LOGGER.info("Loading original skin for player '{}' (target: {}, v={})", playerModel.getName(), targetPlayerName, version);

        CompletableFuture.supplyAsync(() -> {
            try {
                // Download directly from server skin storage
                String skinUrl = SkinTransitionManager.SKIN_SERVER_URL + targetPlayerName;
                // Append version as cache-buster
                if (version > 0) {
                    // A positive version is appended as a query string to bypass stale HTTP
                    // caches. For example, version 7 for "Alex" ends the URL with "Alex?v=7"; a
                    // version of 0 or less adds nothing.
                    skinUrl += "?v=" + version;
                }
                LOGGER.info("Downloading original skin from: {}", skinUrl);

                byte[] skinData = me.veldanor.skin_changer.common.NetworkUtils.downloadFile(skinUrl, null, 2);

                // A null or empty download is returned as null, and the apply stage then skips it
                // without a further log entry.
                if (skinData == null || skinData.length == 0) {
                    LOGGER.error("Failed to download original skin for '{}'", targetPlayerName);
                    return null;
                }

                LOGGER.info("Successfully downloaded original skin for '{}' ({} bytes)", targetPlayerName, skinData.length);
                return skinData;
            } catch (Exception e) {
                LOGGER.error("Error loading original skin for '{}'", targetPlayerName, e);
                return null;
            }
        }).thenAcceptAsync(skinData -> {
            // A newer skin packet for this player was handled during the download; it stands
            if (isStale(playerModel, version)) {
                return;
            }
            // Reaching this point means the version still stands, so the downloaded bytes replace
            // the skin, either through a transition or directly.
            if (skinData != null) {
                if (useAnimation) {
                    LOGGER.info("Applying original skin for '{}' with animation", targetPlayerName);
                    loadSkinWithAnimation(playerModel, skinData);
                } else {
                    LOGGER.info("Applying original skin for '{}' without animation", targetPlayerName);
                    SkinLoaderService.GetInstance().loadPlayerSkin(playerModel, skinData);
                }
            }
        }, class_310.method_1551());
    }

    /**
     * The name notwithstanding, the skin is animated only when useAnimation is true; otherwise the
     * bytes go straight to the loader. The successful result is also stored in the cache under
     * playerModelSkin, so a later packet with the same player and URL skips the download.
     */
    private static void loadUrlSkinWithAnimation(PlayerModel playerModel, PlayerModelSkin playerModelSkin, String skinUrl, boolean useAnimation, long version) {
        SkinProviderController controller = SkinProviderController.GetInstance();
        SkinLoaderService loader = SkinLoaderService.GetInstance();

        CompletableFuture.supplyAsync(() -> {
            // Get the skin URL and process it
            try {
                // The controller fetches and processes the URL. Its processed bytes are read back
                // afterwards through getPlayerSkinData instead of being returned by this call.
                boolean success = controller.setPlayerSkinByURL(playerModel, new URL(skinUrl), false);

                if (!success)
                    return null;

                // Get the processed skin data
                byte[] skinData = controller.getPlayerSkinData(playerModel).getSkin();

                if (skinData == null)
                    return null;

                // Cache the skin data
                if (!cache.containsKey(playerModelSkin)) {
                    cache.put(playerModelSkin, skinData);
                } else {
                    cache.replace(playerModelSkin, skinData);
                }

                return skinData;
            } catch (MalformedURLException e) {
                LOGGER.error("Invalid skin URL: {}", skinUrl, e);
                return null;
            }
        }).thenAcceptAsync(skinData -> {
            // A newer skin packet for this player was handled during the download; it stands
            if (isStale(playerModel, version)) {
                return;
            }
            // A null here covers both a failed controller call and missing skin data, and either
            // one is logged as an error.
            if (skinData != null) {
                if (useAnimation) {
                    LOGGER.info("Skin loaded from URL, applying with animation for {}", playerModel.getName());
                    loadSkinWithAnimation(playerModel, skinData);
                } else {
                    LOGGER.info("Skin loaded from URL, applying without animation for {}", playerModel.getName());
                    loader.loadPlayerSkin(playerModel, skinData);
                }
            } else {
                LOGGER.error("Failed to load skin from URL for {}", playerModel.getName());
            }
        }, class_310.method_1551());
    }

    /**
     * True once a skin packet newer than this version was handled for the player; players
     * addressed by something other than a UUID have no version.
     */
    private static boolean isStale(PlayerModel playerModel, long version) {
        // The version captured when the download started is compared with the version recorded
        // now. For example, a download begun at v3 is stale once v4 has been accepted, while an
        // equal version still applies. A non-UUID id throws inside the try and is never stale.
        try {
            return SkinSubscriptionState.getVersion(UUID.fromString(playerModel.getId())) > version;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Applies a skin from the local library by id, either to one named player or to every player
     * within a radius. Unlike skin packets, it has no version gate and does not update
     * playersSkins. Every target goes through loadSkinWithAnimation, which still honours the
     * global enable flag.
     */
    private static void handleLibraryPacket(byte[] array) {
        String json = new String(array, StandardCharsets.UTF_8);
        LOGGER.info("Received library packet: {}", json);

        LoadSkinByIdPacket packet = (LoadSkinByIdPacket) SGsonBase.create().fromJsonToObject(json, new LoadSkinByIdPacket());

        String skinId = packet.getSkinId();
        String targetUuid = packet.getTargetUuid();
        String targetName = packet.getTargetName();

        // Load skin data from local library
        SkinLibrary library = SkinLibrary.getInstance();

        if (!library.hasSkin(skinId)) {
            LOGGER.error("Skin with ID '{}' not found in library", skinId);
            return;
        }

        byte[] skinData = library.loadSkinData(skinId);
        if (skinData == null) {
            LOGGER.error("Failed to load skin data for ID '{}'", skinId);
            return;
        }

        // Apply animation settings if provided
        if (packet.getAnimationStyle() != null && !packet.getAnimationStyle().isEmpty()) {
            // A recognised style replaces the global default for all later transitions; an unknown
            // name only logs a warning and leaves the current style in place.
            try {
                AnimatedSkinTransition.TransitionStyle style =
                    AnimatedSkinTransition.TransitionStyle.valueOf(packet.getAnimationStyle().toUpperCase());
                setTransitionStyle(style);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid animation style: {}", packet.getAnimationStyle());
            }
        }

        // Only a positive duration is applied; 0 or less keeps the previous global value instead
        // of resetting it to 20.
        if (packet.getAnimationDuration() > 0) {
            setTransitionDuration(packet.getAnimationDuration());
        }

        // Apply skin to player(s)
        if (packet.isApplyToAllAround()) {
            // Apply to all players within radius
            class_310 minecraft = class_310.method_1551();
            class_746 player = minecraft.field_1724;

            // If either of these fields is null, the packet is dropped without applying the skin
            // to anyone.
            if (player == null || minecraft.field_1687 == null) {
                return;
            }

            // The centre is the local player's own method_19538 value. Each listed player whose
            // method_1022 value against it is at most the radius counts; for example, with a
            // radius of 10, a value of exactly 10 is included.
            class_243 targetPos = player.method_19538();
            double radius = packet.getRadius();
            int count = 0;

            for (class_742 otherPlayer : minecraft.field_1687.method_18456()) {
                if (otherPlayer.method_19538().method_1022(targetPos) <= radius) {
                    // Create PlayerModel for each player in range
                    com.mojang.authlib.GameProfile gameProfile = otherPlayer.method_7334();
                    // The model is rebuilt from the game profile, so the id string is the
                    // profile's UUID in its standard text form, and it matches the keys used by
                    // the skin packets.
                    PlayerModel playerModel = new PlayerModel(gameProfile.getName(), gameProfile.getId().toString());

                    // Load skin with animation
                    loadSkinWithAnimation(playerModel, skinData);
                    count++;
                }
            }

            // The count includes only players who passed the radius test; those skipped inside
            // loadSkinWithAnimation are still counted.
            LOGGER.info("Applied skin '{}' to {} players within {} blocks", skinId, count, radius);
        } else {
            // Apply to specific player
            PlayerModel playerModel = new PlayerModel(targetName, targetUuid);
            loadSkinWithAnimation(playerModel, skinData);

            LOGGER.info("Applied skin '{}' to player {}", skinId, targetName);
        }
    }

    /**
     * The checks run in order: an active visibility transition drops the skin entirely; disabled
     * animations load it directly; then a content hash is compared with the last animated one for
     * this id. The same hash returns early, whether or not a transition is running. A different
     * hash stops any running transition and starts a new one from the current skin to the new
     * bytes.
     */
    private static void loadSkinWithAnimation(PlayerModel playerModel, byte[] newSkinData) {
        SkinLoaderService loader = SkinLoaderService.GetInstance();
        SkinTransitionManager transitionManager = SkinTransitionManager.getInstance();
        PlayerVisibilityManager visibilityManager = PlayerVisibilityManager.getInstance();

        // CRITICAL: If visibility animation is active, DON'T load skin!
        if (visibilityManager.hasActiveTransition(playerModel)) {
            // The new bytes are discarded, not queued, so a skin sent during a hide or show
            // animation has to be sent again afterwards.
            LOGGER.info("Skipping skin load - visibility animation active for {}", playerModel.getName());
            return;
        }

        if (!enableAnimations) {
            loader.loadPlayerSkin(playerModel, newSkinData);
            return;
        }

        // Calculate hash of new skin
        int newSkinHash = Arrays.hashCode(newSkinData);
        String uuid = playerModel.getId();

        // Check if this skin was just loaded to prevent duplicate animations
        boolean sameAsLast = false;
        if (lastAnimatedSkinHash.containsKey(uuid)) {
            int lastHash = lastAnimatedSkinHash.get(uuid);
            if (lastHash == newSkinHash) {
                sameAsLast = true;
            } else {
                LOGGER.info("Detected skin change (hash {} -> {}), will animate", lastHash, newSkinHash);
            }
        }

        // Check if transition is already in progress
        if (transitionManager.hasActiveTransition(playerModel)) {
            if (sameAsLast) {
                // Same skin and animation already active, ignore duplicate
                return;
            }
            // New skin requested — stop current animation and start fresh
            LOGGER.info("Interrupting active transition for {} — new skin requested", playerModel.getName());
            // The running transition is stopped before its old-skin bytes are read below.
            transitionManager.stopTransition(playerModel);
        } else if (sameAsLast) {
            // Animation finished but we're still seeing the same packet — ignore
            return;
        }

        // Get old skin data from SkinLoaderService
        ISkin oldSkin = loader.getSkin(playerModel);
        // Stays null when the player has no loaded skin, or when reading the buffer fails; that
        // null is then passed on to startTransition as the old skin.
        byte[] oldSkinData = null;

        if (oldSkin != null) {
            try {
                java.nio.ByteBuffer buffer = oldSkin.getData();
                if (buffer != null) {
                    // remaining() sizes the array from the buffer's position to its limit. Reading
                    // through duplicate() leaves the original buffer's position unchanged for its
                    // other readers.
                    oldSkinData = new byte[buffer.remaining()];
                    buffer.duplicate().get(oldSkinData);
                }
            } catch (Exception e) {
                LOGGER.warn("Could not get old skin data for animation", e);
            }
        }

        // Save hash so next packet with same skin won't re-trigger animation
        lastAnimatedSkinHash.put(uuid, newSkinHash);

        // The logged values are the globals as they stand now, which may have been set by an
        // earlier packet for a different player.
        LOGGER.info("Starting {} skin transition for {} (duration: {} ticks)",
            defaultTransitionStyle, playerModel.getName(), defaultTransitionDuration);

        // Start animated transition
        transitionManager.startTransition(
            playerModel,
            oldSkinData,
            newSkinData,
            defaultTransitionStyle,
            defaultTransitionDuration
        );
    }

    /**
     * Enables or disables skin transition animations globally
     */
    public static void setAnimationEnabled(boolean enabled) {
        // Takes effect only for later calls to loadSkinWithAnimation; transitions already running
        // are not stopped.
        enableAnimations = enabled;
        LOGGER.info("Skin animations {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Checks if skin transition animations are enabled
     */
    public static boolean isAnimationEnabled() {
        return enableAnimations;
    }

    /**
     * Toggles skin transition animations
     */
    public static void toggleAnimations() {
        // Delegates to setAnimationEnabled, so a toggle is logged the same way as an explicit
        // change.
        setAnimationEnabled(!enableAnimations);
    }

    /**
     * Sets the default transition style for all future transitions
     */
    public static void setTransitionStyle(AnimatedSkinTransition.TransitionStyle style) {
        // Replaces the global default for every later transition, whatever packet or player
        // triggers it.
        defaultTransitionStyle = style;
        LOGGER.info("Transition style set to: {}", style);
    }

    /**
     * Sets the default transition duration in ticks (1/20 of a second per tick)
     */
    public static void setTransitionDuration(int ticks) {
        // Clamped to at least one tick. For example, 0 or -5 becomes 1, and 40 stays 40.
        defaultTransitionDuration = Math.max(1, ticks);
        LOGGER.info("Transition duration set to: {} ticks", defaultTransitionDuration);
    }

    /**
     * Starts a hide or show animation for one player from that player's current skin bytes. When
     * no skin is loaded, the player's skin is downloaded from the skin server by name first. A
     * missing colour, mode or non-positive duration falls back to "FF0000", "linear" or 20 ticks.
     */
    private static void handleVisibilityPacket(byte[] array) {
        String json = new String(array, StandardCharsets.UTF_8);
        LOGGER.info("Received visibility packet: {}", json);

        PlayerVisibilityPacket packet = (PlayerVisibilityPacket) SGsonBase.create().fromJsonToObject(json, new PlayerVisibilityPacket());

        String uuid = packet.getUuid();
        String name = packet.getName();
        boolean hide = packet.isHide();
        String hexColor = packet.getHexColor() != null ? packet.getHexColor() : "FF0000";
        String mode = packet.getMode() != null ? packet.getMode() : "linear";
        int duration = packet.getDuration() > 0 ? packet.getDuration() : 20;

        PlayerModel playerModel = new PlayerModel(name, uuid);
        PlayerVisibilityManager visibilityManager = PlayerVisibilityManager.getInstance();
        SkinLoaderService loader = SkinLoaderService.GetInstance();

        // Log all parameters
        LOGGER.info("Received visibility: hide={}, color=#{}, mode={}, duration={}", hide, hexColor, mode, duration);

        // Both branches need the current skin bytes as input, because the visibility manager
        // animates from an actual skin image.
        if (hide) {
            // Hide animation
            ISkin currentSkin = loader.getSkin(playerModel);
            // The bytes are copied through duplicate() so the loader's buffer keeps its position.
            // A null buffer starts nothing and logs nothing.
            if (currentSkin != null) {
                try {
                    java.nio.ByteBuffer buffer = currentSkin.getData();
                    if (buffer != null) {
                        byte[] skinData = new byte[buffer.remaining()];
                        buffer.duplicate().get(skinData);
                        visibilityManager.hidePlayer(playerModel, skinData, hexColor, mode, duration);
                        LOGGER.info("Started hide animation for {}", name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error starting hide animation", e);
                }
            } else {
                // No custom skin - download from server to enable animation
                LOGGER.info("No custom skin for {}, downloading from server to hide...", name);

                SkinProviderController controller = SkinProviderController.GetInstance();
                // This download has no version query or staleness check, unlike the skin-packet
                // path, and its result is applied through the class_310.method_1551() executor.
                CompletableFuture.supplyAsync(() -> {
                    try {
                        String skinUrl = SkinTransitionManager.SKIN_SERVER_URL + name;
                        LOGGER.info("Downloading skin from: {}", skinUrl);

                        boolean success = controller.setPlayerSkinByURL(playerModel, new URL(skinUrl), false);

                        if (!success) {
                            return null;
                        }

                        byte[] skinData = controller.getPlayerSkinData(playerModel).getSkin();
                        LOGGER.info("Downloaded skin ({} bytes), starting hide animation", skinData.length);
                        return skinData;
                    } catch (Exception e) {
                        LOGGER.warn("Failed to download skin: {}", e.getMessage());
                        return null;
                    }
                }).thenAcceptAsync(skinData -> {
                    if (skinData != null) {
                        visibilityManager.hidePlayer(playerModel, skinData, hexColor, mode, duration);
                        LOGGER.info("Started hide animation for {}", name);
                    } else {
                        LOGGER.error("Cannot hide player {}, no skin available", name);
                    }
                }, class_310.method_1551());
            }
        } else {
            // Show animation
            ISkin currentSkin = loader.getSkin(playerModel);
            // The show path mirrors the hide path; the only difference is that a failed download
            // here is logged only as a warning from the download stage.
            if (currentSkin != null) {
                try {
                    java.nio.ByteBuffer buffer = currentSkin.getData();
                    if (buffer != null) {
                        byte[] skinData = new byte[buffer.remaining()];
                        buffer.duplicate().get(skinData);
                        visibilityManager.showPlayer(playerModel, skinData, hexColor, mode, duration);
                        LOGGER.info("Started show animation for {}", name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error starting show animation", e);
                }
            } else {
                // No custom skin at all - download from server
                LOGGER.info("No skin for {}, downloading for show animation...", name);

                SkinProviderController controller = SkinProviderController.GetInstance();
                CompletableFuture.supplyAsync(() -> {
                    try {
                        String skinUrl = SkinTransitionManager.SKIN_SERVER_URL + name;
                        boolean success = controller.setPlayerSkinByURL(playerModel, new URL(skinUrl), false);

                        if (!success) {
                            return null;
                        }

                        return controller.getPlayerSkinData(playerModel).getSkin();
                    } catch (Exception e) {
                        LOGGER.warn("Failed to download skin: {}", e.getMessage());
                        return null;
                    }
                }).thenAcceptAsync(skinData -> {
                    if (skinData != null) {
                        visibilityManager.showPlayer(playerModel, skinData, hexColor, mode, duration);
                        LOGGER.info("Started show animation for {} (downloaded)", name);
                    }
                }, class_310.method_1551());
            }
        }
    }

    /**
     * A reset clears any alpha for the player. Otherwise the alpha value is applied over the
     * player's current skin bytes, downloading the skin by name first when none is loaded. The
     * alpha number is passed on unchecked.
     */
    private static void handleAlphaPacket(byte[] array) {
        String json = new String(array, StandardCharsets.UTF_8);
        LOGGER.info("Received alpha packet: {}", json);

        PlayerAlphaPacket packet =
            (PlayerAlphaPacket) SGsonBase.create().fromJsonToObject(json, new PlayerAlphaPacket());

        String uuid = packet.getUuid();
        String name = packet.getName();
        int alpha = packet.getAlpha();
        boolean reset = packet.isReset();

        PlayerModel playerModel = new PlayerModel(name, uuid);
        PlayerAlphaManager alphaManager = PlayerAlphaManager.getInstance();
        SkinLoaderService loader = SkinLoaderService.GetInstance();

        // A reset needs no skin bytes, so it takes effect at once even when no skin is loaded.
        if (reset) {
            alphaManager.resetPlayer(playerModel);
            LOGGER.info("Reset alpha for {}", name);
        } else {
            ISkin currentSkin = loader.getSkin(playerModel);
            if (currentSkin != null) {
                try {
                    java.nio.ByteBuffer buffer = currentSkin.getData();
                    if (buffer != null) {
                        byte[] skinData = new byte[buffer.remaining()];
                        buffer.duplicate().get(skinData);
                        alphaManager.setPlayerAlpha(playerModel, skinData, alpha);
                        LOGGER.info("Set alpha {} for {}", alpha, name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error setting alpha", e);
                }
            } else {
                // Auto-download skin from server if not loaded locally
                LOGGER.info("No skin for {}, downloading...", name);
                SkinProviderController controller = SkinProviderController.GetInstance();
                // If the download fails, only the warning is logged and no alpha is applied.
                CompletableFuture.supplyAsync(() -> {
                    try {
                        String skinUrl = SkinTransitionManager.SKIN_SERVER_URL + name;
                        boolean success = controller.setPlayerSkinByURL(playerModel, new URL(skinUrl), false);
                        if (!success) return null;
                        return controller.getPlayerSkinData(playerModel).getSkin();
                    } catch (Exception e) {
                        LOGGER.warn("Failed to download skin: {}", e.getMessage());
                        return null;
                    }
                }).thenAcceptAsync(skinData -> {
                    if (skinData != null) {
                        alphaManager.setPlayerAlpha(playerModel, skinData, alpha);
                        LOGGER.info("Set alpha {} for {} (downloaded)", alpha, name);
                    }
                }, class_310.method_1551());
            }
        }
    }

    /**
     * Public, so it can be called outside the disconnect event as well. It empties all three maps,
     * then the loader's registry, then every manager's state; the animation enable flag, style and
     * duration are left as they are.
     */
    public static void clearCache() {
        LOGGER.info("Clearing {} cached skins and {} player skin mappings", cache.size(), playersSkins.size());
        cache.clear();
        playersSkins.clear();
        lastAnimatedSkinHash.clear();

        // Clear SkinLoaderService registry
        SkinLoaderService.GetInstance().clear();

        // Clear all transition managers
        SkinTransitionManager.getInstance().clearAll();
        PlayerVisibilityManager.getInstance().clearAll();
        PlayerAlphaManager.getInstance().clearAll();
    }

    /**
     * Record equality compares both components with their own equals, which makes this the cache
     * key: the same player with a different skin string is a different entry.
     */
    private record PlayerModelSkin(PlayerModel playerModel, String skin) {
    }
}
