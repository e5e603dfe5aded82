/*
 * Registers one GTCEuTransformer with ModLauncher as a transformation service named
 * "gtceu_kjs_fix". initialize and onLoad do nothing, so handing the transformer list to the
 * launcher is the service's only work.
 */
package com.gregtechceu.gtceucompat;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;
import java.util.Set;

public class GTCEuTransformationService implements ITransformationService {
    /**
     * Created once per service object, so every transformers() call returns the same instance.
     */
    private final GTCEuTransformer transformer = new GTCEuTransformer();

    @Override
    public String name() {
        return "gtceu_kjs_fix";
    }

    @Override
    public void initialize(IEnvironment environment) {
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
    }

    @Override
    public List<ITransformer<?>> transformers() {
        return List.of(transformer);
    }
}
