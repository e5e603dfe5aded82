// Stand-in for the shaped recipe schema the transformer targets: its static initializer fails, as
// the original does against KubeJS 2101.7.2.
package com.gregtechceu.gtceu.integration.kjs.recipe;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;

public class GTShapedRecipeSchema {
    public static final RecipeSchema SCHEMA = new RecipeSchema(keys());

    private static RecipeKey[] keys() {
        throw new IllegalStateException("built against an older KubeJS");
    }
}
