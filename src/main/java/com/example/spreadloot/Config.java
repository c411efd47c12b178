/*
 * Holds per-world settings that Gson writes straight from the instance fields into a JSON file in
 * the world folder, along with a .bak copy. load builds an instance with defaults, overlays values
 * from the main file or, if that can't be read, from the backup, and then always saves so both
 * files hold the validated state. parse reads each key leniently, keeping the current value when a
 * key is absent or of the wrong type, and clamps item counts and intervals. Setters validate,
 * update fields and save at once; reload reruns the read on the live instance.
 */
package com.example.spreadloot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-world JSON configuration. Setters and reload are
 * {@code synchronized}; persistence writes are atomic via temp+move.
 */
public final class Config {
    private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ---- Persistent state ----
    private transient final Path file;
    /**
     * Both paths are transient so Gson leaves them out of the saved JSON; every other instance
     * field below is written by save.
     */
    private transient final Path backup;

    /**
     * Field initialisers are the defaults kept when a key is missing from the file; reset restores
     * all of them except toolName, lootName and paused.
     */
    private String toolName = "Reg";
    private String lootName = "Loot";
    private int minItemsPerChest = 1;
    private int maxItemsPerChest = 5;
    private boolean wholeStackMode = true;
    private boolean showParticles = true;
    private boolean protectContainers = true;
    private int tickBudgetMs = 4;
    private int flushIntervalTicks = 100;
    private int autoCleanupIntervalTicks = 24000;
    private int particleIntervalTicks = 40;
    private int maxParticlesPerUpdate = 20;

    /**
     * Insertion-ordered, so the saved array keeps the order in which ids were paused.
     */
    private Set<UUID> paused = new LinkedHashSet<>();

    private Config(Path file) {
        this.file = file;
        this.backup = file.resolveSibling(file.getFileName() + ".bak");
    }

    // =================================================================
    //  Load / Parse / Save
    // =================================================================

    public static Config load(MinecraftServer server) {
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        try {
            // A failure here is only logged; loading and saving still go ahead and report their
            // own errors.
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create world directory", e);
        }
        Path file = worldDir.resolve("spreadloot_settings.json");
        Config cfg = new Config(file);

        boolean loaded = false;
        try {
            // loadFrom returns false only when the file is missing or unreadable, and only then is
            // the backup consulted; a readable file with bad values still counts as loaded.
            loaded = loadFrom(cfg, file);
            if (!loaded && Files.exists(cfg.backup)) {
                loaded = loadFrom(cfg, cfg.backup);
            }
        } catch (Exception e) {
            LOGGER.error("Error loading config", e);
        }

        // Always persist current (validated) state so the file is canonical.
        try {
            cfg.save();
        } catch (Exception e) {
            LOGGER.error("Failed to save config", e);
        }
        return cfg;
    }

    private static boolean loadFrom(Config cfg, Path path) {
        if (!Files.exists(path)) return false;
        try {
            // A file holding only JSON null parses to null and counts as loaded with the current
            // values kept; JSON that isn't an object throws and counts as a failure.
            JsonObject o = GSON.fromJson(Files.readString(path), JsonObject.class);
            if (o != null) {
                cfg.parse(o);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to load config from {}", path, e);
            return false;
        }
    }

    private void parse(@Nullable JsonObject o) {
        if (o == null) return;
        try {
            toolName = stringOr(o, "toolName", toolName);
            lootName = stringOr(o, "lootName", lootName);

            // Both bounds are clamped to 0..64 and then ordered, so a swapped pair is corrected
            // rather than rejected; e.g. min 70 and max 3 become min 3 and max 64.
            int lo = clamp64(intOr(o, "minItemsPerChest", minItemsPerChest));
            int hi = clamp64(intOr(o, "maxItemsPerChest", maxItemsPerChest));
            minItemsPerChest = Math.min(lo, hi);
            maxItemsPerChest = Math.max(lo, hi);

            wholeStackMode = boolOr(o, "wholeStackMode", wholeStackMode);
            showParticles = boolOr(o, "showParticles", showParticles);
            protectContainers = boolOr(o, "protectContainers", protectContainers);

            // Tick and interval settings are floored at 1 with no upper bound; e.g. 0 and -5 both
            // load as 1.
            tickBudgetMs = Math.max(1, intOr(o, "tickBudgetMs", tickBudgetMs));
            flushIntervalTicks = Math.max(1, intOr(o, "flushIntervalTicks", flushIntervalTicks));
            autoCleanupIntervalTicks = Math.max(1, intOr(o, "autoCleanupIntervalTicks", autoCleanupIntervalTicks));
            particleIntervalTicks = Math.max(1, intOr(o, "particleIntervalTicks", particleIntervalTicks));
            maxParticlesPerUpdate = Math.max(1, intOr(o, "maxParticlesPerUpdate", maxParticlesPerUpdate));

            // The paused set is replaced only when the key holds an array; elements that aren't
            // valid UUID strings are skipped one at a time, so one bad element doesn't drop the
            // rest.
            if (o.has("paused") && o.get("paused").isJsonArray()) {
                Set<UUID> loaded = new LinkedHashSet<>();
                for (JsonElement el : o.getAsJsonArray("paused")) {
                    try {
                        loaded.add(UUID.fromString(el.getAsString()));
                    } catch (Exception ignored) {
                    }
                }
                paused = loaded;
            }
        } catch (Exception e) {
            // An unexpected error stops parsing midway, leaving the fields already read updated
            // and the rest at their previous values.
            LOGGER.error("Error parsing config", e);
        }
    }

    private static String stringOr(JsonObject o, String key, String def) {
        try {
            JsonElement e = o.get(key);
            // Strings are trimmed, and a number or boolean primitive is accepted in its text form.
            return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : def;
        } catch (Exception ignored) {
            return def;
        }
    }

    private static int intOr(JsonObject o, String key, int def) {
        try {
            JsonElement e = o.get(key);
            // A non-numeric string makes getAsInt throw, which falls back to the default.
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : def;
        } catch (Exception ignored) {
            return def;
        }
    }

    private static boolean boolOr(JsonObject o, String key, boolean def) {
        try {
            JsonElement e = o.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : def;
        } catch (Exception ignored) {
            return def;
        }
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            // Serialises the whole object by reflection, so any new instance field ends up in the
            // file unless it is transient or static.
            String json = GSON.toJson(this);
            // Main file first, then backup; an IOException is only logged, so setters never fail
            // on disk errors and the in-memory value still changes.
            atomicWrite(file, json);
            atomicWrite(backup, json);
        } catch (IOException e) {
            LOGGER.error("Failed to save config", e);
        }
    }

    private static void atomicWrite(Path target, String json) throws IOException {
        // Content goes to a sibling .tmp that is then moved over the target, so the target is
        // replaced only after the full text has been written.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, json);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    // =================================================================
    //  Getters
    // =================================================================

    public String getToolName() { return toolName; }
    public String getLootName() { return lootName; }
    public int getMinItemsPerChest() { return minItemsPerChest; }
    public int getMaxItemsPerChest() { return maxItemsPerChest; }
    public boolean isWholeStackMode() { return wholeStackMode; }
    public boolean showParticles() { return showParticles; }
    public boolean isProtectContainers() { return protectContainers; }
    public int getTickBudgetMs() { return tickBudgetMs; }
    public int getFlushIntervalTicks() { return flushIntervalTicks; }
    public int getAutoCleanupIntervalTicks() { return autoCleanupIntervalTicks; }
    public int getParticleIntervalTicks() { return particleIntervalTicks; }
    public int getMaxParticlesPerUpdate() { return maxParticlesPerUpdate; }
    /**
     * A null id is never reported as paused.
     */
    public boolean isPaused(UUID id) { return id != null && paused.contains(id); }

    /** True when the stack carries the configured tool name (case-insensitive). */
    public boolean isTool(ItemStack stack) {
        // Compares against the stack's displayed name after trimming, so a stack named " reg "
        // matches a tool name of "Reg".
        return stack != null && !stack.isEmpty()
                && toolName.equalsIgnoreCase(stack.getHoverName().getString().trim());
    }

    // =================================================================
    //  Setters (synchronized + auto validate + persist)
    // =================================================================

    public synchronized void setMinItemsPerChest(int v) {
        // Raising min above max pulls max up with it; e.g. min 10 with max 5 gives 10..10.
        minItemsPerChest = clamp64(v);
        if (minItemsPerChest > maxItemsPerChest) maxItemsPerChest = minItemsPerChest;
        save();
    }

    public synchronized void setMaxItemsPerChest(int v) {
        maxItemsPerChest = clamp64(v);
        // Lowering max below min pulls min down with it; e.g. max 2 with min 4 gives 2..2.
        if (maxItemsPerChest < minItemsPerChest) minItemsPerChest = maxItemsPerChest;
        save();
    }

    public synchronized void setWholeStackMode(boolean v) {
        wholeStackMode = v;
        save();
    }

    public synchronized void setShowParticles(boolean v) {
        showParticles = v;
        save();
    }

    public synchronized void setProtectContainers(boolean v) {
        protectContainers = v;
        save();
    }

    public synchronized void setToolName(String name) {
        String v = name.trim();
        // Blank or whitespace-only names are ignored and nothing is saved.
        if (v.isEmpty()) return;
        toolName = v;
        save();
    }

    public synchronized void setLootName(String name) {
        String v = name.trim();
        if (v.isEmpty()) return;
        lootName = v;
        save();
    }

    public synchronized void setPaused(UUID id, boolean value) {
        if (id == null) return;
        // Saves even when the set didn't change, e.g. when pausing an id that is already paused.
        if (value) paused.add(id); else paused.remove(id);
        save();
    }

    public synchronized void reset() {
        minItemsPerChest = 1;
        maxItemsPerChest = 5;
        wholeStackMode = true;
        showParticles = true;
        protectContainers = true;
        tickBudgetMs = 4;
        flushIntervalTicks = 100;
        autoCleanupIntervalTicks = 24000;
        particleIntervalTicks = 40;
        maxParticlesPerUpdate = 20;
        save();
    }

    private static int clamp64(int v) {
        // Keeps item counts in 0..64; e.g. -3 becomes 0 and 100 becomes 64.
        return Math.max(0, Math.min(64, v));
    }

    /** Reload from disk; falls back to backup if main file is corrupt. */
    public synchronized boolean reload() {
        // Keys missing from the file keep their current in-memory values rather than returning to
        // defaults, since parse overlays onto this instance.
        boolean ok = loadFrom(this, file);
        if (!ok && Files.exists(backup)) {
            ok = loadFrom(this, backup);
        }
        // Saves only after a successful read, rewriting both files with the validated values;
        // after a failed read the files are left as they are.
        if (ok) {
            save();
        }
        return ok;
    }
}
