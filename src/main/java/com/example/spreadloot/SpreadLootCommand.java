/*
 * Builds the Brigadier tree for /spreadloot and its alias /sl, and turns each command into calls
 * on the shared SpreadLootManager, Config and ChestRegistry held by one instance created in
 * register. Nodes are gated three ways: open (help and your own chest list), permission level 2
 * (other players' listings, settings, spread, scan), or host-only through isLanHost (set, clear,
 * deleteChest, pause, reload, reset). Each destructive command has two forms. The bare form only
 * sends a red warning with a clickable confirm line and returns 0, and the same path ending in
 * "confirm" does the work. Every handler except help reaches checkNotPaused before it lists or
 * changes anything, so a paused player is refused first.
 */
package com.example.spreadloot;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The /spreadloot and /sl command tree.
 *
 * Result messages and errors are translatables.
 */
public final class SpreadLootCommand {

    /**
     * Only listChests writes to this logger: a warning for each entry it skips, and an error when
     * the whole listing fails.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpreadLootCommand.class);

    // permission level required for the operator-only branches
    private static final int OP = 2;

    // how many chest coordinates a listing prints at most — "/spreadloot chests all" cannot
    // flood the chat/console with thousands of lines, but still signals the overflow
    private static final int CHEST_LIST_LIMIT = 200;

    /**
     * register creates exactly one instance, and every executes/requires lambda in the tree
     * captures it, so all commands share these three collaborators.
     */
    private final SpreadLootManager manager;
    private final Config config;
    private final ChestRegistry registry;

    /**
     * The constructor is private, so register is the only way in, and it builds the instance and
     * wires the tree in one step.
     */
    private SpreadLootCommand(SpreadLootManager manager, Config config, ChestRegistry registry) {
        this.manager = manager;
        this.config = config;
        this.registry = registry;
    }

    /**
     * Call once per dispatcher. It registers the full tree under "spreadloot" and then an "sl"
     * node that forwards into it. Handlers return 1 on success and 0 on refusal or failure, and
     * that is the command result Brigadier reports.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                SpreadLootManager manager,
                                Config config,
                                ChestRegistry registry) {
        // Method references such as cmd::isLanHost and the lambdas below are bound to this
        // instance, so requirement checks read the same config as the handlers.
        SpreadLootCommand cmd = new SpreadLootCommand(manager, config, registry);
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("spreadloot");

        // help — openly (help does not change the world)
        root.then(Commands.literal("help").executes(c -> cmd.help(c.getSource())));

        // chests [all|<player>] — listing of your own / everyone's / a player's tagged chests.
        // `chests` without arguments lists your own; `chests all` and `chests <player>`
        // need operator permissions.
        root.then(Commands.literal("chests")
                .executes(c -> cmd.chestsSelf(c.getSource()))
                .then(Commands.literal("all").requires(src -> src.hasPermission(OP))
                        .executes(c -> cmd.listChests(c.getSource(), null, null)))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(src -> src.hasPermission(OP))
                        .suggests((c, b) -> {
                            // Suggestions list only online players, but the argument accepts any
                            // single word; chestsPlayer also resolves offline names through the
                            // profile cache. Because Brigadier picks a matching literal before an
                            // argument, the word "all" always reaches the sibling branch and is
                            // never read as a player name.
                            for (ServerPlayer p : c.getSource().getServer()
                                    .getPlayerList().getPlayers()) {
                                b.suggest(p.getName().getString());
                            }
                            return b.buildFuture();
                        })
                        .executes(c -> cmd.chestsPlayer(c.getSource(),
                                StringArgumentType.getString(c, "player")))));

        // settings — operator. One global configuration
        root.then(Commands.literal("settings").requires(src -> src.hasPermission(OP))
                .executes(c -> cmd.settings(c.getSource())));

        // set min/max/tool/loot/mode/particles/protection — host only
        // (you rename THE tool, that is a global decision).
        root.then(cmd.buildSet());

        // spread — scatter the loot, with confirmation
        root.then(cmd.buildSpread());

        // scan <radius> — tagging of chests in the radius around, confirm
        root.then(cmd.buildScan());

        // clear [confirm] — clear the registry of tagged containers (without touching the blocks),
        // player <name> — tagged containers of THIS owner, <dimension> — of THIS dimension,
        // always the options with confirmation
        root.then(cmd.buildClear());

        // deleteChest ... — deletion of tagged chests by kind (+ by player) — always with confirmation
        root.then(cmd.buildDeleteChest());

        // pause on|off <player> — host only
        root.then(Commands.literal("pause").requires(cmd::isLanHost)
                .then(Commands.literal("on")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> cmd.pause(c.getSource(),
                                        StringArgumentType.getString(c, "player"), true))))
                .then(Commands.literal("off")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> cmd.pause(c.getSource(),
                                        StringArgumentType.getString(c, "player"), false)))));

        // reload — host only (re-reads the config)
        root.then(Commands.literal("reload").requires(cmd::isLanHost)
                .executes(c -> cmd.reload(c.getSource())));

        // reset — host only (resets the config to defaults)
        root.then(Commands.literal("reset").requires(cmd::isLanHost)
                .executes(c -> cmd.reset(c.getSource())));

        // The root is registered first. The alias then redirects to a node built from the same
        // builder, so after "/sl" the parser continues with the same children and their
        // requirements, and "/sl chests all" behaves like "/spreadloot chests all".
        dispatcher.register(root);
        // /sl is the exact alias of /spreadloot
        dispatcher.register(Commands.literal("sl").redirect(root.build()));
    }

    // ---------------------------------------------------------------------------------------------
    // Command tree branches
    // ---------------------------------------------------------------------------------------------

    private LiteralArgumentBuilder<CommandSourceStack> buildSet() {
        // The requirement sits on the set node itself, so a source that isLanHost rejects can
        // neither see nor run any child below.
        LiteralArgumentBuilder<CommandSourceStack> set =
                Commands.literal("set").requires(this::isLanHost);

        // Brigadier rejects values outside 0 to 64 before setMin or setMax run. For example, "set
        // min 65" fails at parsing and the config is never touched.
        set.then(Commands.literal("min")
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 64))
                        .executes(c -> setMin(c.getSource(), IntegerArgumentType.getInteger(c, "value")))));
        set.then(Commands.literal("max")
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 64))
                        .executes(c -> setMax(c.getSource(), IntegerArgumentType.getInteger(c, "value")))));

        // word() stops at the first space, so tool and loot names are always a single unquoted
        // word. setToolName and setLootName still trim it and refuse an empty result.
        set.then(Commands.literal("tool")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> setToolName(c.getSource(), StringArgumentType.getString(c, "name")))));
        set.then(Commands.literal("loot")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> setLootName(c.getSource(), StringArgumentType.getString(c, "name")))));

        // "copy" maps to whole-stack mode true and "random" to false. Both literals call setMode,
        // which stores the flag and picks the matching message.
        set.then(Commands.literal("mode")
                .then(Commands.literal("copy").executes(c -> setMode(c.getSource(), true)))
                .then(Commands.literal("random").executes(c -> setMode(c.getSource(), false))));

        set.then(Commands.literal("particles")
                .then(Commands.literal("on").executes(c -> setParticles(c.getSource(), true)))
                .then(Commands.literal("off").executes(c -> setParticles(c.getSource(), false))));

        set.then(Commands.literal("protection")
                .then(Commands.literal("on").executes(c -> setProtection(c.getSource(), true)))
                .then(Commands.literal("off").executes(c -> setProtection(c.getSource(), false))));

        return set;
    }

    /**
     * The bare node and its confirm child share one permission check on the parent, so only a
     * source that may confirm ever sees the warning.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildSpread() {
        // /spread — a bare attempt shows the WARNING, /spread confirm launches the scattering
        return Commands.literal("spread")
                .requires(src -> src.hasPermission(OP))
                .executes(c -> askConfirm(c.getSource(),
                        "/spreadloot spread confirm",
                        Component.translatable("spreadloot.spread.warning").withStyle(ChatFormatting.RED)))
                .then(Commands.literal("confirm").executes(c -> spread(c.getSource())));
    }

    /**
     * The radius is limited to 32 to 10,000 by the argument type. The warning is sent from the
     * radius node, so the radius is already known and can be placed in the suggested confirm
     * command.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildScan() {
        // /scan <radius> — a bare attempt shows the WARNING (the radius is known already),
        // /scan <radius> confirm launches the tagging
        return Commands.literal("scan")
                .requires(src -> src.hasPermission(OP))
                .then(Commands.argument("radius", IntegerArgumentType.integer(32, 10_000))
                        .executes(c -> {
                            // The same parsed radius goes into the warning text and the suggested
                            // command. For "/spreadloot scan 64" the click suggests "/spreadloot
                            // scan 64 confirm", and the confirm node reads 64 again from its own
                            // context.
                            int radius = IntegerArgumentType.getInteger(c, "radius");
                            return askConfirm(c.getSource(),
                                    "/spreadloot scan " + radius + " confirm",
                                    Component.translatable("spreadloot.scan.warning", radius)
                                    .withStyle(ChatFormatting.RED));
                        })
                        .then(Commands.literal("confirm")
                                .executes(c -> scan(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "radius")))));
    }

    /**
     * Bare clear and "clear confirm" cover the whole registry. The player and dimension children
     * each have their own warning and confirm pair, and all of them inherit the host-only
     * requirement from this node.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildClear() {
        LiteralArgumentBuilder<CommandSourceStack> clear =
                Commands.literal("clear").requires(this::isLanHost)
                        .executes(c -> askConfirm(c.getSource(),
                                "/spreadloot clear confirm",
                                Component.translatable("spreadloot.clear.warning").withStyle(ChatFormatting.RED)))
                        .then(Commands.literal("confirm")
                                .executes(c -> clearAll(c.getSource())));

        // "player" is a literal, so Brigadier takes this path before trying the dimension
        // argument. As a result, "clear player X" is never parsed as a dimension id.
        clear.then(Commands.literal("player")
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(c -> {
                            String name = StringArgumentType.getString(c, "player");
                            return askConfirm(c.getSource(),
                                    "/spreadloot clear player " + name + " confirm",
                                    Component.translatable("spreadloot.clear.warning_player", name)
                                    .withStyle(ChatFormatting.RED));
                        })
                        .then(Commands.literal("confirm")
                                .executes(c -> clearPlayer(c.getSource(),
                                        StringArgumentType.getString(c, "player"))))));

        // Any namespace:path is accepted here, and an id without a namespace such as "the_nether"
        // gets the default namespace. clearDim later refuses ids that match no loaded level.
        clear.then(Commands.argument("dimension", ResourceLocationArgument.id())
                .executes(c -> {
                    ResourceLocation id = ResourceLocationArgument.getId(c, "dimension");
                    return askConfirm(c.getSource(),
                            "/spreadloot clear " + id + " confirm",
                            Component.translatable("spreadloot.clear.warning_dim", id.toString())
                            .withStyle(ChatFormatting.RED));
                })
                .then(Commands.literal("confirm")
                        .executes(c -> clearDim(c.getSource(),
                                ResourceLocationArgument.getId(c, "dimension")))));

        return clear;
    }

    /**
     * The bare deleteChest node only warns and has no confirm child of its own. The deleting nodes
     * are the per-kind subtrees added below.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildDeleteChest() {
        LiteralArgumentBuilder<CommandSourceStack> dc =
                Commands.literal("deleteChest").requires(this::isLanHost)
                        .executes(c -> askConfirm(c.getSource(),
                                "/spreadloot deleteChest all confirm",
                                Component.translatable("spreadloot.deletechest.warning_all")
                                .withStyle(ChatFormatting.RED)));
        // One literal subtree is added per DeleteKind constant, with kind.id as the literal. A new
        // constant therefore gets its warning, confirm and per-player branches with no change
        // here.
        for (SpreadLootManager.DeleteKind kind : SpreadLootManager.DeleteKind.values()) {
            dc.then(buildDeleteKind(kind));
        }
        return dc;
    }

    private LiteralArgumentBuilder<CommandSourceStack> buildDeleteKind(SpreadLootManager.DeleteKind kind) {
        // base is computed once per kind at build time. The suggested confirm commands append to
        // it, for example base + " player Steve confirm".
        String base = "/spreadloot deleteChest " + kind.id;
        // kind.warning(config, ...) is called when the command runs, not when the tree is built,
        // so the warning reflects the config at that moment. null selects the warning that covers
        // every owner.
        return Commands.literal(kind.id)
                .executes(c -> askConfirm(c.getSource(),
                        base + " confirm",
                        kind.warning(config, null).withStyle(ChatFormatting.RED)))
                .then(Commands.literal("confirm")
                        .executes(c -> deleteChest(c.getSource(), kind, null)))
                .then(Commands.literal("player")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> {
                                    String name = StringArgumentType.getString(c, "player");
                                    return askConfirm(c.getSource(),
                                            base + " player " + name + " confirm",
                                            kind.warning(config, name).withStyle(ChatFormatting.RED));
                                })
                                .then(Commands.literal("confirm")
                                        .executes(c -> deleteChest(c.getSource(), kind,
                                                StringArgumentType.getString(c, "player"))))));
    }

    // ---------------------------------------------------------------------------------------------
    // Permissions and confirmations
    // ---------------------------------------------------------------------------------------------

    /** Host-only nodes: the owner of a singleplayer/LAN world, otherwise permission level 4. */
    private boolean isLanHost(CommandSourceStack source) {
        // A source with no entity, such as the server console, counts as host only at permission
        // level 4.
        if (source.getEntity() == null) return source.hasPermission(4); // no entity (console) — needs level 4
        // Any other non-player entity, for example one set by "execute as", is never a host.
        if (!(source.getEntity() instanceof ServerPlayer player)) return false;
        MinecraftServer server = source.getServer();
        if (server == null) return false;
        // On any server that is not singleplayer, which includes a dedicated server, the player
        // needs permission level 4.
        if (!server.isSingleplayer()) {
            return player.hasPermissions(4);
        }
        // in a single-player world the player counts as host whenever they are the owner
        // of the local integrated server, regardless of which permission number
        // their integrated command source reports
        return server.isSingleplayerOwner(player.getGameProfile());
    }

    /** The "…confirm" pattern: sends the warning followed by a clickable confirm command. */
    private int askConfirm(CommandSourceStack source, String confirmCmd, MutableComponent warning) {
        // The warning component passed in is modified in place by appending the hint.
        // SUGGEST_COMMAND only puts the text into the chat box on click, so the user still has to
        // press Enter to confirm.
        warning.append("\n").append(Component.translatable("spreadloot.confirm_hint",
                Component.literal(confirmCmd)
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, confirmCmd)))));
        // The prompt goes out as a failure and returns 0, so the unconfirmed form counts as a
        // failed command and changes nothing.
        source.sendFailure(warning);
        return 0;
    }

    /**
     * If the player is in the pause list, the command is refused. Returns true if the command can be
     * executed; otherwise prints the message itself and returns false. The console is never paused.
     */
    private boolean checkNotPaused(CommandSourceStack source) {
        // getPlayer() is null for non-player sources, which is why console calls always pass this
        // check.
        ServerPlayer player = source.getPlayer();
        if (player == null) return true;
        if (!config.isPaused(player.getUUID())) return true;
        source.sendFailure(Component.translatable("spreadloot.paused.denied").withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Resolves a player name into a UUID, WITHOUT requiring the player to be online: first the online players,
     * then the server's profile cache. Returns null for names unknown to both.
     */
    @Nullable
    private static UUID resolvePlayerUuid(MinecraftServer server, String name) {
        // Online players are checked first, so a connected player resolves even when the profile
        // cache has no entry for them.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        // The cache can be null, and that is handled as an unknown name. Otherwise the cached
        // GameProfile's id is returned, or null when the Optional is empty.
        if (server.getProfileCache() == null) return null;
        return server.getProfileCache().get(name).map(GameProfile::getId).orElse(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Commands implementation
    // ---------------------------------------------------------------------------------------------

    private int help(CommandSourceStack source) {
        // The current tool name is inserted into the help text, so the help always names the tool
        // as it is configured now.
        source.sendSuccess(() -> Component.translatable("spreadloot.help", config.getToolName())
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private int chestsSelf(CommandSourceStack source) {
        ServerPlayer p = source.getPlayer();
        // Only a player has an own UUID to filter by, so the console gets an error here instead of
        // a listing.
        if (p == null) {
            source.sendFailure(Component.translatable("spreadloot.error.player_only")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        return listChests(source, p.getUUID(), null);
    }

    private int chestsPlayer(CommandSourceStack source, String name) {
        // The name is resolved before the listing, and an unknown name stops with an error. The
        // original spelling is passed on, because a non-null playerName is what selects the
        // "player" header and empty message.
        UUID uuid = resolvePlayerUuid(source.getServer(), name);
        if (uuid == null) {
            source.sendFailure(Component.translatable("spreadloot.player.unknown", name)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        return listChests(source, uuid, name);
    }

    /**
     * The listing of a dimension's tagged chests: either EVERYONE's, or only the given owner's
     * (playerName is just for the output). Clicking a coordinate suggests
     * "/execute in <dimension> run tp @s x y z". The chest's owner is
     * rendered by name (or short UUID if unknown).
     */
    private int listChests(CommandSourceStack source, @Nullable UUID owner,
                           @Nullable String playerName) {
        // The outer try catches failures outside the per-entry loop, such as from forDimension,
        // and turns them into an internal-error reply instead of a thrown exception.
        try {
            if (!checkNotPaused(source)) return 0;
            ServerLevel level = source.getLevel();
            // Only the dimension of the source's current level is listed. An operator in the
            // nether sees nether chests only, even with "all".
            List<ChestRegistry.Entry> list = registry.forDimension(level.dimension());
            if (owner != null) {
                // Entries whose owner differs are dropped. Entries with a null owner are also
                // dropped here, because owner.equals(null) is false.
                list.removeIf(e -> !owner.equals(e.owner()));
            }

            // The three empty messages follow the same owner/playerName split as the headers
            // below. An empty result returns 0 even though the message is sent as a success.
            if (list.isEmpty()) {
                MutableComponent msg;
                if (owner == null) {
                    msg = Component.translatable("spreadloot.chests.none_all").withStyle(ChatFormatting.GRAY);
                } else if (playerName == null) {
                    msg = Component.translatable("spreadloot.chests.none_self").withStyle(ChatFormatting.GRAY);
                } else {
                    msg = Component.translatable("spreadloot.chests.none_player", playerName)
                            .withStyle(ChatFormatting.GRAY);
                }
                source.sendSuccess(() -> msg, false);
                return 0;
            }
            // dimName is the namespaced id, for example "minecraft:overworld". It is used only in
            // the header text.
            String dimName = level.dimension().location().toString();
            MutableComponent header;
            if (owner == null) {
                header = Component.translatable("spreadloot.chests.header_all", dimName)
                        .withStyle(ChatFormatting.GOLD);
            } else if (playerName == null) {
                header = Component.translatable("spreadloot.chests.header_self", dimName)
                        .withStyle(ChatFormatting.GOLD);
            } else {
                header = Component.translatable("spreadloot.chests.header_player", playerName, dimName)
                        .withStyle(ChatFormatting.GOLD);
            }
            source.sendSuccess(() -> header, false);
            // The server is needed only to look up owner names for each line.
            MinecraftServer server = source.getServer();
            // CRASH PROTECTION: each listing line is wrapped in its own try/catch so that one "broken" entry
            // (e.g. with a null dimension) never pulls down the listing of all the rest
            int shown = 0;
            int skipped = 0;
            boolean truncated = false;
            for (ChestRegistry.Entry e : list) {
                // Once the limit is reached, the rest are counted and the loop stops. With 250
                // entries and none skipped, the 201st entry triggers the notice with 250 − 200 =
                // 50.
                if (shown >= CHEST_LIST_LIMIT) {
                    int totalLeft = list.size() - shown;
                    source.sendSuccess(() -> Component.translatable("spreadloot.chests.truncated", totalLeft)
                            .withStyle(ChatFormatting.GRAY), false);
                    truncated = true;
                    break;
                }
                try {
                    // entry validation: the dimension may be missing in broken entries
                    String dim = e.dim();
                    // A missing or empty dimension would produce an unusable "execute in" command,
                    // so such entries are counted as skipped and never shown.
                    if (dim == null || dim.isEmpty()) {
                        LOGGER.warn("Skipped entry with null dimension: {}", e);
                        skipped++;
                        continue;
                    }
                    // pos is used only to format the visible coordinate text. The teleport command
                    // below uses the raw x, y and z.
                    int x = e.x(), y = e.y(), z = e.z();
                    BlockPos pos = new BlockPos(x, y, z);
                    UUID ownerId = e.owner();
                    Component ownerComponent;
                    if (ownerId == null) {
                        ownerComponent = Component.translatable("spreadloot.chests.owner_unknown")
                                .withStyle(ChatFormatting.GRAY);
                    } else {
                        // Owner names come from MessageUtil. A null or empty result falls back to
                        // a shortened UUID.
                        String ownerName = MessageUtil.getPlayerName(server, ownerId);
                        if (ownerName == null || ownerName.isEmpty()) {
                            // substring(0, 8) keeps the first dash-separated group of the
                            // 36-character UUID form.
                            ownerName = ownerId.toString().substring(0, 8); // Short UUID for unknown
                        }
                        ownerComponent = Component.literal(ownerName).withStyle(ChatFormatting.AQUA);
                    }
                    // For example, dim "minecraft:the_nether" at 10, 64, -20 gives "/execute in
                    // minecraft:the_nether run tp @s 10 64 -20". It runs in the entry's stored
                    // dimension, whatever the reader's current level is.
                    String tp = "/execute in " + dim + " run tp @s " + x + " " + y + " " + z;
                    Component clickable = Component.literal(pos.toShortString())
                            .withStyle(Style.EMPTY
                                    .withColor(ChatFormatting.YELLOW)
                                    .withUnderlined(true)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, tp)));
                    // Each entry is sent as its own chat message, and shown is increased only
                    // after a successful send.
                    Component line = Component.translatable("spreadloot.chests.entry", clickable, ownerComponent);
                    source.sendSuccess(() -> line, false);
                    shown++;
                } catch (Exception ex) {
                    // Skip the broken entry but continue listing.
                    LOGGER.warn("Skipped broken registry entry: dim={}, pos={}, owner={}",
                            e.dim(), e.x() + "," + e.y() + "," + e.z(), e.owner(), ex);
                    // Entries that throw are counted together with entries missing a dimension, so
                    // the summary holds both.
                    skipped++;
                    continue;
                }
            }
            // Notification about skipped (only if truncated has not fired yet, to avoid
            // double-printing the total number)
            if (skipped > 0 && !truncated) {
                // The count is copied into an effectively final local because the message supplier
                // lambda captures it.
                int finalSkipped = skipped;
                source.sendSuccess(() -> Component.translatable("spreadloot.chests.skipped", finalSkipped)
                        .withStyle(ChatFormatting.YELLOW), false);
            }
            // The listing reports success even when some entries were skipped.
            return 1;
        } catch (Exception ex) {
            // The exception is logged server-side, and the player gets only a generic translated
            // error.
            LOGGER.error("Critical error in listChests", ex);
            source.sendFailure(Component.translatable("spreadloot.error.internal")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
    }

    private int settings(CommandSourceStack source) {
        if (!checkNotPaused(source)) return 0;
        // All settings go into one multi-line component, sent as a single message. Mode and the
        // two toggles are shown through translated labels rather than raw booleans.
        MutableComponent msg = Component.empty()
                .append(Component.translatable("spreadloot.settings.header").withStyle(ChatFormatting.GOLD))
                .append("\n").append(Component.translatable("spreadloot.settings.tool", config.getToolName())
                        .withStyle(ChatFormatting.YELLOW))
                .append("\n").append(Component.translatable("spreadloot.settings.loot", config.getLootName())
                        .withStyle(ChatFormatting.YELLOW))
                .append("\n").append(Component.translatable("spreadloot.settings.min", config.getMinItemsPerChest())
                        .withStyle(ChatFormatting.YELLOW))
                .append("\n").append(Component.translatable("spreadloot.settings.max", config.getMaxItemsPerChest())
                        .withStyle(ChatFormatting.YELLOW))
                .append("\n").append(Component.translatable("spreadloot.settings.mode",
                        config.isWholeStackMode() ? Component.translatable("spreadloot.mode.copy")
                                : Component.translatable("spreadloot.mode.random"))
                        .withStyle(ChatFormatting.YELLOW))
                .append("\n").append(Component.translatable("spreadloot.settings.particles",
                        config.showParticles() ? Component.translatable("spreadloot.settings.on")
                                : Component.translatable("spreadloot.settings.off"))
                        .withStyle(ChatFormatting.YELLOW))
                .append("\n").append(Component.translatable("spreadloot.settings.protection",
                        config.isProtectContainers() ? Component.translatable("spreadloot.settings.on")
                                : Component.translatable("spreadloot.settings.off"))
                        .withStyle(ChatFormatting.YELLOW));
        source.sendSuccess(() -> msg, false);
        return 1;
    }

    private int setMin(CommandSourceStack source, int value) {
        if (!checkNotPaused(source)) return 0;
        config.setMinItemsPerChest(value);
        // The message reads the value back from config rather than echoing the argument, so it
        // shows what config actually holds after the setter.
        source.sendSuccess(() -> Component.translatable("spreadloot.set.min_done",
                config.getMinItemsPerChest()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int setMax(CommandSourceStack source, int value) {
        if (!checkNotPaused(source)) return 0;
        config.setMaxItemsPerChest(value);
        source.sendSuccess(() -> Component.translatable("spreadloot.set.max_done",
                config.getMaxItemsPerChest()).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int setToolName(CommandSourceStack source, String name) {
        if (!checkNotPaused(source)) return 0;
        // Surrounding whitespace is removed first, and a blank result is refused, so the config
        // never receives an empty name.
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            source.sendFailure(Component.translatable("spreadloot.set.name_empty")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        config.setToolName(trimmed);
        source.sendSuccess(() -> Component.translatable("spreadloot.set.tool_done", trimmed)
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int setLootName(CommandSourceStack source, String name) {
        if (!checkNotPaused(source)) return 0;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            source.sendFailure(Component.translatable("spreadloot.set.name_empty")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        config.setLootName(trimmed);
        source.sendSuccess(() -> Component.translatable("spreadloot.set.loot_done", trimmed)
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int setMode(CommandSourceStack source, boolean wholeStack) {
        if (!checkNotPaused(source)) return 0;
        // The flag from the command tree is stored as given. The same flag also picks which of the
        // two confirmation keys is sent.
        config.setWholeStackMode(wholeStack);
        source.sendSuccess(() -> Component.translatable(wholeStack
                ? "spreadloot.set.mode_copy" : "spreadloot.set.mode_random")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int setParticles(CommandSourceStack source, boolean enabled) {
        if (!checkNotPaused(source)) return 0;
        config.setShowParticles(enabled);
        source.sendSuccess(() -> Component.translatable(enabled
                ? "spreadloot.set.particles_on" : "spreadloot.set.particles_off")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int setProtection(CommandSourceStack source, boolean enabled) {
        if (!checkNotPaused(source)) return 0;
        config.setProtectContainers(enabled);
        source.sendSuccess(() -> Component.translatable(enabled
                ? "spreadloot.set.protection_on" : "spreadloot.set.protection_off")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int spread(CommandSourceStack source) {
        if (!checkNotPaused(source)) return 0;
        // The work and its result code come from the manager, which also receives the source so it
        // can send its own messages.
        return manager.spread(source.getLevel(), source);
    }

    private int scan(CommandSourceStack source, int radius) {
        if (!checkNotPaused(source)) return 0;
        // Scanning needs a player as the centre and owner. The manager's boolean becomes the
        // command result 1 or 0.
        if (source.getEntity() instanceof ServerPlayer player) {
            return manager.startScan(source.getLevel(), player, radius, source) ? 1 : 0;
        }
        source.sendFailure(Component.translatable("spreadloot.scan.player_only")
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    private int clearAll(CommandSourceStack source) {
        if (!checkNotPaused(source)) return 0;
        // The count is read before clearing. Read afterwards it would always be 0, so the message
        // reports how many entries were removed.
        int count = registry.count();
        registry.clearAll();
        // Every registry change in this class is followed by flushIfDirty before the reply is
        // sent.
        registry.flushIfDirty();
        source.sendSuccess(() -> Component.translatable("spreadloot.clear.done_all", count)
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int clearDim(CommandSourceStack source, ResourceLocation id) {
        if (!checkNotPaused(source)) return 0;
        // The parsed id is turned into a level key so it can be compared with the server's actual
        // levels. For example, "minecraft:the_nether" passes, while "foo:bar" fails here.
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, id);
        // ResourceLocation is brigadier-parsed as a generic ResourceLocation (namespace:path
        // without checks against the real world), so we verify the key actually has a ServerLevel
        if (!source.getServer().levelKeys().contains(dim)) {
            source.sendFailure(Component.translatable("spreadloot.clear.unknown_dim", id)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // clearDimension returns how many entries it removed, and that number goes into the reply.
        int count = registry.clearDimension(dim);
        registry.flushIfDirty();
        source.sendSuccess(() -> Component.translatable("spreadloot.clear.done_dim", id, count)
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int clearPlayer(CommandSourceStack source, String playerName) {
        if (!checkNotPaused(source)) return 0;
        UUID uuid = resolvePlayerUuid(source.getServer(), playerName);
        if (uuid == null) {
            source.sendFailure(Component.translatable("spreadloot.player.unknown", playerName)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Only registry entries owned by the resolved UUID are removed, and the blocks themselves
        // stay as they are.
        int removed = registry.removeAllByOwner(uuid);
        registry.flushIfDirty();
        source.sendSuccess(() -> Component.translatable("spreadloot.clear.done_player",
                playerName, removed).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int deleteChest(CommandSourceStack source, SpreadLootManager.DeleteKind kind,
                            @Nullable String playerName) {
        if (!checkNotPaused(source)) return 0;
        // owner stays null when no player name was given, and the manager receives null to mean
        // every owner.
        UUID owner = null;
        if (playerName != null) {
            owner = resolvePlayerUuid(source.getServer(), playerName);
            if (owner == null) {
                source.sendFailure(Component.translatable("spreadloot.player.unknown", playerName)
                        .withStyle(ChatFormatting.RED));
                return 0;
            }
        }

        SpreadLootManager.DeleteResult r = manager.deleteTagged(source.getServer(), kind, owner);
        // When nothing matched, the command fails with one message and returns 0 instead of
        // reporting zero deletions.
        if (r.nothing()) {
            source.sendFailure(Component.translatable("spreadloot.deletechest.none")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // With a player name, a shared per-player message is used. Otherwise each kind supplies
        // its own message key. Both show r.blocks().
        MutableComponent msg = playerName != null
                ? Component.translatable("spreadloot.deletechest.done_player", playerName, r.blocks())
                .withStyle(ChatFormatting.GREEN)
                : Component.translatable(kind.doneKey, r.blocks())
                .withStyle(ChatFormatting.GREEN);
        // The extra gray line appears only when registry-only entries or unloaded positions were
        // involved. Both numbers are shown together.
        if (r.entries() > 0 || r.unloaded() > 0) {
            msg.append("\n").append(Component.translatable("spreadloot.deletechest.extra",
                    r.entries(), r.unloaded()).withStyle(ChatFormatting.GRAY));
        }
        // Unlike the other feedback calls in this class, this passes true, so the server may also
        // relay the message to other operators and its log.
        source.sendSuccess(() -> msg, true);
        return 1;
    }

    private int pause(CommandSourceStack source, String playerName, boolean paused) {
        // Paused sources are refused here as well. A paused host therefore cannot unpause
        // themselves, and only the console or another host can.
        if (!checkNotPaused(source)) return 0;
        UUID uuid = resolvePlayerUuid(source.getServer(), playerName);
        if (uuid == null) {
            source.sendFailure(Component.translatable("spreadloot.player.unknown", playerName)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The pause flag is stored per UUID, so offline players found through the profile cache
        // can also be paused.
        config.setPaused(uuid, paused);
        // Notify the target if they are online: "you have been paused/unpaused"
        ServerPlayer target = source.getServer().getPlayerList().getPlayer(uuid);
        // Only a target who is online right now is told. Offline players get no message when they
        // return.
        if (target != null) {
            target.displayClientMessage(Component.translatable(paused
                    ? "spreadloot.pause.notify_target" : "spreadloot.unpause.notify_target")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        source.sendSuccess(() -> Component.translatable(paused
                ? "spreadloot.pause.done" : "spreadloot.unpause.done", playerName)
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private int reload(CommandSourceStack source) {
        if (!checkNotPaused(source)) return 0;
        // The boolean from config.reload() picks the reply. A failed reload is reported as a
        // failure and returns 0.
        if (config.reload()) {
            source.sendSuccess(() -> Component.translatable("spreadloot.reload.done")
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        source.sendFailure(Component.translatable("spreadloot.reload.failed")
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    private int reset(CommandSourceStack source) {
        if (!checkNotPaused(source)) return 0;
        // No confirmation step guards this, and the defaults apply as soon as the command runs.
        config.reset();
        source.sendSuccess(() -> Component.translatable("spreadloot.reset.done")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }
}
