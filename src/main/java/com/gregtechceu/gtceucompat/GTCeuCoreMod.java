/*
 * Exposes one GTCEuTransformer through NeoForge's coremod interface, a separate instance from the
 * one the transformation service holds.
 */
package com.gregtechceu.gtceucompat;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;

import net.neoforged.neoforgespi.coremod.ICoreMod;

public class GTCeuCoreMod implements ICoreMod {
    private final GTCEuTransformer transformer = new GTCEuTransformer();

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Iterable<? extends ITransformer<?>> getTransformers() {
        return List.of(transformer);
    }
}
