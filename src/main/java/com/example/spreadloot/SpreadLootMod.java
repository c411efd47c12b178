/*
 * Wires a NeoForge mod's server-side behaviour. On server start it builds a Config, a
 * ChestRegistry and a SpreadLootManager, then registers the spreadloot command, with
 * RegisterCommandsEvent as a second path. Shift-right-click, block-break, explosion and
 * entity-place events go to the manager, which decides handling, protection and placement. A
 * post-tick handler calls the manager every tick and runs registry flushes, dead-entry cleanup and
 * particles on separate counters. Stopping flushes the registry and clears the init flags so a
 * later server in the same process initializes again.
 */
package com.example.spreadloot;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("spreadloot")
public final class SpreadLootMod {
    public static final String MOD_ID = "spreadloot";
    private static final Logger LOGGER = LoggerFactory.getLogger(SpreadLootMod.class);

    /**
     * Built together in init and shared with the command and every handler; stopping does not null
     * them, so they keep the old server's objects until a later successful init replaces them.
     */
    private Config config;
    private ChestRegistry registry;
    private SpreadLootManager manager;

    /**
     * Per-job tick counters that count up in onServerTick and reset to zero when they reach their
     * configured interval; server start zeroes all three.
     */
    private int flushTimer = 0;
    private int cleanupTimer = 0;
    private int particleTimer = 0;

    /**
     * initialized means init finished without throwing; initAttempted turns init into a no-op
     * after one try, and every caller here resets it just before calling init.
     */
    private boolean initialized = false;
    private boolean initAttempted = false;

    public SpreadLootMod() {
        NeoForge.EVENT_BUS.addListener(this::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onRightClick);
        NeoForge.EVENT_BUS.addListener(this::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(this::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(this::onEntityPlace);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
    }

    // ---------------- SERVER START ----------------
    private void onServerAboutToStart(ServerAboutToStartEvent event) {
        flushTimer = 0;
        cleanupTimer = 0;
        particleTimer = 0;
        initAttempted = false; // allow retry on each server start

        if (!initialized) {
            init(event.getServer());
        }

        if (initialized && manager != null && config != null && registry != null) {
            try {
                CommandDispatcher<CommandSourceStack> dispatcher = event.getServer().getCommands().getDispatcher();
                // Looking up the root child keeps this path and the RegisterCommandsEvent path
                // from registering the command twice on the same dispatcher.
                if (dispatcher.getRoot().getChild("spreadloot") == null) {
                    SpreadLootCommand.register(dispatcher, manager, config, registry);
                    LOGGER.info("SpreadLoot command registered successfully.");
                }
            } catch (Exception e) {
                LOGGER.error("Failed to register SpreadLoot command", e);
            }
        } else {
            LOGGER.error("SpreadLoot initialization failed – command not registered.");
        }
    }

    private void init(MinecraftServer server) {
        // Both flags are checked so a repeat call does nothing after success, or after a failure
        // until a caller clears initAttempted.
        if (initialized || initAttempted) return;
        initAttempted = true;
        try {
            config = Config.load(server);
            registry = new ChestRegistry(server);
            manager = new SpreadLootManager(config, registry);
            // Set only after all three objects exist; if Config.load or a constructor throws, the
            // flag stays false and handlers keep returning early.
            initialized = true;
        } catch (Exception e) {
            LOGGER.error("CRITICAL: SpreadLoot initialization failed", e);
            initialized = false;
        }
    }

    // ---------------- COMMAND REGISTRATION FALLBACK ----------------
    private void onRegisterCommands(RegisterCommandsEvent event) {
        if (!initialized) {
            // The event does not hand over a server here, so the running one is fetched; before
            // one exists, initialization cannot be retried from this path.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                LOGGER.warn("RegisterCommandsEvent triggered but server not available.");
                return;
            }
            initAttempted = false; // allow retry
            init(server);
        }
        if (!initialized || manager == null || config == null || registry == null) {
            LOGGER.warn("SpreadLoot not fully initialized – command not registered.");
            return;
        }
        if (event.getDispatcher().getRoot().getChild("spreadloot") != null) return;
        try {
            SpreadLootCommand.register(event.getDispatcher(), manager, config, registry);
        } catch (Exception e) {
            LOGGER.error("Failed to register command in fallback", e);
        }
    }

    /**
     * Only onRightClick calls this, so a right click can trigger a late init while the other
     * handlers just skip until init succeeds.
     */
    private void ensureInitialized() {
        if (!initialized) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                initAttempted = false;
                init(server);
            }
        }
    }

    // ---------------- EVENT HANDLERS ----------------
    private void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Client-side events are dropped before init so the cast to ServerLevel below only sees
        // server levels.
        if (event.getLevel().isClientSide()) return;
        ensureInitialized();
        if (!initialized || manager == null) return;
        // Only the main-hand event is handled so one click is not processed once per hand, and
        // only while the player sneaks.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.isShiftKeyDown()) return;

        // The event is cancelled only when the manager reports it handled the click, so ordinary
        // clicks keep vanilla behaviour.
        if (manager.handleRightClick(player, (ServerLevel) event.getLevel(), event.getPos(), event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    private void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!initialized || manager == null) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!manager.isProtected(level, event.getPos())) return;

        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer sp) {
            // The true flag shows the protection message in the action bar rather than chat.
            sp.displayClientMessage(manager.getProtectionMessage(), true);
        }
    }

    private void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!initialized || manager == null) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Dropping protected positions from the affected list spares those blocks while the rest
        // of the blast still breaks blocks.
        event.getAffectedBlocks().removeIf(pos -> manager.isProtected(level, pos));
    }

    private void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!initialized || manager == null) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = event.getPlacedBlock();
        if (manager.shouldBlockPlace(level, event.getPos(), state)) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                player.displayClientMessage(manager.getPlaceBlockedMessage(state), false);
            }
        }
    }

    // ---------------- SERVER TICK ----------------
    private void onServerTick(ServerTickEvent.Post event) {
        if (!initialized || manager == null || config == null || registry == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        manager.tick();

        // With an interval of 100, the flush runs on the 100th tick after a reset and the counter
        // returns to 0; an interval of zero or less fires every tick, since the pre-increment
        // already gives at least 1.
        if (++flushTimer >= config.getFlushIntervalTicks()) {
            flushTimer = 0;
            registry.flushIfDirty();
        }
        if (++cleanupTimer >= config.getAutoCleanupIntervalTicks()) {
            cleanupTimer = 0;
            manager.cleanupDeadEntries(server);
        }
        // The counter only advances while particles are enabled, because the && skips the
        // increment when showParticles is false.
        if (config.showParticles() && ++particleTimer >= config.getParticleIntervalTicks()) {
            particleTimer = 0;
            manager.spawnParticles(server, config.getMaxParticlesPerUpdate());
        }
    }

    // ---------------- SERVER STOPPING ----------------
    private void onServerStopping(ServerStoppingEvent event) {
        // Registry is null only if init never got far enough to build it, so there is nothing to
        // flush.
        if (registry != null) {
            registry.flushIfDirty();
        }
        initialized = false;
        initAttempted = false; // reset so next server instance retries
    }
}
