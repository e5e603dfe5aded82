// Stand-in for KubeJS's RecipeKey, one key of a recipe schema.
package dev.latvian.mods.kubejs.recipe;

public class RecipeKey {
}
