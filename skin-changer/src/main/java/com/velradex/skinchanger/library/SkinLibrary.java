package com.velradex.skinchanger.library;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import me.veldanor.skin_changer.client.ImageUtils;

import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Library for managing skins
 */
public class SkinLibrary {
    private static final Logger LOGGER = LogManager.getLogger("SkinLibrary");
    /**
     * A single lazily created instance shared by commands and preloading; creation is not
     * synchronized, so first use is expected from one thread.
     */
    private static SkinLibrary instance;
    private final File libraryDir;
    private final File skinsDir;
    private final File catalogFile;
    @Getter
    private final Map<String, SkinEntry> skins = Maps.newHashMap();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Files live under the game directory: "skinchanger/catalog.json" holds metadata and
     * "skinchanger/library" holds "<id>.png" images.
     */
    private SkinLibrary() {
        File minecraftDir = class_310.method_1551().field_1697;
        this.libraryDir = new File(minecraftDir, "skinchanger");
        this.skinsDir = new File(libraryDir, "library");
        this.catalogFile = new File(libraryDir, "catalog.json");

        if (!skinsDir.exists()) {
            skinsDir.mkdirs();
            LOGGER.info("Created skin library directory: {}", skinsDir.getAbsolutePath());
        }

        // Loading runs after the directory is made, so the first save of an empty catalog has a
        // parent folder to write into.
        loadCatalog();
    }

    public static SkinLibrary getInstance() {
        if (instance == null) {
            instance = new SkinLibrary();
        }
        return instance;
    }

    private void loadCatalog() {
        // A missing catalog is written out at once as an empty JSON array, so later runs take the
        // normal load path.
        if (!catalogFile.exists()) {
            LOGGER.info("Catalog file not found, starting with empty library");
            saveCatalog();
            return;
        }

        try {
            String json = Files.readString(catalogFile.toPath());
            SkinEntry[] entries = gson.fromJson(json, SkinEntry[].class);

            // The map is cleared only after parsing, so an IO error or a malformed file leaves the
            // current contents untouched; a duplicate id in the file keeps the last entry.
            skins.clear();
            if (entries != null) {
                for (SkinEntry entry : entries) {
                    skins.put(entry.getId(), entry);
                }
            }

            LOGGER.info("Loaded {} skins from catalog", skins.size());
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load catalog", e);
        }
    }

    /**
     * Every change rewrites the whole catalog from the map; a write error is only logged, so
     * memory and disk can diverge until the next save.
     */
    private void saveCatalog() {
        try {
            SkinEntry[] entries = skins.values().toArray(new SkinEntry[0]);
            String json = gson.toJson(entries);
            Files.writeString(catalogFile.toPath(), json);
            LOGGER.info("Saved catalog with {} skins", skins.size());
        } catch (IOException e) {
            LOGGER.error("Failed to save catalog", e);
        }
    }

    /**
     * Add a skin to the library
     *
     * @param id         Unique identifier for the skin
     * @param name       Display name
     * @param sourceFile Source PNG file
     * @param description Optional description
     * @return true if added successfully
     */
    public boolean addSkin(String id, String name, File sourceFile, String description) {
        // Only emptiness is checked; the id goes straight into the filename "<id>.png".
        if (id == null || id.trim().isEmpty()) {
            LOGGER.error("Skin ID cannot be empty");
            return false;
        }

        if (skins.containsKey(id)) {
            LOGGER.error("Skin with ID '{}' already exists", id);
            return false;
        }

        // Validation runs before any copy, so a rejected file leaves no trace in the library
        // folder.
        byte[] skinData = loadSkinFromFile(sourceFile);
        if (skinData == null) {
            LOGGER.error("Invalid skin file: {}", sourceFile.getAbsolutePath());
            return false;
        }

        try {
            // Copy file to library directory
            String filename = id + ".png";
            File destFile = new File(skinsDir, filename);
            // REPLACE_EXISTING overwrites an orphaned "<id>.png" left on disk without a catalog
            // entry.
            Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Create catalog entry
            SkinEntry entry = new SkinEntry();
            entry.setId(id);
            entry.setName(name);
            entry.setFilename(filename);
            entry.setDescription(description);
            entry.setAddedTime(System.currentTimeMillis());
            entry.setTags(new String[0]);

            skins.put(id, entry);
            saveCatalog();

            LOGGER.info("Added skin '{}' to library", name);
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to add skin to library", e);
            return false;
        }
    }

    /**
     * Remove a skin from the library
     *
     * @param id Skin ID
     * @return true if removed successfully
     */
    public boolean removeSkin(String id) {
        SkinEntry entry = skins.get(id);
        if (entry == null) {
            LOGGER.error("Skin with ID '{}' not found", id);
            return false;
        }

        // Delete skin file
        File skinFile = new File(skinsDir, entry.getFilename());
        // A failed delete is only logged; the entry is still removed, so the stray file is
        // overwritten if the id is reused.
        if (skinFile.exists()) {
            if (!skinFile.delete()) {
                LOGGER.warn("Failed to delete skin file: {}", skinFile.getAbsolutePath());
            }
        }

        skins.remove(id);
        saveCatalog();

        LOGGER.info("Removed skin '{}' from library", entry.getName());
        return true;
    }

    /**
     * Get skin entry by ID
     *
     * @param id Skin ID
     * @return Skin entry or null if not found
     */
    public SkinEntry getSkinEntry(String id) {
        return skins.get(id);
    }

    /**
     * Load skin data from library
     *
     * @param id Skin ID
     * @return Skin PNG data or null if not found
     */
    public byte[] loadSkinData(String id) {
        SkinEntry entry = skins.get(id);
        if (entry == null) {
            LOGGER.error("Skin with ID '{}' not found", id);
            return null;
        }

        File skinFile = new File(skinsDir, entry.getFilename());
        byte[] data = loadSkinFromFile(skinFile);

        if (data == null) {
            LOGGER.error("Failed to load skin file for ID '{}'", id);
        }

        return data;
    }

    /**
     * Get all skin IDs
     *
     * @return Set of skin IDs
     */
    public Set<String> getAllSkinIds() {
        // Returns copies so callers cannot change the catalog through them.
        return new HashSet<>(skins.keySet());
    }

    /**
     * Get all skin entries
     *
     * @return Collection of skin entries
     */
    public Collection<SkinEntry> getAllSkins() {
        return new ArrayList<>(skins.values());
    }

    /**
     * Check if skin exists
     *
     * @param id Skin ID
     * @return true if skin exists
     */
    public boolean hasSkin(String id) {
        return skins.containsKey(id);
    }

    /**
     * Get number of skins in library
     *
     * @return Number of skins
     */
    public int size() {
        return skins.size();
    }

    /**
     * Search skins by name or ID
     *
     * @param query Search query
     * @return List of matching skin entries
     */
    public List<SkinEntry> search(String query) {
        // Case-insensitive substring match on name, id and description; an empty query matches
        // every entry.
        String lowerQuery = query.toLowerCase();
        List<SkinEntry> results = new ArrayList<>();

        for (SkinEntry entry : skins.values()) {
            if (entry.getName().toLowerCase().contains(lowerQuery) ||
                entry.getId().toLowerCase().contains(lowerQuery) ||
                (entry.getDescription() != null && entry.getDescription().toLowerCase().contains(lowerQuery))) {
                results.add(entry);
            }
        }

        return results;
    }

    /**
     * Update skin metadata
     *
     * @param id Skin ID
     * @param newName New name (null to keep current)
     * @param newDescription New description (null to keep current)
     * @param newTags New tags (null to keep current)
     * @return true if updated successfully
     */
    public boolean updateSkin(String id, String newName, String newDescription, String[] newTags) {
        SkinEntry entry = skins.get(id);
        if (entry == null) {
            return false;
        }

        if (newName != null) entry.setName(newName);
        if (newDescription != null) entry.setDescription(newDescription);
        if (newTags != null) entry.setTags(newTags);

        saveCatalog();
        return true;
    }

    /**
     * Get library directory
     *
     * @return Library directory
     */
    public File getLibraryDirectory() {
        return skinsDir;
    }

    /**
     * Preload skins from mod resources
     * Looks for skins.json in resources and auto-loads all skins
     */
    public void loadSkinsFromResources() {
        // Any exception is caught and logged, so a broken skins.json never stops startup.
        LOGGER.info("Loading skins from mod resources...");

        try {
            // Try to load skins.json from resources
            net.minecraft.class_2960 skinsConfig = net.minecraft.class_2960.method_60655("skin_changer", "skins/skins.json");
            net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();

            java.util.Optional<net.minecraft.class_3298> resourceOpt = minecraft.method_1478().method_14486(skinsConfig);

            if (resourceOpt.isEmpty()) {
                LOGGER.info("No skins.json found in resources, skipping preload");
                return;
            }

            net.minecraft.class_3298 resource = resourceOpt.get();
            try (java.io.InputStream is = resource.method_14482()) {
                // Decoded with the platform default charset.
                String json = new String(is.readAllBytes());
                PreloadConfig config = gson.fromJson(json, PreloadConfig.class);

                if (config == null || config.skins == null) {
                    LOGGER.warn("Invalid skins.json format");
                    return;
                }

                int loaded = 0;
                for (PreloadSkinEntry entry : config.skins) {
                    if (loadSkinFromResources(entry)) {
                        loaded++;
                    }
                }

                LOGGER.info("Loaded {} skins from mod resources", loaded);
            }

        } catch (Exception e) {
            LOGGER.error("Failed to load skins from resources", e);
        }
    }

    /**
     * Load a single skin from resources
     */
    private boolean loadSkinFromResources(PreloadSkinEntry entry) {
        try {
            // Skip if skin already exists
            if (skins.containsKey(entry.id)) {
                LOGGER.debug("Skin '{}' already exists, skipping", entry.id);
                return false;
            }

            // Load skin file from resources
            net.minecraft.class_2960 skinLocation = net.minecraft.class_2960.method_60655("skin_changer", "skins/" + entry.file);
            net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();

            java.util.Optional<net.minecraft.class_3298> resourceOpt = minecraft.method_1478().method_14486(skinLocation);

            if (resourceOpt.isEmpty()) {
                LOGGER.warn("Skin file not found in resources: {}", entry.file);
                return false;
            }

            net.minecraft.class_3298 resource = resourceOpt.get();
            byte[] skinData;

            try (java.io.InputStream is = resource.method_14482()) {
                skinData = is.readAllBytes();
            }

            // Validate skin data: write to temp file for validation
            File tempFile = File.createTempFile("skin_validate_", ".png");
            try {
                Files.write(tempFile.toPath(), skinData);
                byte[] validated = loadSkinFromFile(tempFile);
                if (validated == null) {
                    LOGGER.warn("Invalid skin data in resources: {}", entry.file);
                    return false;
                }
            } finally {
                tempFile.delete();
            }

            // Save to library directory
            File destFile = new File(skinsDir, entry.id + ".png");
            // The id comes from the resource pack; one that leads out of the library folder is
            // refused.
            if (!destFile.getCanonicalFile().toPath().startsWith(skinsDir.getCanonicalFile().toPath())) {
                LOGGER.warn("Invalid skin id in resources: {}", entry.id);
                return false;
            }
            // Unlike addSkin, the catalog is not saved here, so preloaded entries persist only
            // after a later save.
            Files.write(destFile.toPath(), skinData);

            // Add to catalog
            SkinEntry catalogEntry = new SkinEntry();
            catalogEntry.setId(entry.id);
            catalogEntry.setName(entry.name);
            catalogEntry.setFilename(entry.id + ".png");
            catalogEntry.setDescription(entry.description);
            catalogEntry.setAddedTime(System.currentTimeMillis());
            catalogEntry.setTags(entry.tags != null ? entry.tags : new String[0]);

            skins.put(entry.id, catalogEntry);

            LOGGER.info("Loaded skin from resources: {} ({})", entry.name, entry.id);
            return true;

        } catch (Exception e) {
            LOGGER.error("Failed to load skin '{}' from resources", entry.id, e);
            return false;
        }
    }

    /**
     * Configuration structure for skins.json
     */
    private static class PreloadConfig {
        List<PreloadSkinEntry> skins;
    }

    /**
     * Skin entry in skins.json
     */
    private static class PreloadSkinEntry {
        String id;
        String name;
        String file;
        String description;
        String[] tags;
    }

    /**
     * Load skin from file with validation
     * Accepts PNG images at least 64x32 that are square or twice as wide as high
     */
    private static byte[] loadSkinFromFile(File file) {
        if (file == null || !file.exists()) {
            LOGGER.error("Skin file does not exist: {}", file);
            return null;
        }

        if (!file.getName().toLowerCase().endsWith(".png")) {
            LOGGER.error("Skin file must be a PNG image: {}", file.getName());
            return null;
        }

        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (ImageUtils.isNotValidData(data)) {
                LOGGER.error("Invalid skin image data: {}", file.getName());
                return null;
            }

            // The file is read a second time for decoding; try-with-resources closes the stream and
            // the native image, which holds off-heap memory.
            try (java.io.InputStream stream = Files.newInputStream(file.toPath());
                 net.minecraft.class_1011 image = net.minecraft.class_1011.method_4309(stream)) {
                int width = image.method_4307();
                int height = image.method_4323();

                if (width < 64 || height < 32) {
                    LOGGER.error("Skin dimensions too small ({}x{}): {}", width, height, file.getName());
                    return null;
                }

                // Validate skin dimensions: square or twice as wide as high
                boolean validDimensions = width == height || width == height * 2;

                if (!validDimensions) {
                    LOGGER.error("Invalid skin dimensions ({}x{}): {}", width, height, file.getName());
                    return null;
                }
            }

            return data;
        } catch (IOException e) {
            LOGGER.error("Failed to load skin from file: {}", file.getName(), e);
            return null;
        }
    }

}
