// Stand-in for the host (Brigadier), not the real library: just what the mod, its example and tests call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one word of the input into a value. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
