/*
 * Tests the commands open to players: help, chests, settings and the /sl alias, including which op
 * level each needs. Tests join players at chosen op levels, tag chests as them, run commands and
 * compare the chat lines each command adds. One test walks the Brigadier tree to check the
 * player-name suggestions.
 */
package com.example.spreadloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J6 help, J7 chests, J8 settings, J17 /sl, and who may run them. */
class PlayerCommandsTest extends ModTestBase {

    /**
     * Remembering the chat size before the command keeps only the lines this command sent.
     */
    private List<String> lines(ServerPlayer player, String command) {
        int before = player.getChat().size();
        run(player, command);
        return player.getChat().subList(before, player.getChat().size()).stream().map(Component::getString).toList();
    }

    @Test
    void helpIsOpenToEveryoneAndNamesTheTool() {
        ServerPlayer bob = join("Bob", 0);
        // Help works even for a paused player, and its text uses the current tool name, here Wand.
        run(host, "/spreadloot pause on Bob");
        run(host, "/spreadloot set tool Wand");
        assertEquals(1, run(bob, "/spreadloot help"));
        assertTrue(last(bob).contains("an item named \"Wand\""), last(bob));
    }

    @Test
    void chestsListsOwnTaggedContainersOfThisDimension() {
        ServerPlayer bob = join("Bob", 0);
        tag(bob, chest(0, 0, "Loot"));
        tagInNether(bob.getGameProfile());
        tag(host, chest(4, 0, "res"));

        // Bob's chat is the line from tagging, then the header, then one entry. Neither the nether
        // tag nor the host's chest is listed.
        run(bob, "/spreadloot chests");
        assertEquals("Your tagged containers in minecraft:overworld:", bob.getChat().get(1).getString());
        assertEquals(" - 0, 64, 0 (owner: Bob)", last(bob));
        // The position in each entry carries a click suggesting a teleport to that spot in the
        // same dimension.
        assertEquals(List.of("/execute in minecraft:overworld run tp @s 0 64 0"), clicks(bob.getChat().get(2)));
        assertEquals(3, bob.getChat().size());

        assertEquals(List.of("You have no tagged containers in this dimension."), lines(join("Dan", 0), "/spreadloot chests"));
        // The console has no player, so chests returns 0.
        assertEquals(0, console("/spreadloot chests"));
    }

    @Test
    void othersChestsNeedOpLevelTwo() {
        ServerPlayer bob = join("Bob", 1);
        ServerPlayer alice = join("Alice", 2);
        tag(bob, chest(0, 0, "Loot"));
        tag(alice, chest(4, 0, "Loot"));
        // At op level 1 neither all nor another player's name is accepted, and the command reports
        // as unknown.
        assertEquals(0, run(bob, "/spreadloot chests all"));
        assertEquals(0, run(bob, "/spreadloot chests Alice"));
        assertTrue(last(bob).startsWith("Unknown or incomplete command"), last(bob));

        assertEquals(List.of("Tagged containers in minecraft:overworld:", " - 0, 64, 0 (owner: Bob)",
                " - 4, 64, 0 (owner: Alice)"), lines(alice, "/spreadloot chests all"));
        // Bob has left, but his tags are still found by name.
        server.getPlayerList().remove(bob);
        assertEquals(List.of("Containers tagged by Bob in minecraft:overworld:", " - 0, 64, 0 (owner: Bob)"),
                lines(alice, "/spreadloot chests Bob"));
        assertEquals(List.of("Host has no tagged containers in this dimension."), lines(alice, "/spreadloot chests Host"));
        assertEquals(List.of("Unknown player: Nobody"), lines(alice, "/spreadloot chests Nobody"));
    }

    @Test
    void longListsStopAtTwoHundred() {
        // 201 chests are tagged: the header plus 200 entries plus one trailing line make 202
        // lines.
        for (int i = 0; i <= 200; i++) tag(host, chest(2 * i, 0, "Loot"));
        List<String> lines = lines(host, "/spreadloot chests all");
        assertEquals(202, lines.size());
        assertEquals("... and 1 more.", lines.get(201));
    }

    @Test
    void playerNamesAreSuggestedFromThoseOnline() throws Exception {
        join("Bob", 0);
        // The suggestions node sits under spreadloot, then chests, then the player argument.
        var node = server.getCommands().getDispatcher().getRoot().getChild("spreadloot").getChild("chests").getChild("player");
        var suggestions = node.getCustomSuggestions()
                .getSuggestions(new CommandContext<>(host.createCommandSourceStack(), Map.of()), new SuggestionsBuilder());
        // Names come in join order: the host first, then Bob.
        assertEquals(List.of("Host", "Bob"), suggestions.join().getList());
    }

    @Test
    void settingsShowsAllSevenForOps() {
        // Op level 1 is refused; level 2 sees all seven settings in one multi-line message.
        assertEquals(0, run(join("Bob", 1), "/spreadloot settings"));
        run(host, "/spreadloot set mode random");
        // The defaults shown are tool Reg, loot Loot, min 1 and max 5; only the mode was changed.
        assertEquals(List.of("SpreadLoot settings:\nTool name: Reg\nLoot name: Loot\nMin items per chest: 1\n"
                + "Max items per chest: 5\nMode: random\nParticles: on\nProtection: on"), lines(join("Alice", 2), "/spreadloot settings"));
    }

    @Test
    void slIsTheSameCommand() {
        ServerPlayer alice = join("Alice", 3);
        // Through /sl, Alice at op level 3 may ask for help but is refused set, just as with
        // /spreadloot. Bare /sl is incomplete and returns 0.
        assertEquals(1, run(alice, "/sl help"));
        assertEquals(0, run(alice, "/sl set max 7"));
        assertEquals(1, run(host, "/sl set max 7"));
        assertEquals("Max items per chest set to 7.", last(host));
        assertEquals(0, run(host, "/sl"));
    }
}
