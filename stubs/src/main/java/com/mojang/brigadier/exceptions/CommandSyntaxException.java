// Stand-in for the host (Brigadier), not the real library: just what the mod, its example and tests call.
package com.mojang.brigadier.exceptions;

/** An input that names no command or holds an argument that does not parse. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
