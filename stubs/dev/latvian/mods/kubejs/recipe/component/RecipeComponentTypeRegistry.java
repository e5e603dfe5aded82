// Stand-in for KubeJS's RecipeComponentTypeRegistry: an interface, as the patched plugin calls it.
package dev.latvian.mods.kubejs.recipe.component;

public interface RecipeComponentTypeRegistry {
    void register(RecipeComponentType<?> type);
}
