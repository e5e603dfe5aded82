/*
 * Turns any object into an ItemStack: stacks pass through, anything else, null included, gives
 * ItemStack.EMPTY.
 */
package com.gregtechceu.gtceucompat.kjsshim;

import dev.latvian.mods.kubejs.util.RegistryAccessContainer;

import net.minecraft.world.item.ItemStack;

public class ItemStackJS {
    /**
     * The registry access argument is never read.
     */
    public static ItemStack wrap(RegistryAccessContainer access, Object o) {
        if (o instanceof ItemStack stack) {
            return stack;
        }
        return ItemStack.EMPTY;
    }
}
