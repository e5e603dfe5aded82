/*
 * A string recipe component whose type, codec and type info accessors each return null.
 */
package com.gregtechceu.gtceucompat.kjsshim;

import com.mojang.serialization.Codec;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;
import dev.latvian.mods.rhino.type.TypeInfo;

public class StringGridComponent implements RecipeComponent<String> {
    /**
     * One shared instance; the class keeps no state.
     */
    public static final StringGridComponent STRING_GRID = new StringGridComponent();

    @Override
    public RecipeComponentType<?> type() {
        return null;
    }

    @Override
    public Codec<String> codec() {
        return null;
    }

    @Override
    public TypeInfo typeInfo() {
        return null;
    }
}
