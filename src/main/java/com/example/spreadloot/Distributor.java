package com.example.spreadloot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

/**
 * Fills containers with weighted-random items, dedup'd per chest.
 * <p>
 * Two item-count modes (from {@link Config}):
 * <ul>
 *   <li><b>Stacks</b> — each spawned item takes the SOURCE stack's full count.
 *       If only 3 of an item exist, every spawn is 3.</li>
 *   <li><b>Item pool</b> — each spawned item gets a uniform random count in
 *       {@code [1, min(maxStack, sourceCount, 64)]}.</li>
 * </ul>
 * <p>
 * Constructed once per distribute job and ticked until complete, so the
 * filling can spread across multiple server ticks.
 */
public final class Distributor {

    public record WeightedItem(ItemStack stack, int weight) {}

    public record DistributionResult(int totalItems, int filledChests) {}

    /**
     * Identifies an item by item + components, ignoring counts.
     * Used for per-chest dedup so a chest can hold at most one stack per kind.
     */
    public static final class ItemKey {
        private final ItemStack sample;
        private final int hash;

        ItemKey(ItemStack stack) {
            // Count is forced to 1 so two stacks of the same item and components but different
            // sizes compare equal.
            this.sample = stack.copyWithCount(1);
            this.hash = computeHash(this.sample);
        }

        private static int computeHash(ItemStack stack) {
            int h = stack.getItem().hashCode();
            for (DataComponentType<?> type : stack.getComponents().keySet()) {
                // Only component types enter the hash, not their values; stacks differing only in
                // a component value share a hash and are told apart by equals.
                h = 31 * h + type.hashCode();
            }
            return h;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemKey that
                    && ItemStack.isSameItemSameComponents(this.sample, that.sample);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private final List<Container> containers;
    private final List<WeightedItem> pool;
    private final boolean wholeStackMode;
    private final int minPerChest;
    private final int maxPerChest;

    private int index = 0;
    private int totalItemsPlaced = 0;
    private int filledChests = 0;

    private Distributor(List<Container> containers,
                        List<WeightedItem> pool,
                        boolean wholeStackMode,
                        int minPerChest,
                        int maxPerChest) {
        this.containers = containers;
        // The pool is immutable here; the per-chest working copy is what shrinks as items are
        // placed.
        this.pool = List.copyOf(pool);  // snapshot, immutable
        this.wholeStackMode = wholeStackMode;
        this.minPerChest = minPerChest;
        this.maxPerChest = maxPerChest;
    }

    /** Builds a distributor with a stable copy of the pool (defensive against later mutation). */
    public static Distributor begin(Config config, List<WeightedItem> pool, List<Container> containers) {
        List<WeightedItem> items = new ArrayList<>();
        for (WeightedItem wi : pool) {
            // Empty stacks and non-positive weights are dropped up front so pickWeighted never
            // sees a zero total from valid input.
            if (wi != null && wi.stack() != null && !wi.stack().isEmpty() && wi.weight() > 0) {
                items.add(new WeightedItem(wi.stack().copy(), wi.weight()));
            }
        }
        // Clamped and ordered again here, so a distributor built from any config values still has
        // 0 <= min <= max <= 64.
        int min = Math.max(0, Math.min(64, config.getMinItemsPerChest()));
        int max = Math.max(0, Math.min(64, config.getMaxItemsPerChest()));
        return new Distributor(
                containers,
                items,
                config.isWholeStackMode(),
                Math.min(min, max),
                Math.max(min, max)
        );
    }

    /**
     * Runs the loop until either all containers are processed or the
     * wall-clock deadline expires. Returns {@code true} when complete.
     */
    public boolean tick(long deadlineNanos) {
        // Always checks the deadline before each container, so a tick may run over by at most one
        // container's work but never starts one late.
        while (index < containers.size() && System.nanoTime() < deadlineNanos) {
            fillContainer(containers.get(index++));
        }
        return index >= containers.size();
    }

    public DistributionResult result() {
        return new DistributionResult(totalItemsPlaced, filledChests);
    }

    public int totalContainers() {
        return containers.size();
    }

    private void fillContainer(Container container) {
        if (container instanceof RandomizableContainerBlockEntity randomizable) {
            // Clearing the loot table stops the vanilla table from regenerating contents over the
            // items placed here.
            randomizable.setLootTable(null);
        }
        // Existing contents are wiped even when the pool is empty, so an empty pool leaves every
        // container empty.
        container.clearContent();
        markChanged(container);
        if (pool.isEmpty()) return;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        int size = container.getContainerSize();

        // Pick item count for this chest in [minPerChest, maxPerChest], clamped by container size.
        int count = (minPerChest == maxPerChest)
                ? minPerChest
                : minPerChest + random.nextInt(maxPerChest - minPerChest + 1);
        // A 27-slot chest with count 40 rolls down to 27; one slot per item.
        count = Math.min(count, size);
        if (count <= 0) return;

        // Per-chest dedup buffer.
        List<WeightedItem> available = new ArrayList<>(pool);
        Set<ItemKey> usedInThisContainer = new HashSet<>();
        int[] slots = shuffledSlots(size, random);

        int placed = 0;
        int cursor = 0;
        while (placed < count && cursor < size && !available.isEmpty()) {
            WeightedItem chosen = pickWeighted(available, random);
            if (chosen == null) break;

            ItemKey key = new ItemKey(chosen.stack());
            // Duplicates of a kind already placed are dropped from this chest's candidates without
            // using a slot.
            if (usedInThisContainer.contains(key)) {
                available.remove(chosen);
                continue;
            }
            usedInThisContainer.add(key);

            int maxStack = chosen.stack().getMaxStackSize();
            int originalCount = chosen.stack().getCount();

            int amount;
            // With whole-stack mode a source stack of 100 places 100 in one slot, even past the
            // item's normal max stack size.
            if (wholeStackMode) {
                // STACKS mode: spawn the full source stack — its count IS the cap, no max-stack guard.
                amount = originalCount;
            } else {
                // ITEM POOL mode: random uniform [1, min(maxStack, originalCount, 64)].
                int limit = Math.min(maxStack, originalCount);
                // With maxStack 16 and a source count of 40, the limit is 16 and the amount is
                // uniform in 1..16; the source count is at least 1 since empty stacks were
                // filtered.
                amount = 1 + random.nextInt(Math.min(limit, 64));
            }

            ItemStack stack = chosen.stack().copy();
            stack.setCount(amount);
            container.setItem(slots[cursor++], stack);
            totalItemsPlaced += amount;
            placed++;

            // Remove this template from the pool so it can't repeat in the same chest.
            available.remove(chosen);
        }

        markChanged(container);
        // A chest counts as filled only when at least one item went in.
        if (placed > 0) filledChests++;
    }

    private static void markChanged(Container container) {
        if (container instanceof BlockEntity be) {
            be.setChanged();
        }
    }

    @Nullable
    private static WeightedItem pickWeighted(List<WeightedItem> available, ThreadLocalRandom random) {
        int totalWeight = 0;
        for (WeightedItem wi : available) totalWeight += wi.weight;
        if (totalWeight <= 0) return null;

        // r falls in 0..total-1; with weights 3 and 1, values 0..2 pick the first and 3 picks the
        // second, giving a 3:1 ratio.
        int r = random.nextInt(totalWeight);
        for (WeightedItem wi : available) {
            r -= wi.weight;
            if (r < 0) return wi;
        }
        // Defensive fallback (shouldn't happen with valid totalWeight).
        return available.get(available.size() - 1);
    }

    private static int[] shuffledSlots(int size, ThreadLocalRandom random) {
        int[] slots = new int[size];
        for (int i = 0; i < size; i++) slots[i] = i;
        // Fisher-Yates shuffle.
        for (int i = size - 1; i > 0; i--) {
            // j ranges over 0..i inclusive, which makes every slot order equally likely.
            int j = random.nextInt(i + 1);
            int tmp = slots[i];
            slots[i] = slots[j];
            slots[j] = tmp;
        }
        return slots;
    }
}
