// Stand-in for the older KubeJS's RecipeComponentFactoryRegistry, which the plugin stand-in is built against.
package dev.latvian.mods.kubejs.recipe.schema;

public interface RecipeComponentFactoryRegistry {
}
