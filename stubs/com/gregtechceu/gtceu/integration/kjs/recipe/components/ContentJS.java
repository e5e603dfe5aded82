// Stand-in for a recipe content component; it reports no type, codec or script type.
package com.gregtechceu.gtceu.integration.kjs.recipe.components;

import com.mojang.serialization.Codec;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;
import dev.latvian.mods.rhino.type.TypeInfo;

public class ContentJS implements RecipeComponent<Object> {
    @Override
    public RecipeComponentType<?> type() {
        return null;
    }

    @Override
    public Codec<Object> codec() {
        return null;
    }

    @Override
    public TypeInfo typeInfo() {
        return null;
    }
}
