// Stand-in for the capability map component the patched plugin registers as gtceu:capability_map.
package com.gregtechceu.gtceu.integration.kjs.recipe.components;

public class CapabilityMapComponent extends ContentJS {
    public static final CapabilityMapComponent INSTANCE = new CapabilityMapComponent();
}
