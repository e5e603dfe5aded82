// Stand-in for KubeJS's RecipeComponentType: a class, with unit() making a type that wraps one component.
package dev.latvian.mods.kubejs.recipe.component;

import net.minecraft.resources.ResourceLocation;

public class RecipeComponentType<T> {
    public static <T> Unit<T> unit(ResourceLocation id, RecipeComponent<T> component) {
        return new Unit<>(id, component);
    }

    public static class Unit<T> extends RecipeComponentType<T> {
        private final ResourceLocation id;
        private final RecipeComponent<T> component;

        private Unit(ResourceLocation id, RecipeComponent<T> component) {
            this.id = id;
            this.component = component;
        }

        public ResourceLocation id() {
            return id;
        }

        public RecipeComponent<T> component() {
            return component;
        }
    }
}
