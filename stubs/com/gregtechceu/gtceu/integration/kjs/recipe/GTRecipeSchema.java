// Stand-in for the recipe schema whose factory the patched plugin registers.
package com.gregtechceu.gtceu.integration.kjs.recipe;

import dev.latvian.mods.kubejs.recipe.schema.KubeRecipeFactory;

public class GTRecipeSchema {
    public static final KubeRecipeFactory RECIPE_FACTORY = new KubeRecipeFactory();
}
