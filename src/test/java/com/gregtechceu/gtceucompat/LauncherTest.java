/*
 * Runs the Launcher once over the folder or jar holding the Launcher class and writes the patched
 * classes to a temporary folder. Those classes are then loaded through a child-first loader. The
 * tests call the patched plugin reflectively with simple registries and compare what it registers,
 * by identity, with fields read through the same loader. They also compare the patched shaped
 * schema with the unpatched one from the ordinary loader.
 */
package com.gregtechceu.gtceucompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cpw.mods.modlauncher.Launcher;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponentType;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponentTypeRegistry;
import dev.latvian.mods.kubejs.recipe.schema.RecipeFactoryRegistry;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the start on the stand-ins in the build's classes and loads what it writes. */
class LauncherTest {
    /**
     * The package prefix in binary form with a trailing dot, joined to names such as
     * recipe.GTRecipeSchema.
     */
    private static final String KJS = "com.gregtechceu.gtceu.integration.kjs.";

    @TempDir
    static Path output;
    static ClassLoader patched;

    @BeforeAll
    static void launch() throws Exception {
        // The classes to patch are taken from Launcher's code source, so the target classes must
        // sit in the same folder or jar as Launcher.
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Launcher.main(new String[] {classes.toString(), output.toString()});
        // Child-first for the classes the start wrote, so they stand in for the unpatched ones.
        patched = new ClassLoader(LauncherTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only names with a written file are defined here. Every other class comes from
                // the parent, including the KubeJS types the tests cast to, so both loaders share
                // those types and the casts and identity checks work.
                Path file = output.resolve(name.replace('.', '/') + ".class");
                if (!Files.exists(file)) return super.loadClass(name, resolve);
                // The lock together with findLoadedClass stops a second request from defining the
                // same class again, which defineClass would reject with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        byte[] bytes = Files.readAllBytes(file);
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        };
    }

    private static Object field(String cls, String name) throws Exception {
        // Loading through patched resolves the class just as the patched plugin does.
        // Initialization is requested, so static fields are set.
        return Class.forName(KJS + cls, true, patched).getField(name).get(null);
    }

    /**
     * The registry is a lambda that appends to a list, so the count and order of register calls
     * can be checked. capability_map maps to CapabilityMapComponent.INSTANCE, and every other id
     * maps to the GTRecipeComponents field with its name upper-cased, so chance_logic maps to
     * CHANCE_LOGIC.
     */
    @Test
    void patchedPluginRegistersNineUnitTypesInOrder() throws Exception {
        Class<?> plugin = Class.forName(KJS + "GTKubeJSPlugin", true, patched);
        List<RecipeComponentType<?>> types = new ArrayList<>();
        plugin.getMethod("registerRecipeComponents", RecipeComponentTypeRegistry.class)
                .invoke(plugin.getConstructor().newInstance(), (RecipeComponentTypeRegistry) types::add);

        List<String> ids = List.of("tag", "recipe_condition", "resource_location", "recipe_capability", "chance_logic",
                "capability_map", "item", "fluid", "eu");
        assertEquals(ids.size(), types.size());
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            RecipeComponentType.Unit<?> unit = (RecipeComponentType.Unit<?>) types.get(i);
            assertEquals("gtceu:" + id, unit.id().toString());
            Object component = id.equals("capability_map") ? field("recipe.components.CapabilityMapComponent", "INSTANCE")
                    : field("recipe.components.GTRecipeComponents", id.toUpperCase(Locale.ROOT));
            assertSame(component, unit.component(), id);
        }
    }

    /**
     * The patched method must register exactly one factory, GTRecipeSchema.RECIPE_FACTORY.
     */
    @Test
    void patchedPluginRegistersTheGTRecipeSchemaFactoryAlone() throws Exception {
        Class<?> plugin = Class.forName(KJS + "GTKubeJSPlugin", true, patched);
        RecipeFactoryRegistry registry = new RecipeFactoryRegistry();
        plugin.getMethod("registerRecipeFactories", RecipeFactoryRegistry.class).invoke(plugin.getConstructor().newInstance(), registry);
        assertEquals(List.of(field("recipe.GTRecipeSchema", "RECIPE_FACTORY")), registry.factories());
    }

    /**
     * Through the patched loader, SCHEMA has zero keys. Through the test's own loader, the
     * unpatched static initializer throws, and Class.forName with initialize set to true reports
     * this as ExceptionInInitializerError.
     */
    @Test
    void patchedShapedSchemaInitializesWithNoKeysWhereTheUnpatchedOneFails() throws Exception {
        assertEquals(0, ((RecipeSchema) field("recipe.GTShapedRecipeSchema", "SCHEMA")).keys().length);
        assertThrows(ExceptionInInitializerError.class,
                () -> Class.forName(KJS + "recipe.GTShapedRecipeSchema", true, LauncherTest.class.getClassLoader()));
    }
}
