// Stand-in for KubeJS's RecipeComponent interface: the members the shims implement.
package dev.latvian.mods.kubejs.recipe.component;

import com.mojang.serialization.Codec;

import dev.latvian.mods.rhino.type.TypeInfo;

public interface RecipeComponent<T> {
    RecipeComponentType<?> type();

    Codec<T> codec();

    TypeInfo typeInfo();
}
