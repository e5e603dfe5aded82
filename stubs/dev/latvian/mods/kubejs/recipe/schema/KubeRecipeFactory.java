// Stand-in for KubeJS's KubeRecipeFactory, the object a recipe factory registry takes.
package dev.latvian.mods.kubejs.recipe.schema;

public class KubeRecipeFactory {
}
