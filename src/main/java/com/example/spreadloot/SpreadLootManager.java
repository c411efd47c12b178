package com.example.spreadloot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ядро мода.
 *
 * <p>Роли контейнеров определяются по CustomName:
 * <ul>
 *   <li><b>loot</b> — получатели добычи (имя = {@link Config#getLootName()}).</li>
 *   <li><b>source</b> — источники пула: {@code res} (вес 8) или {@code Nres} с весом 1-16
 *       ({@code 1res}, {@code 14res}).</li>
 *   <li>прочие — не участвуют, их записи в реестре снимаются.</li>
 * </ul>
 *
 * <h3>Инструмент и теги</h3>
 * ПКМ инструментом по контейнеру добавляет или снимает тег. Теги хранятся только в
 * {@link ChestRegistry}, блоки не меняются. Двойные сундуки не поддерживаются.
 *
 * <h3>Пауза</h3>
 * Во время паузы игрок не может ставить или снимать теги.
 *
 * <h3>Фоновые задачи</h3>
 * Сканирование и распределение идут порциями, ограниченными
 * {@link Config#getTickBudgetMs()} мс за тик.
 */
public final class SpreadLootManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpreadLootManager.class);

    private static final int MAX_SOURCE_WEIGHT = 16;
    private static final int DEFAULT_SOURCE_WEIGHT = 8;

    private final Config config;
    private final ChestRegistry registry;

    @Nullable private Task task;

    public SpreadLootManager(Config config, ChestRegistry registry) {
        this.config = config;
        this.registry = registry;
    }

    // ---------------------------------------------------------------- инструмент

    /**
     * Обрабатывает ПКМ блоком. ПКМ инструментом по любому контейнеру переключает его тег:
     * добавляет, если тега нет, или снимает, если есть.
     *
     * @return {@code true}, если событие обработано и дальнейшая логика клика должна
     *         быть прервана
     */
    public boolean handleRightClick(ServerPlayer player, ServerLevel level, BlockPos pos,
                                    ItemStack stack) {
        if (!config.isTool(stack)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof Container)) return false;
        toggleTag(player, level, be);
        return true;
    }

    /** Переключает тег контейнера. */
    private void toggleTag(ServerPlayer player, ServerLevel level, BlockEntity be) {
        BlockPos pos = be.getBlockPos();

        if (config.isPaused(player.getUUID())) {
            player.displayClientMessage(
                    Component.translatable("spreadloot.paused.denied")
                            .withStyle(ChatFormatting.RED),
                    false);
            return;
        }
        ChestRegistry.Entry existing = registry.find(level.dimension(), pos.getX(), pos.getY(), pos.getZ());
        // Двойные сундуки не поддерживаются, в том числе если сундук может стать двойным.
        if (existing == null && isDoubleChest(level, pos)) {
            player.displayClientMessage(
                    Component.translatable("spreadloot.tag.double_chest")
                            .withStyle(ChatFormatting.RED),
                    false);
            return;
        }
        // Checked after isDoubleChest, so this catches a single chest that a neighbour could still
        // join. Tagging it would let the neighbour's placement turn it into a double chest.
        if (existing == null && canFormDoubleChest(level, pos, be.getBlockState())) {
            player.displayClientMessage(
                    Component.translatable("spreadloot.tag.double_chest_would_form")
                            .withStyle(ChatFormatting.RED),
                    false);
            return;
        }

        if (existing != null) { // Снимаем тег
            // Чужой тег снимает только владелец мира или оператор (см. isLanHost).
            if (!existing.owner().equals(player.getUUID()) && !isLanHost(player)) {
                String ownerName = MessageUtil.getPlayerName(player.getServer(), existing.owner());
                player.displayClientMessage(
                        Component.translatable("spreadloot.tag.foreign_with_owner", ownerName)
                                .withStyle(ChatFormatting.RED),
                        false);
                return;
            }
            registry.remove(existing);
            player.displayClientMessage(
                    Component.translatable("spreadloot.tag.removed", describe(be))
                            .withStyle(ChatFormatting.GREEN),
                    false);
            LOGGER.debug("[SpreadLoot] тег снят {} в {} игроком {}",
                    pos.toShortString(), level.dimension().location(), player.getName().getString());
            return;
        }

        // Добавляем тег; под контейнером не должно быть воронки или рельсов.
        if (hasDrainerBelow(level, pos)) {
            player.displayClientMessage(
                    Component.translatable("spreadloot.tag.hopper_below")
                            .withStyle(ChatFormatting.RED),
                    false);
            return;
        }

        registry.add(ChestRegistry.Entry.of(level.dimension(), pos, player.getUUID()));
        player.displayClientMessage(
                Component.translatable("spreadloot.tag.registered", describe(be))
                        .withStyle(ChatFormatting.GREEN),
                false);
        LOGGER.debug("[SpreadLoot] тег добавлен {} в {} игроком {}",
                pos.toShortString(), level.dimension().location(), player.getName().getString());

        Component customName = MessageUtil.getCustomName(be);
        if (customName == null) {
            player.displayClientMessage(
                    Component.translatable("spreadloot.tag.unnamed_hint")
                            .withStyle(ChatFormatting.GRAY),
                    false);
        } else if (isBadWeightName(customName.getString().trim())) {
            player.displayClientMessage(
                    Component.translatable("spreadloot.tag.bad_weight", customName.getString().trim())
                            .withStyle(ChatFormatting.YELLOW),
                    false);
        }
    }

    /**
     * Может ли сундук в {@code pos} стать двойным: рядом по горизонтали стоит одиночный
     * сундук того же блока и с тем же facing.
     */
    private boolean canFormDoubleChest(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ChestBlock)) return false;
        Direction facing = state.getValue(ChestBlock.FACING);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // A chest only pairs with a neighbour to its side, so neighbours in front or behind
            // are skipped.
            if (dir.getAxis() == facing.getAxis()) continue; // перед/зад не образуют пару
            BlockPos neighbor = pos.relative(dir);
            BlockState neighborState = level.getBlockState(neighbor);
            if (neighborState.getBlock() != state.getBlock()) continue;
            if (neighborState.getValue(ChestBlock.FACING) != facing) continue;
            if (neighborState.getValue(ChestBlock.TYPE) != ChestType.SINGLE) continue;
            return true;
        }
        return false;
    }

    /**
     * В одиночной игре и LAN — владелец мира; на выделенном сервере — оператор уровня 4.
     */
    private boolean isLanHost(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        // On a dedicated server this requires permission level 4. In singleplayer or LAN only the
        // world owner qualifies, even if other players are operators.
        if (!server.isSingleplayer()) return player.hasPermissions(4);
        return server.isSingleplayerOwner(player.getGameProfile());
    }

    /**
     * Защищён ли контейнер. Возвращает {@code true}, только если защита включена и
     * контейнер промечен или промечен его напарник по двойному сундуку.
     */
    public boolean isProtected(ServerLevel level, BlockPos pos) {
        if (!config.isProtectContainers()) return false;
        // An entry on either half protects the whole double chest. This covers a double chest
        // formed without going through the placement check.
        if (registry.find(level.dimension(), pos.getX(), pos.getY(), pos.getZ()) != null) return true;
        BlockPos partner = getDoublePartner(level, pos);
        return partner != null
                && registry.find(level.dimension(), partner.getX(), partner.getY(), partner.getZ()) != null;
    }

    public Component getProtectionMessage() {
        return Component.translatable("spreadloot.protect.denied").withStyle(ChatFormatting.YELLOW);
    }

    /**
     * Нужно ли отменить постановку блока в {@code pos}. Два случая:
     * <ul>
     *   <li>ставим сундук, который образует двойной с промеченным соседом;</li>
     *   <li>ставим воронку или рельсы под защищённым контейнером ({@code pos.above()}).</li>
     * </ul>
     */
    public boolean shouldBlockPlace(ServerLevel level, BlockPos pos, BlockState state) {
        if (!config.isProtectContainers()) return false;
        if (state.getBlock() instanceof ChestBlock) {
            return wouldFormDoubleWithTagged(level, pos, state);
        }
        if (state.getBlock() instanceof HopperBlock
                || state.getBlock() instanceof BaseRailBlock) {
            // A hopper or rail is refused only when the block directly above it is protected,
            // which guards against the container being drained.
            return isProtected(level, pos.above());
        }
        return false;
    }

    public Component getPlaceBlockedMessage(BlockState state) {
        if (state.getBlock() instanceof ChestBlock) {
            return Component.translatable("spreadloot.place.double_chest_blocked")
                    .withStyle(ChatFormatting.RED);
        }
        return Component.translatable("spreadloot.place.below_blocked").withStyle(ChatFormatting.RED);
    }

    /** Является ли блок в {@code pos} половиной двойного сундука. */
    private boolean isDoubleChest(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE;
    }

    /**
     * Напарник двойного сундука в {@code pos}, если в соседнем блоке действительно
     * стоит тот же сундук.
     */
    @Nullable
    private BlockPos getDoublePartner(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock)) return null;
        if (state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return null;
        // getConnectedDirection указывает в сторону напарника.
        BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
        // If the neighbour is not the same chest block, null is returned and the half is treated
        // as having no partner.
        return level.getBlockState(partner).getBlock() == state.getBlock() ? partner : null;
    }

    // ---------------------------------------------------------------- защита сундука

    /**
     * Образует ли сундук, поставленный в {@code pos}, двойной с уже промеченным
     * одиночным соседом.
     */
    private boolean wouldFormDoubleWithTagged(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ChestBlock)) return false;
        Direction facing = state.getValue(ChestBlock.FACING);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir.getAxis() == facing.getAxis()) continue; // перед/зад двойной не формируют
            BlockPos neighbor = pos.relative(dir);
            BlockState neighborState = level.getBlockState(neighbor);
            if (neighborState.getBlock() != state.getBlock()) continue;
            if (neighborState.getValue(ChestBlock.FACING) != facing) continue;
            if (neighborState.getValue(ChestBlock.TYPE) != ChestType.SINGLE) continue;
            // A neighbour only counts if it is already tagged. An untagged single neighbour does
            // not block the placement.
            if (registry.find(level.dimension(), neighbor.getX(), neighbor.getY(), neighbor.getZ()) != null) {
                return true;
            }
        }
        return false;
    }

    /** Воронка или рельсы прямо под {@code pos}. */
    private boolean hasDrainerBelow(ServerLevel level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.getBlock() instanceof HopperBlock
                || below.getBlock() instanceof BaseRailBlock;
    }

    /**
     * Короткое описание контейнера для чата ({@code Слитки [сундук] @ 12 64 -3}).
     * Пользовательское имя сохраняет своё форматирование.
     */
    private Component describe(BlockEntity be) {
        Component custom = MessageUtil.getCustomName(be);
        Component name = custom == null ? Component.translatable("spreadloot.ui.no_name") : custom.copy();
        Component type = Component.translatable(be instanceof TrappedChestBlockEntity
                ? "spreadloot.type.trapped"
                : be instanceof ChestBlockEntity
                ? "spreadloot.type.chest"
                : be instanceof ShulkerBoxBlockEntity ? "spreadloot.type.shulker" : "spreadloot.type.container");
        return Component.empty()
                .append(name)
                .append(Component.literal(" ["))
                .append(type)
                .append(Component.literal("] @ "))
                .append(Component.literal(be.getBlockPos().toShortString()));
    }

    // ---------------------------------------------------------------- имена весов

    /**
     * Вес источника из имени (регистр не важен):
     * <ul>
     *   <li>{@code res} — вес по умолчанию ({@value #DEFAULT_SOURCE_WEIGHT});</li>
     *   <li>{@code Nres} с целым {@code N} в 1-{@value #MAX_SOURCE_WEIGHT} — соответствующий вес;</li>
     *   <li>иначе {@code -1} (обычное имя или некорректный вес, см. {@link #isBadWeightName}).</li>
     * </ul>
     */
    public static int parseWeight(@Nullable String name) {
        if (name == null) return -1;
        String trimmed = name.trim().toLowerCase(Locale.ROOT);
        if (!trimmed.endsWith("res")) return -1;
        // The inner whitespace is also trimmed, so "12 res" parses as 12.
        String prefix = trimmed.substring(0, trimmed.length() - 3).trim();
        if (prefix.isEmpty()) return DEFAULT_SOURCE_WEIGHT;
        // Two digits are allowed at most, which keeps Integer.parseInt within range. "016res" is
        // rejected here as too long.
        if (prefix.length() > 2) return -1; // не больше двух цифр
        for (char c : prefix.toCharArray()) {
            // isDigit also accepts non-ASCII digits, which parseInt handles too.
            if (!Character.isDigit(c)) return -1;
        }
        int w = Integer.parseInt(prefix);
        // Zero and values above 16 return -1. Example: "0res" and "17res" both give -1.
        return w >= 1 && w <= MAX_SOURCE_WEIGHT ? w : -1;
    }

    /**
     * Имя оканчивается на {@code res}, но вес перед ним некорректен.
     */
    public static boolean isBadWeightName(@Nullable String name) {
        if (name == null) return false;
        String trimmed = name.trim().toLowerCase(Locale.ROOT);
        if (!trimmed.endsWith("res")) return false;
        String prefix = trimmed.substring(0, trimmed.length() - 3).trim();
        // A plain "res" is valid with weight 8 and is not reported as bad.
        if (prefix.isEmpty()) return false;
        // Every branch here mirrors parseWeight, so for any name ending in "res" exactly one of
        // the two applies: parseWeight > 0, or isBadWeightName.
        if (prefix.length() > 2) return true;
        for (char c : prefix.toCharArray()) {
            if (!Character.isDigit(c)) return true;
        }
        int w = Integer.parseInt(prefix);
        return w < 1 || w > MAX_SOURCE_WEIGHT;
    }

    /**
     * Роль контейнера по имени. Имя loot ({@link Config#getLootName()}) проверяется
     * раньше веса.
     */
    private Role classify(@Nullable String name) {
        if (name == null) return Role.NONE;
        String trimmed = name.trim();
        // This is checked first, so a loot name that also ends in "res" is classified as LOOT, not
        // SOURCE.
        if (config.getLootName().equalsIgnoreCase(trimmed)) return Role.LOOT;
        if (parseWeight(trimmed) > 0) return Role.SOURCE;
        return isBadWeightName(trimmed) ? Role.BAD_WEIGHT : Role.NONE;
    }

    @Nullable
    private static String customNameOf(BlockEntity be) {
        Component name = MessageUtil.getCustomName(be);
        return name == null ? null : name.getString();
    }

    private enum Role { LOOT, SOURCE, NONE, BAD_WEIGHT }

    // -------------------------------------------------------------------- данные задачи

    /** Границы сканируемых чанков. */
    private record ChunkGrid(int minX, int minZ, int depth, int total) {

        ChunkPos at(int i) {
            // Index i becomes X = minX + i / depth and Z = minZ + i % depth, so i must stay in [0,
            // total).
            return new ChunkPos(minX + i / depth, minZ + i % depth);
        }
    }

    private final class Task {
        final CommandSourceStack source;
        final ServerLevel level;
        @Nullable final UUID owner; // null = глобальный /spreadloot spread
        @Nullable final ChunkGrid grid; // null = глобальный /spreadloot spread
        final Accumulator acc = new Accumulator();
        final LinkedHashSet<ChestRegistry.Entry> stale = new LinkedHashSet<>();
        final Set<BlockPos> processedDoubleChests = new HashSet<>();
        int staleRemoved = 0;
        int cursor = 0;
        long lastReport = System.currentTimeMillis();
        @Nullable Distributor distributor = null; // null = еще собираем данные

        Task(CommandSourceStack source, ServerLevel level, @Nullable UUID owner, @Nullable ChunkGrid grid) {
            this.source = source;
            this.level = level;
            this.owner = owner;
            this.grid = grid;
        }
    }

    /** Данные, собранные задачей (scan/spread). */
    private static final class Accumulator {
        final List<Distributor.WeightedItem> pool = new ArrayList<>();
        final List<BlockPos> lootPositions = new ArrayList<>();
        // Двойные сундуки, найденные сканом; в распределении не участвуют.
        final List<BlockPos> doubleChests = new ArrayList<>();
        int sourceChests = 0;
        int badWeights = 0;
    }

    // ------------------------------------------------------------------ /spreadloot spread

    /** Распределение по всем помеченным контейнерам текущего измерения. */
    public int spread(ServerLevel level, CommandSourceStack source) {
        if (task != null) {
            source.sendFailure(Component.translatable("spreadloot.task.busy"));
            return 0;
        }
        if (registry.forDimension(level.dimension()).isEmpty()) {
            source.sendFailure(Component.translatable("spreadloot.spread.no_registry", config.getToolName()));
            return 0;
        }
        // Сбор по реестру сразу, распределение — фоновой задачей.
        Task t = new Task(source, level, null, null);
        scanRegistry(t, level);
        if (t.acc.pool.isEmpty()) {
            source.sendFailure(noSourcesError(t.acc.badWeights));
            return 0;
        }
        if (t.acc.lootPositions.isEmpty()) {
            source.sendFailure(Component.translatable("spreadloot.error.no_loot")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Loot containers are shuffled before resolving, so the order the distributor receives
        // differs between runs.
        Collections.shuffle(t.acc.lootPositions);
        List<Container> containers = resolveLootContainers(level, t.acc.lootPositions);
        if (containers.isEmpty()) {
            source.sendFailure(Component.translatable("spreadloot.error.no_loot_available")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Stale entries are removed only after all the checks pass. An early return leaves the
        // registry unchanged, apart from the entries kept in the discarded Task.
        removeStale(t);
        t.distributor = Distributor.begin(config, t.acc.pool, containers);
        // The task is published only once the distributor is ready, so tick() goes straight to
        // distribution.
        task = t;
        source.sendSuccess(() -> Component.translatable("spreadloot.spread.started", containers.size()), false);
        return 1;
    }

    // --------------------------------------------------------------------- /spreadloot scan

    /**
     * Запускает фоновый скан чанков в радиусе {@code radius} вокруг источника команды.
     * Возвращает {@code false}, если уже выполняется другая задача.
     */
    public boolean startScan(ServerLevel level, ServerPlayer player, int radius, CommandSourceStack source) {
        if (task != null) {
            source.sendFailure(Component.translatable("spreadloot.task.busy"));
            return false;
        }
        double x = source.getPosition().x;
        double z = source.getPosition().z;
        // Chunk coordinates come from flooring the block bounds and then shifting right by 4,
        // which rounds toward negative infinity. Example: x = -3.5 with radius 10 floors to -14,
        // and -14 >> 4 = -1.
        int minCX = (int) Math.floor(x - radius) >> 4;
        int maxCX = (int) Math.floor(x + radius) >> 4;
        int minCZ = (int) Math.floor(z - radius) >> 4;
        int maxCZ = (int) Math.floor(z + radius) >> 4;
        // The grid runs X-major with depth equal to the Z extent. Example: X from -1 to 1 and Z
        // from 0 to 2 give depth 3 and total 9, and index 4 maps to chunk (0, 1).
        ChunkGrid grid = new ChunkGrid(minCX, minCZ, maxCZ - minCZ + 1,
                (maxCX - minCX + 1) * (maxCZ - minCZ + 1));
        task = new Task(source, level, player.getUUID(), grid);
        source.sendSuccess(() -> Component.translatable("spreadloot.scan.started", radius, grid.total()), false);
        LOGGER.info("[SpreadLoot] скан запущен: радиус {}, чанков {}", radius, grid.total());
        return true;
    }

    /** Вызывается каждый тик; при исключении задача останавливается. */
    public void tick() {
        Task t = task;
        if (t == null) return;
        try {
            // A null distributor marks the scan phase. The global spread sets the distributor
            // before publishing the task, so it never enters tickScan, where grid would be null.
            if (t.distributor == null) tickScan(t);
            else tickDistribute(t);
        } catch (Exception e) {
            LOGGER.error("[SpreadLoot] Ошибка фоновой задачи, задача остановлена", e);
            safeFailure(t.source, Component.translatable("spreadloot.task.error"));
            // The task is cleared before flushing, so one failing tick cannot repeat the exception
            // every tick. Auto-tags added during the scan are still written.
            task = null;
            registry.flushIfDirty();
        }
    }

    /** Один бюджет на такт, затем отчет, затем переключение на распределение. */
    private void tickScan(Task t) {
        // The budget is in milliseconds and is compared against nanoTime. Example: a 5 ms budget
        // gives a deadline 5 000 000 ns ahead.
        long deadline = System.nanoTime() + config.getTickBudgetMs() * 1_000_000L;
        // At least one chunk is scanned per tick unless the deadline has already passed. The
        // cursor is advanced before scanChunk runs, so a chunk that throws is not retried.
        while (t.cursor < t.grid.total() && System.nanoTime() < deadline) {
            scanChunk(t, t.grid.at(t.cursor++));
        }
        long now = System.currentTimeMillis();
        // Progress is reported only while chunks remain and at least 5000 ms after the last
        // report. The final tick goes straight to distribution without a progress message.
        if (t.cursor < t.grid.total() && now - t.lastReport >= 5000) {
            t.lastReport = now;
            // The product is computed in long so that cursor * 100 cannot overflow int on large
            // grids. Example: cursor 37 of 120 gives 30%.
            int percent = (int) (t.cursor * 100L / t.grid.total());
            safeSuccess(t.source, () -> Component.translatable("spreadloot.scan.progress",
                    t.cursor, t.grid.total(), percent, t.acc.sourceChests), false);
        }
        // The scan phase ends here. beginDistribution either sets the distributor, so the next
        // tick distributes, or clears the task through finishError.
        if (t.cursor >= t.grid.total()) beginDistribution(t);
    }

    private void beginDistribution(Task t) {
        if (t.acc.pool.isEmpty()) {
            finishError(t, noSourcesError(t.acc.badWeights));
            return;
        }
        if (t.acc.lootPositions.isEmpty()) {
            finishError(t, Component.translatable("spreadloot.error.no_loot")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The same checks and order as in spread apply here, but failure goes through finishError,
        // so the task is cleared and the registry flushed.
        Collections.shuffle(t.acc.lootPositions);
        List<Container> containers = resolveLootContainers(t.level, t.acc.lootPositions);
        if (containers.isEmpty()) {
            finishError(t, Component.translatable("spreadloot.error.no_loot_available")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        removeStale(t);
        t.distributor = Distributor.begin(config, t.acc.pool, containers);
    }

    private void tickDistribute(Task t) {
        long deadline = System.nanoTime() + config.getTickBudgetMs() * 1_000_000L;
        if (t.distributor.tick(deadline)) finishSuccess(t);
    }

    private void finishSuccess(Task t) {
        Distributor.DistributionResult r = t.distributor.result();
        Component mode = Component.translatable(config.isWholeStackMode() ? "spreadloot.mode.copy" : "spreadloot.mode.random");
        MutableComponent msg = t.owner != null
                ? Component.translatable("spreadloot.scan.done",
                t.acc.sourceChests, mode, r.filledChests(), t.distributor.totalContainers(), r.totalItems())
                : Component.translatable("spreadloot.spread.done",
                t.acc.sourceChests, mode, r.filledChests(), t.distributor.totalContainers(),
                r.totalItems(), t.staleRemoved);
        if (t.acc.badWeights > 0) {
            msg.append("\n").append(Component.translatable(
                    "spreadloot.warn.bad_weights", t.acc.badWeights).withStyle(ChatFormatting.YELLOW));
        }
        if (t.owner != null && !t.acc.doubleChests.isEmpty()) {
            msg.append("\n").append(Component.translatable("spreadloot.scan.double_chests")
                    .withStyle(ChatFormatting.YELLOW));
            String dim = t.level.dimension().location().toString();
            for (BlockPos p : t.acc.doubleChests) msg.append(" ").append(MessageUtil.clickablePos(dim, p));
        }
        safeSuccess(t.source, () -> msg, true);
        LOGGER.info("[SpreadLoot] задача завершена: источников {}, контейнеров {}, предметов {}",
                t.acc.sourceChests, t.distributor.totalContainers(), r.totalItems());
        task = null;
        registry.flushIfDirty();
    }

    private void finishError(Task t, Component error) {
        safeFailure(t.source, error);
        task = null;
        registry.flushIfDirty();
    }

    /** Снимает из реестра устаревшие записи, накопленные задачей. */
    private void removeStale(Task t) {
        if (t.stale.isEmpty()) return;
        registry.removeAll(t.stale);
        t.staleRemoved = t.stale.size();
        t.stale.clear();
    }

    private static Component noSourcesError(int badWeights) {
        MutableComponent err = Component.translatable("spreadloot.error.no_sources")
                .withStyle(ChatFormatting.RED);
        if (badWeights > 0) {
            err.append("\n").append(Component.translatable(
                    "spreadloot.warn.bad_weights", badWeights).withStyle(ChatFormatting.YELLOW));
        }
        return err;
    }

    // ------------------------------------------------------------------------- этапы сканирования

    private void scanChunk(Task t, ChunkPos cpos) {
        ServerLevel level = t.level;
        LevelChunk chunk = level.getChunkSource().getChunkNow(cpos.x, cpos.z);
        // Unloaded chunks are skipped without loading them, so their entries are neither checked
        // nor marked stale.
        if (chunk == null) return; // не загружен — пропускаем, но не стираем теги
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            if (!(be instanceof Container) || be.isRemoved()) continue;
            BlockPos pos = be.getBlockPos();
            // Не добавляем один двойной сундук дважды.
            if (t.processedDoubleChests.contains(pos)) continue;

            if (isDoubleChest(level, pos)) {
                BlockPos partner = getDoublePartner(level, pos);
                if (partner != null) t.processedDoubleChests.add(partner);
                t.processedDoubleChests.add(pos);
                // Записи двойного сундука и его напарника считаются устаревшими.
                collectEntryWithPartner(level, pos, t.stale);
                t.acc.doubleChests.add(pos);
                continue;
            }

            // Скан автоматически помечает контейнеры от имени запустившего игрока.
            collectContainer(t, level, be, pos, t.owner);
        }
    }

    /**
     * Глобальный spread: проходит по записям реестра этого измерения в загруженных
     * чанках.
     */
    private void scanRegistry(Task t, ServerLevel level) {
        for (ChestRegistry.Entry e : registry.forDimension(level.dimension())) {
            BlockPos pos = new BlockPos(e.x(), e.y(), e.z());
            // The entry's chunk is found by shifting its block coordinates right by 4, matching
            // how the scan builds ChunkPos.
            LevelChunk chunk = level.getChunkSource().getChunkNow(e.x() >> 4, e.z() >> 4);
            if (chunk == null) continue; // не загружен — пропускаем, но не стираем теги
            BlockEntity be = chunk.getBlockEntity(pos);
            // Entries whose container is gone, removed, or now half of a double chest are queued
            // as stale along with the partner's entry.
            if (!(be instanceof Container) || be.isRemoved() || isDoubleChest(level, pos)) {
                collectEntryWithPartner(level, pos, t.stale);
                continue;
            }
            collectContainer(t, level, be, pos, null); // null = без авто-регистрации
        }
    }

    /**
     * Учитывает один контейнер для {@code spread}/{@code scan} по его роли.
     */
    private void collectContainer(Task t, ServerLevel level, BlockEntity be, BlockPos pos,
                                  @Nullable UUID autoTagOwner) {
        String name = customNameOf(be);
        Role role = classify(name);
        // A bad weight is counted for the report but otherwise treated like an ordinary name, and
        // falls into the stale branch below.
        if (role == Role.BAD_WEIGHT) t.acc.badWeights++;

        if (role != Role.LOOT && role != Role.SOURCE) {
            // Умная очистка: любая известная запись на этой позиции является устаревшей.
            ChestRegistry.Entry existing = registry.find(level.dimension(), pos.getX(), pos.getY(), pos.getZ());
            // This removes an entry from a container that no longer has a loot or source name. The
            // entry is only queued here, and removeStale deletes it later.
            if (existing != null) t.stale.add(existing);
            return;
        }

        // Скан помечает контейнеры с ролью loot/source, если их ещё нет в реестре.
        if (autoTagOwner != null && registry.find(level.dimension(), pos.getX(), pos.getY(), pos.getZ()) == null) {
            registry.add(ChestRegistry.Entry.of(level.dimension(), pos, autoTagOwner));
        }

        if (role == Role.LOOT) {
            t.acc.lootPositions.add(pos);
            return;
        }

        // Остается лишь SOURCE с весом
        int weight = parseWeight(name);
        t.acc.sourceChests++;

        // Копии непустых стаков источника идут в пул.
        Container container = (Container) be;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            // Stacks are copied, so the pool does not share ItemStack instances with the source
            // containers, and the sources are left untouched.
            if (!s.isEmpty()) t.acc.pool.add(new Distributor.WeightedItem(s.copy(), weight));
        }
    }

    private void collectEntryWithPartner(ServerLevel level, BlockPos pos, Collection<ChestRegistry.Entry> out) {
        // Entries are only added to out, nothing is deleted here. Callers pass a set
        // (LinkedHashSet) so an entry found twice is counted once.
        ChestRegistry.Entry e = registry.find(level.dimension(), pos.getX(), pos.getY(), pos.getZ());
        if (e != null) out.add(e);
        BlockPos partner = getDoublePartner(level, pos);
        if (partner != null) {
            ChestRegistry.Entry e2 = registry.find(level.dimension(), partner.getX(), partner.getY(), partner.getZ());
            if (e2 != null) out.add(e2);
        }
    }

    /**
     * Живые контейнеры loot по позициям в загруженных чанках, в порядке позиций.
     */
    private List<Container> resolveLootContainers(ServerLevel level, List<BlockPos> positions) {
        List<Container> out = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) continue;
            BlockEntity be = chunk.getBlockEntity(pos);
            // A position is dropped if its chunk has unloaded or its container is gone since
            // collection, so the result may be shorter than the position list.
            if (be instanceof Container c && !be.isRemoved()) out.add(c);
        }
        return out;
    }

    // --------------------------------------------------------------- /deletechest (мгновенно)

    public enum DeleteKind {
        ALL("all", "spreadloot.deletechest.done_all") {
            @Override public MutableComponent warning(Config cfg, @Nullable String player) {
                return player == null
                        ? Component.translatable("spreadloot.deletechest.warning_all")
                        : Component.translatable("spreadloot.deletechest.warning_player", player);
            }
        },
        LOOT("loot", "spreadloot.deletechest.done_loot") {
            @Override public MutableComponent warning(Config cfg, @Nullable String player) {
                return player == null
                        ? Component.translatable("spreadloot.deletechest.warning_loot", cfg.getLootName())
                        : Component.translatable("spreadloot.deletechest.warning_loot_player", cfg.getLootName(), player);
            }
        },
        RES("res", "spreadloot.deletechest.done_res") {
            @Override public MutableComponent warning(Config cfg, @Nullable String player) {
                return player == null
                        ? Component.translatable("spreadloot.deletechest.warning_res")
                        : Component.translatable("spreadloot.deletechest.warning_res_player", player);
            }
        };

        /** Идентификатор типа удаления. */
        public final String id;
        public final String doneKey;

        DeleteKind(String id, String doneKey) {
            this.id = id;
            this.doneKey = doneKey;
        }

        /** Предупреждение перед удалением; {@code player} — имя владельца или {@code null}. */
        public abstract MutableComponent warning(Config cfg, @Nullable String player);

        boolean matches(@Nullable String name, Config config) {
            return switch (this) {
                case ALL -> true;
                // This matches loot names the same way as classify: case-insensitive and after
                // trimming.
                case LOOT -> name != null && config.getLootName().equalsIgnoreCase(name.trim());
                case RES -> parseWeight(name) > 0;
            };
        }
    }

    /** Результат мгновенного удаления, для сообщения игроку. */
    public record DeleteResult(int blocks, int entries, int unloaded) {
        public boolean nothing() {
            return blocks == 0 && entries == 0 && unloaded == 0;
        }
    }

    /**
     * Удаляет сундуки с тегом (одного владельца или всех), подходящие по
     * {@code kind}: очищает их и заменяет воздухом. Записи в незагруженных чанках
     * остаются.
     */
    public DeleteResult deleteTagged(MinecraftServer server, DeleteKind kind, @Nullable UUID ownerFilter) {
        Set<ChestRegistry.Entry> toRemove = new LinkedHashSet<>();
        int blocks = 0;
        int unloaded = 0;

        for (ChestRegistry.Entry e : registry.all()) {
            // With a filter set, other players' entries are skipped before any check, so their
            // dead entries stay in the registry.
            if (ownerFilter != null && !ownerFilter.equals(e.owner())) continue;
            ServerLevel level = server.getLevel(ChestRegistry.toDim(e.dim()));
            if (level == null) {
                // Entries in a missing dimension or an unloaded chunk are counted in unloaded and
                // kept.
                unloaded++; // нет измерения => сейчас не трогать
                continue;
            }
            BlockPos pos = new BlockPos(e.x(), e.y(), e.z());
            LevelChunk chunk = level.getChunkSource().getChunkNow(e.x() >> 4, e.z() >> 4);
            if (chunk == null) {
                unloaded++; // не загружен => оставить запись
                continue;
            }
            BlockEntity be = chunk.getBlockEntity(pos);
            if (!(be instanceof Container) || be.isRemoved()) {
                toRemove.add(e); // контейнера больше нет — запись удаляется
                continue;
            }
            // Entries that do not match the kind are left untouched even if their container is
            // valid.
            if (!kind.matches(customNameOf(be), config)) continue;

            if (isDoubleChest(level, pos)) {
                BlockPos partner = getDoublePartner(level, pos);
                if (partner != null) {
                    // Удаляется и вторая половина двойного сундука.
                    deleteContainerBlock(level, partner);
                    blocks++;
                    ChestRegistry.Entry e2 = registry.find(level.dimension(), partner.getX(), partner.getY(), partner.getZ());
                    if (e2 != null) toRemove.add(e2);
                }
            }
            deleteContainerBlock(level, pos);
            blocks++;
            toRemove.add(e);
        }

        if (!toRemove.isEmpty()) {
            registry.removeAll(toRemove);
            registry.flushIfDirty();
        }
        // Entries count distinct removed entries, including the dead ones found above, so entries
        // can exceed blocks.
        return new DeleteResult(blocks, toRemove.size(), unloaded);
    }

    /** Очищает предметы и уничтожает блок без сброса. */
    private void deleteContainerBlock(ServerLevel level, BlockPos pos) {
        // The contents are cleared before the block is set to air, so nothing drops when the block
        // is replaced.
        if (level.getBlockEntity(pos) instanceof Container c) c.clearContent();
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    // --------------------------------------------------- умная очистка битых записей

    /**
     * Удаляет записи в загруженных чанках, чьи контейнеры пропали, стали двойными
     * сундуками или потеряли роль loot/source, и возвращает количество удаленных.
     */
    public int cleanupDeadEntries(MinecraftServer server) {
        Set<ChestRegistry.Entry> toRemove = new LinkedHashSet<>();
        for (ChestRegistry.Entry e : registry.all()) {
            ServerLevel level = server.getLevel(ChestRegistry.toDim(e.dim()));
            if (level == null) continue; // нельзя проверить без измерения
            BlockPos pos = new BlockPos(e.x(), e.y(), e.z());
            LevelChunk chunk = level.getChunkSource().getChunkNow(e.x() >> 4, e.z() >> 4);
            if (chunk == null) continue; // нет загруженного чанка => оставить запись
            BlockEntity be = chunk.getBlockEntity(pos);
            boolean invalid;
            // Записи на двойных сундуках тоже считаются битыми.
            if (!(be instanceof Container) || be.isRemoved() || isDoubleChest(level, pos)) {
                invalid = true;
            } else {
                Role role = classify(customNameOf(be));
                invalid = role != Role.LOOT && role != Role.SOURCE;
            }
            // The partner's entry is removed too, so no half of a double chest keeps a tag.
            if (invalid) collectEntryWithPartner(level, pos, toRemove);
        }
        if (toRemove.isEmpty()) return 0;
        registry.removeAll(toRemove);
        registry.flushIfDirty();
        return toRemove.size();
    }

    // ---------------------------------------------------------------------------------------- частицы

    /**
     * Частицы над несколькими помеченными контейнерами; циклический курсор по очереди
     * обходит все записи реестра.
     */
    public void spawnParticles(@Nullable MinecraftServer server, int max) {
        if (server == null) return;
        List<ChestRegistry.Entry> all = registry.all();
        if (all.isEmpty()) {
            particleCursor = 0;
            return;
        }
        // The cursor is clamped in case the registry shrank since the last call.
        if (particleCursor >= all.size()) particleCursor = 0;
        int shown = 0;
        int checked = 0;
        // Each call looks at each entry at most once. Skipped entries still advance the cursor, so
        // the next call continues where this one stopped.
        while (shown < max && checked < all.size()) {
            ChestRegistry.Entry e = all.get(particleCursor);
            particleCursor = (particleCursor + 1) % all.size();
            checked++;
            ServerLevel level = server.getLevel(ChestRegistry.toDim(e.dim()));
            if (level == null) continue;
            BlockPos pos = new BlockPos(e.x(), e.y(), e.z());
            LevelChunk chunk = level.getChunkSource().getChunkNow(e.x() >> 4, e.z() >> 4);
            if (chunk == null) continue; // не загружен => пропустить молча
            BlockEntity be = chunk.getBlockEntity(pos);
            if (!(be instanceof Container) || be.isRemoved()) continue; // мертвые записи не освещаем
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                    1, 0.2, 0.2, 0.2, 0.0);
            shown++;
        }
    }

    /**
     * The cursor is kept between calls, so each call resumes where the previous one left off and
     * every entry gets a turn.
     */
    private int particleCursor = 0;

    // --------------------------------------------------------- вспомогательные методы обратной связи

    private static void safeSuccess(CommandSourceStack source, Supplier<Component> msg, boolean broadcastToAdmins) {
        if (!canReceive(source)) return;
        source.sendSuccess(msg, broadcastToAdmins);
    }

    private static void safeFailure(CommandSourceStack source, Component msg) {
        if (!canReceive(source)) return;
        source.sendFailure(msg);
    }

    /** Инициатор задачи больше не онлайн => сообщения не отправляем. */
    private static boolean canReceive(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) return true; // не игрок (например, консоль)
        // A player who has left or been removed gets no messages. Sending to the command source of
        // a disconnected player is avoided.
        return !player.isRemoved() && player.connection != null;
    }
}
