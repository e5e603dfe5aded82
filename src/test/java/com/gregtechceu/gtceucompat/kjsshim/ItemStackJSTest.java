/*
 * ItemStackJS.wrap must return an ItemStack argument unchanged and ItemStack.EMPTY for any other
 * input, including a string id and null.
 */
package com.gregtechceu.gtceucompat.kjsshim;

import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ItemStackJSTest {
    @Test
    void onlyAnItemStackPassesThrough() {
        ItemStack stack = new ItemStack();
        assertSame(stack, ItemStackJS.wrap(null, stack));
        assertSame(ItemStack.EMPTY, ItemStackJS.wrap(null, "minecraft:stone"));
        assertSame(ItemStack.EMPTY, ItemStackJS.wrap(null, null));
    }
}
