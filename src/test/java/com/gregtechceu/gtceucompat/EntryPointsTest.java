/*
 * Checks that both hosts find the mod and that its names agree. The first test loads every
 * ITransformationService and ICoreMod on the classpath through ServiceLoader and expects exactly
 * one of each. It then pools their transformers and requires each of the two to target the GTCEu
 * KubeJS plugin class but not the GTCEu main class. The second test reads the mod metadata file
 * and compares its modId with the @Mod value of GTCeuKJSFix and with the name of
 * GTCEuTransformationService.
 */
package com.gregtechceu.gtceucompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforgespi.coremod.ICoreMod;

import org.junit.jupiter.api.Test;

class EntryPointsTest {
    @Test
    void bothHostsFindATransformerForThePluginAndNotForOtherClasses() {
        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class).forEach(services::add);
        List<ICoreMod> coreMods = new ArrayList<>();
        ServiceLoader.load(ICoreMod.class).forEach(coreMods::add);
        // Exactly one of each is required, so get(0) below takes the mod's own entries and no
        // others.
        assertEquals(1, services.size());
        assertEquals(1, coreMods.size());

        List<ITransformer<?>> transformers = new ArrayList<>(services.get(0).transformers());
        coreMods.get(0).getTransformers().forEach(transformers::add);
        assertEquals(2, transformers.size());
        for (ITransformer<?> transformer : transformers) {
            Set<String> names = transformer.targets().stream().map(ITransformer.Target::getClassName).collect(Collectors.toSet());
            assertTrue(names.contains("com.gregtechceu.gtceu.integration.kjs.GTKubeJSPlugin"));
            assertFalse(names.contains("com.gregtechceu.gtceu.GTCEu"));
        }
    }

    @Test
    void modsTomlNamesTheModIdOfTheModClassAndTheService() throws IOException {
        String toml;
        try (InputStream in = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?m) lets ^ match at every line start, so the first line of the form modId = "..." is
        // taken, and its quoted value is group 1.
        Matcher modId = Pattern.compile("(?m)^modId\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        // The whole TOML text is the failure message, so a missing modId line shows what was read.
        assertTrue(modId.find(), toml);
        assertEquals(GTCeuKJSFix.class.getAnnotation(Mod.class).value(), modId.group(1));
        assertEquals(new GTCEuTransformationService().name(), modId.group(1));
    }
}
