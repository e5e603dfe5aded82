// Stand-in for the recipe components the patched plugin registers; each field holds its own instance.
package com.gregtechceu.gtceu.integration.kjs.recipe.components;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;

/**
 * All fields are ContentJS with null type, codec and typeInfo, unlike GTCEu's components.
 */
public class GTRecipeComponents {
    public static final RecipeComponent<Object> TAG = new ContentJS();
    public static final RecipeComponent<Object> RECIPE_CONDITION = new ContentJS();
    public static final RecipeComponent<Object> RESOURCE_LOCATION = new ContentJS();
    public static final RecipeComponent<Object> RECIPE_CAPABILITY = new ContentJS();
    public static final RecipeComponent<Object> CHANCE_LOGIC = new ContentJS();
    public static final ContentJS ITEM = new ContentJS();
    public static final ContentJS FLUID = new ContentJS();
    public static final ContentJS EU = new ContentJS();
}
