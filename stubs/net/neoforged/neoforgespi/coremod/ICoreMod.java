// Stand-in for NeoForge's ICoreMod, the coremod entry point the loader finds through ServiceLoader.
package net.neoforged.neoforgespi.coremod;

import cpw.mods.modlauncher.api.ITransformer;

public interface ICoreMod {
    Iterable<? extends ITransformer<?>> getTransformers();
}
