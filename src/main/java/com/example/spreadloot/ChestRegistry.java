/*
 * Keeps a per-world map of registered block positions, each tagged with a dimension id and an
 * owner UUID, and mirrors it to a JSON array in the world folder. The constructor loads that file,
 * falling back to its .bak copy, or writes an empty array when neither exists. Mutators only
 * change the in-memory map and set the dirty flag, so nothing reaches disk until flushIfDirty
 * runs. Entries are keyed by dimension plus packed position, so adding at an occupied position
 * replaces the earlier entry while keeping its original place in the insertion order.
 */
package com.example.spreadloot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent per-world index of all blocks registered by players.
 * <p>
 * Mutation and query methods are {@code synchronized} on the registry
 * instance. Disk writes are batched ({@link #flushIfDirty}) and writes are
 * atomic via temp-file + move, followed by a backup copy.
 */
public final class ChestRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChestRegistry.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type ENTRY_LIST_TYPE = new TypeToken<List<Entry>>() {}.getType();

    /**
     * Stores the dimension as its string id so Gson can serialise it directly; toDim turns it back
     * into a ResourceKey.
     */
    public record Entry(String dim, int x, int y, int z, UUID owner) {
        /** Canonical key used as Map key and on-disk dedup identifier. */
        public static String key(String dim, int x, int y, int z) {
            // Packs the coordinates into one long, so two entries at the same dimension and
            // position share a key; e.g. dimension "minecraft:overworld" at (0,0,0) gives
            // "minecraft:overworld|0".
            return dim + "|" + BlockPos.asLong(x, y, z);
        }

        public static Entry of(ResourceKey<Level> dim, BlockPos pos, UUID owner) {
            return new Entry(dim.location().toString(), pos.getX(), pos.getY(), pos.getZ(), owner);
        }

        /**
         * Instance form used when loading and mutating; the static form serves lookups that have
         * only a dimension and coordinates.
         */
        private String key() {
            return key(dim, x, y, z);
        }
    }

    /** Resolves a canonical dimension id back to a {@link ResourceKey}. Null if malformed. */
    @Nullable
    public static ResourceKey<Level> toDim(String dim) {
        // tryParse returns null instead of throwing on a malformed id, which is what lets this
        // method report bad input as null.
        ResourceLocation id = ResourceLocation.tryParse(dim);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Insertion-ordered, so all() and the saved file list entries in the order they were first
     * added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Path file;
    private final Path backup;
    /**
     * Set by every mutation that changes the map and cleared only by a successful load or save;
     * flushIfDirty uses it to skip writes.
     */
    private boolean dirty = false;

    public ChestRegistry(MinecraftServer server) {
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        this.file = worldDir.resolve("spreadloot_registry.json");
        // The backup sits next to the main file in the world folder, named
        // spreadloot_registry.json.bak.
        this.backup = file.resolveSibling(file.getFileName() + ".bak");
        try {
            Files.createDirectories(file.getParent());
            load();
        } catch (Exception e) {
            LOGGER.error("Failed to initialize registry", e);
            entries.clear();
            dirty = false;
        }
    }

    // =================================================================
    //  Persistence
    // =================================================================

    private void load() {
        // When the main file is missing, the backup is tried first; an empty array is written only
        // when neither exists, so a lost main file doesn't discard data still held in the backup.
        if (!Files.exists(file)) {
            if (Files.exists(backup)) {
                tryLoad(backup);
            } else {
                saveEmpty();
            }
            return;
        }
        tryLoad(file);
    }

    private void saveEmpty() {
        try {
            Files.writeString(file, "[]");
            dirty = false;
        } catch (IOException e) {
            LOGGER.error("Failed to create empty registry", e);
        }
    }

    private void tryLoad(Path path) {
        try {
            // Gson returns null for empty content, in which case the map is left as it was.
            List<Entry> list = GSON.fromJson(Files.readString(path), ENTRY_LIST_TYPE);
            if (list != null) {
                entries.clear();
                for (Entry e : list) {
                    // Records without a dimension are dropped, and a later record with the same
                    // key overwrites an earlier one.
                    if (e != null && e.dim() != null) {
                        entries.put(e.key(), e);
                    }
                }
                dirty = false;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load registry from {}", path, e);
            // Only a failure on the main file falls back to the backup; a failure on the backup
            // ends with an empty map, so the recursion goes at most one level deep.
            if (path.equals(file) && Files.exists(backup)) {
                tryLoad(backup);
            } else {
                entries.clear();
                dirty = false;
            }
        }
    }

    /** Writes pending changes to disk. No-op if no modifications since last save. */
    public synchronized void flushIfDirty() {
        if (!dirty) return;
        try {
            Files.createDirectories(file.getParent());
            // Copies the values into a list so they serialise as the JSON array that tryLoad reads
            // back with ENTRY_LIST_TYPE.
            String json = GSON.toJson(new ArrayList<>(entries.values()));
            // The main file is written before the backup; on any IOException dirty stays true, so
            // the next flush tries again.
            atomicWrite(file, json);
            atomicWrite(backup, json);
            dirty = false;
        } catch (IOException e) {
            LOGGER.error("Failed to save registry", e);
        }
    }

    private static void atomicWrite(Path target, String json) throws IOException {
        // Content goes to a sibling .tmp that is then moved over the target, so the target is
        // replaced only after the full text has been written.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, json);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private void markDirty() {
        dirty = true;
    }

    // =================================================================
    //  Mutation (synchronized)
    // =================================================================

    public synchronized void add(Entry e) {
        // Replaces any entry at the same dimension and position, including its owner, and marks
        // dirty even when the new value is identical.
        if (e == null) return;
        entries.put(e.key(), e);
        markDirty();
    }

    public synchronized void remove(Entry e) {
        if (e == null) return;
        // Matches by key alone, so the owner in e doesn't need to match the stored one; removing
        // an unregistered position causes no write.
        if (entries.remove(e.key()) != null) {
            markDirty();
        }
    }

    public synchronized void removeAll(Collection<Entry> toRemove) {
        // Null or empty input returns early; one dirty mark covers every removal in the batch.
        if (toRemove == null || toRemove.isEmpty()) return;
        boolean changed = false;
        for (Entry e : toRemove) {
            if (e != null && entries.remove(e.key()) != null) {
                changed = true;
            }
        }
        if (changed) markDirty();
    }

    public synchronized void clearAll() {
        // An already empty registry isn't marked dirty, so clearing it twice writes nothing.
        if (!entries.isEmpty()) {
            entries.clear();
            markDirty();
        }
    }

    public synchronized int clearDimension(ResourceKey<Level> dim) {
        String d = dim.location().toString();
        int before = entries.size();
        // Compares the canonical string form of the dimension id, the same form Entry.of stores.
        entries.values().removeIf(e -> e.dim().equals(d));
        int removed = before - entries.size();
        if (removed > 0) markDirty();
        return removed;
    }

    public synchronized int removeAllByOwner(UUID owner) {
        int removed = 0;
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            // Entries loaded without an owner never match, since UUID.equals returns false for a
            // null argument.
            if (owner.equals(it.next().owner())) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) markDirty();
        return removed;
    }

    // =================================================================
    //  Queries (synchronized, return safe snapshots)
    // =================================================================

    public synchronized Entry find(ResourceKey<Level> dim, int x, int y, int z) {
        // Builds the same key as Entry.key, so a lookup needs only dimension and coordinates;
        // returns null when nothing is registered there.
        return entries.get(Entry.key(dim.location().toString(), x, y, z));
    }

    public synchronized List<Entry> all() {
        // Returns a copy, so callers can iterate or change it without holding the lock and without
        // affecting the registry.
        return new ArrayList<>(entries.values());
    }

    public synchronized List<Entry> forDimension(ResourceKey<Level> dim) {
        String d = dim.location().toString();
        List<Entry> result = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.dim().equals(d)) result.add(e);
        }
        return result;
    }

    public synchronized Map<String, Integer> countPerDimension() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Entry e : entries.values()) {
            // Dimensions appear in the order their first entry was inserted; dimensions with no
            // entries are absent.
            counts.merge(e.dim(), 1, Integer::sum);
        }
        return counts;
    }

    public synchronized int count() {
        return entries.size();
    }
}
