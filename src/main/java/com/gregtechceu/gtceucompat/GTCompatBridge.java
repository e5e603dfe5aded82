/*
 * Builds KubeJS recipe component types in the "gtceu" namespace.
 */
package com.gregtechceu.gtceucompat;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;

import net.minecraft.resources.ResourceLocation;

public class GTCompatBridge {
    /**
     * The id becomes the path, so "fluid" gives gtceu:fluid, and the cast types the result with
     * the caller's T.
     */
    public static <T> RecipeComponentType<T> wrap(String id, RecipeComponent<T> component) {
        return (RecipeComponentType<T>) RecipeComponentType.unit(ResourceLocation.fromNamespaceAndPath("gtceu", id), component);
    }
}
