// Stand-in for KubeJS's RecipeSchema: a schema made of recipe keys.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;

public class RecipeSchema {
    private final RecipeKey[] keys;

    public RecipeSchema(RecipeKey[] keys) {
        this.keys = keys;
    }

    public RecipeKey[] keys() {
        return keys.clone();
    }
}
