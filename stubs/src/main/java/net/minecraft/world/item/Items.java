// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.world.item;

/** The items the example and tests use. */
public final class Items {
    public static final Item AIR = new Item("Air", 64);
    public static final Item STICK = new Item("Stick", 64);
    public static final Item DIAMOND = new Item("Diamond", 64);
    public static final Item IRON_INGOT = new Item("Iron Ingot", 64);
    public static final Item BREAD = new Item("Bread", 64);
    public static final Item ENDER_PEARL = new Item("Ender Pearl", 16);
    public static final Item DIAMOND_SWORD = new Item("Diamond Sword", 1);

    private Items() {
    }
}
