// Stand-in for the KubeJS plugin class the transformer targets, built against the older KubeJS
// names it matches. The transformer replaces both method bodies.
package com.gregtechceu.gtceu.integration.kjs;

import dev.latvian.mods.kubejs.recipe.schema.RecipeComponentFactoryRegistry;
import dev.latvian.mods.kubejs.recipe.schema.RecipeFactoryRegistry;

public class GTKubeJSPlugin {
    public void registerRecipeComponents(RecipeComponentFactoryRegistry registry) {
    }

    public void registerRecipeFactories(RecipeFactoryRegistry registry) {
    }
}
