// Stand-in for Minecraft's ItemStack: a stack object and the shared empty one.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
}
