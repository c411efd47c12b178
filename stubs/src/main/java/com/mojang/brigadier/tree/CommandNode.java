// Stand-in for the host (Brigadier), not the real library: just what the mod, its example and tests call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** One node of the command tree: a literal (no type) or an argument. */
public class CommandNode<S> {
    private final String name;
    @Nullable private final ArgumentType<?> type;
    @Nullable private final Command<S> command;
    private final Predicate<S> requirement;
    @Nullable private final CommandNode<S> redirect;
    @Nullable private final SuggestionProvider<S> customSuggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, @Nullable ArgumentType<?> type, @Nullable Command<S> command,
                       Predicate<S> requirement, @Nullable CommandNode<S> redirect,
                       @Nullable SuggestionProvider<S> customSuggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.customSuggestions = customSuggestions;
    }

    /**
     * Brigadier merges a child whose name is already present, keeping the old node and adding the
     * new one's command and children to it; this stub replaces the old node outright.
     */
    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    @Nullable
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public String getName() { return name; }
    @Nullable public ArgumentType<?> getType() { return type; }
    @Nullable public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    @Nullable public CommandNode<S> getRedirect() { return redirect; }
    @Nullable public SuggestionProvider<S> getCustomSuggestions() { return customSuggestions; }
}
