/*
 * Checks that GTCompatBridge.wrap makes a Unit type whose id puts the given name in the gtceu
 * namespace, for example fluid becomes gtceu:fluid, and which holds the very component object
 * passed in.
 */
package com.gregtechceu.gtceucompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gregtechceu.gtceucompat.kjsshim.StringGridComponent;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;

import org.junit.jupiter.api.Test;

class GTCompatBridgeTest {
    @Test
    void wrapGivesAUnitTypeInTheGtceuNamespace() {
        RecipeComponentType.Unit<?> unit = (RecipeComponentType.Unit<?>) GTCompatBridge.wrap("fluid", StringGridComponent.STRING_GRID);
        assertEquals("gtceu:fluid", unit.id().toString());
        assertSame(StringGridComponent.STRING_GRID, unit.component());
    }
}
