// Stand-in for KubeJS's RecipeFactoryRegistry: a class that keeps the factories registered with it.
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.ArrayList;
import java.util.List;

public class RecipeFactoryRegistry {
    private final List<KubeRecipeFactory> factories = new ArrayList<>();

    public void register(KubeRecipeFactory factory) {
        factories.add(factory);
    }

    public List<KubeRecipeFactory> factories() {
        return List.copyOf(factories);
    }
}
