/*
 * Rewrites a fixed set of classes as they load so that their bytecode links against relocated,
 * renamed or reshaped component and registry types. targets() turns TARGET_CLASSES into class
 * targets, castVote() accepts every one, and transform() runs once per loaded target. Two named
 * classes first get whole method bodies replaced, then five passes run in order over the same
 * ClassNode: string relocation from CLASS_REPLACEMENTS, field-declaration collapse, key-method
 * redirect, field-reference fixes and per-instruction patches. Later passes match names and
 * descriptors that earlier passes produced, so their order is part of the behaviour. All lookup
 * tables are static and are only filled during class initialisation.
 */
package com.gregtechceu.gtceucompat;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Stateless transformer: every table is a static constant, so one instance can be called for any
 * number of classes, and calls for different classes do not affect each other.
 */
public class GTCEuTransformer implements ITransformer<ClassNode> {

    /**
     * Configured in the static block below to write to System.err through a SimpleFormatter; the
     * progress messages in this class go through debugLog instead.
     */
    private static final Logger LOG = Logger.getLogger("GTCEuKJSFix");

    static {
        LOG.addHandler(new StreamHandler(System.err, new SimpleFormatter()));
        // Without this, records would also reach the parent logger's handlers and could be printed
        // twice.
        LOG.setUseParentHandlers(false);
    }

    /**
     * A LinkedHashMap, so replace() applies entries in insertion order. Keys are internal
     * slash-separated names matched as substrings, so they also hit descriptors such as "L...;",
     * generic signatures, and longer names that start with a key, for example a nested Key$Inner,
     * which becomes Value$Inner.
     */
    private static final Map<String, String> CLASS_REPLACEMENTS = new LinkedHashMap<>();
    static {
        // KJS package relocations
        CLASS_REPLACEMENTS.put("dev/latvian/mods/kubejs/bindings/event/ServerEvents",
                "dev/latvian/mods/kubejs/plugin/builtin/event/ServerEvents");
        // Example: "Ldev/latvian/mods/kubejs/recipe/schema/RecipeSchemaFunction;" becomes
        // "Ldev/latvian/mods/kubejs/recipe/schema/function/RecipeSchemaFunction;". No value in
        // this table contains any key, so a name that is already relocated fails replaceIn and
        // passes through replace() unchanged.
        CLASS_REPLACEMENTS.put("dev/latvian/mods/kubejs/recipe/schema/RecipeSchemaFunction",
                "dev/latvian/mods/kubejs/recipe/schema/function/RecipeSchemaFunction");
        // Class renames
        CLASS_REPLACEMENTS.put("dev/latvian/mods/kubejs/recipe/schema/RecipeComponentFactoryRegistry",
                "dev/latvian/mods/kubejs/recipe/component/RecipeComponentTypeRegistry");
        // Classes redirected to local shims
        CLASS_REPLACEMENTS.put("dev/latvian/mods/kubejs/item/ItemStackJS", "com/gregtechceu/gtceucompat/kjsshim/ItemStackJS");
        // These two values point into this mod's own kjsshim package, so references to these types
        // resolve to classes that sit next to this transformer rather than in the kubejs packages.
        CLASS_REPLACEMENTS.put("dev/latvian/mods/kubejs/recipe/component/StringGridComponent",
                "com/gregtechceu/gtceucompat/kjsshim/StringGridComponent");
    }

    /**
     * Field-descriptor form of RCT_CLASS. Steps 2 and 4 write it, and Step 5 reads it to decide
     * whether a register call needs a CHECKCAST.
     */
    private static final String RCT_DESC = "Ldev/latvian/mods/kubejs/recipe/component/RecipeComponentType;";
    /**
     * Descriptor form of RC_CLASS. It is the return type that type() and asList() are rewritten
     * from, and addInlineRegister uses it to decide when a cast is needed.
     */
    private static final String RC_DESC = "Ldev/latvian/mods/kubejs/recipe/component/RecipeComponent;";

    /**
     * Concrete component field types that collapse to RCT_DESC, in declarations (Step 2) and in
     * field reads and writes (Step 4). They are compared as whole descriptors, so array descriptors
     * and generic signatures of these types are not matched.
     */
    private static final Set<String> COMPONENT_DESCS = Set.of("Ldev/latvian/mods/kubejs/recipe/component/BooleanComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/IngredientComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/ItemStackComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/SizedFluidIngredientComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/SizedIngredientComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/TimeComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/EnumComponent;",
            "Ldev/latvian/mods/kubejs/recipe/component/StringGridComponent;");

    /**
     * Applied by Step 4 to field reads only, matched by field name whatever the owner, so a read
     * of STRICT_ITEM_STACK on any class becomes ITEM_STACK. Step 5 applies the same rename to
     * method calls.
     */
    private static final Map<String, String> FIELD_NAME_CHANGES = Map.of("STRICT_ITEM_STACK", "ITEM_STACK");

    /**
     * Owners whose INVOKEVIRTUAL call sites Step 1 turns into INVOKEINTERFACE. The check runs
     * after owner relocation, so a call written against RecipeComponentFactoryRegistry is matched
     * under its new name RecipeComponentTypeRegistry.
     */
    private static final Set<String> CLASS_TO_INTERFACE = Set.of("dev/latvian/mods/kubejs/recipe/component/RecipeComponentTypeRegistry",
            "dev/latvian/mods/kubejs/recipe/component/RecipeComponent");

    /**
     * Treated as a class: Step 3 points key calls here with itf cleared, and Step 5 Fix 1 turns
     * interface calls on it into INVOKEVIRTUAL.
     */
    private static final String RCT_CLASS = "dev/latvian/mods/kubejs/recipe/component/RecipeComponentType";
    /**
     * Treated as an interface: Step 5 Fix 3 moves key calls back to this owner with
     * INVOKEINTERFACE and itf set.
     */
    private static final String RC_CLASS = "dev/latvian/mods/kubejs/recipe/component/RecipeComponent";

    /**
     * Method names that Step 3 redirects and that Step 5 Fix 3 recognises right after an asList()
     * call.
     */
    private static final Set<String> KEY_METHODS = Set.of("key", "inputKey", "outputKey", "otherKey");

    /**
     * Exact internal owner names whose KEY_METHODS calls Step 3 moves onto RCT_CLASS. Calls on any
     * other owner keep their owner.
     */
    private static final Set<String> METHODREF_SRC_CLASSES = Set.of(
        "dev/latvian/mods/kubejs/recipe/component/TimeComponent",
        "dev/latvian/mods/kubejs/recipe/component/ItemStackComponent",
        "dev/latvian/mods/kubejs/recipe/component/IngredientComponent",
        "dev/latvian/mods/kubejs/recipe/component/EnumComponent"
    );

    /**
     * Binary names with dots and '$', the form Target.targetClass takes; transform() itself
     * compares cn.name, which is slash-separated. Set.of rejects duplicates with an
     * IllegalArgumentException during static initialisation, so an entry listed twice stops this
     * class from loading.
     */
    private static final Set<String> TARGET_CLASSES = Set.of(
            "com.gregtechceu.gtceu.api.cosmetics.CapeRegistry$KJSCallWrapper",
            "com.gregtechceu.gtceu.api.machine.trait.NotifiableItemStackHandler$KJSCallWrapper",
            "com.gregtechceu.gtceu.api.material.material.info.MaterialIconType$KJSCallWrapper",
            "com.gregtechceu.gtceu.api.recipe.GTRecipeSerializer",
            "com.gregtechceu.gtceu.api.recipe.GTRecipeSerializer$KJSCallWrapper",
            "com.gregtechceu.gtceu.api.worldgen.WorldGenLayers$KJSCallWrapper",
            "com.gregtechceu.gtceu.common.CommonInit$KJSEventWrapper",
            "com.gregtechceu.gtceu.core.MixinHelpers$KJSCallWrapper",
            "com.gregtechceu.gtceu.data.recipe.GTCraftingComponents$KJSCallWrapper",
            "com.gregtechceu.gtceu.data.recipe.GTRecipes$KJSCallWrapper",
            "com.gregtechceu.gtceu.integration.kjs.GTCEuServerEvents",
            "com.gregtechceu.gtceu.integration.kjs.GTCEuStartupEvents",
            "com.gregtechceu.gtceu.integration.kjs.Validator",
            "com.gregtechceu.gtceu.integration.kjs.builders.block.ActiveBlockBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.block.CoilBlockBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.machine.KJSSteamMachineBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.machine.KJSTieredMachineBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.machine.KJSTieredMultiblockBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.machine.KJSWrappingMachineBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.machine.KJSWrappingMultiblockBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.machine.MultiblockMachineBuilderWrapper",
            "com.gregtechceu.gtceu.integration.kjs.builders.material.ElementBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.material.MaterialBuilderWrapper",
            "com.gregtechceu.gtceu.integration.kjs.builders.prefix.TagPrefixBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.recipetype.GTRecipeCategoryBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.recipetype.GTRecipeTypeBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.worldgen.BedrockFluidBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.worldgen.BedrockOreBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.worldgen.DimensionMarkerBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.worldgen.OreVeinDefinitionBuilder",
            "com.gregtechceu.gtceu.integration.kjs.builders.worldgen.WorldGenLayerBuilder",
            "com.gregtechceu.gtceu.integration.kjs.events.CraftingComponentsKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.CraftingComponentsKubeEvent$ComponentWrapper",
            "com.gregtechceu.gtceu.integration.kjs.events.GTBedrockFluidVeinKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.GTBedrockOreVeinKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.GTOreVeinKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.MaterialIconInfoKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.MaterialModificationKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.RegisterCapesKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.events.WorldGenLayerKubeEvent",
            "com.gregtechceu.gtceu.integration.kjs.helpers.GTResourceLocation",
            "com.gregtechceu.gtceu.integration.kjs.recipe.GTRecipeSchema",
            "com.gregtechceu.gtceu.integration.kjs.recipe.GTRecipeSchema$GTKubeRecipe",
            "com.gregtechceu.gtceu.integration.kjs.recipe.GTShapedRecipeSchema",
            "com.gregtechceu.gtceu.integration.kjs.recipe.GTShapedRecipeSchema$ShapedKubeRecipe",
            "com.gregtechceu.gtceu.integration.kjs.recipe.IDRecipeConstructor",
            "com.gregtechceu.gtceu.integration.kjs.recipe.WrappingRecipeSchemaType",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.CapabilityMapComponent",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.ContentJS",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents$1",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents$2",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents$3",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents$4",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents$5",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.GTRecipeComponents$6",
            "com.gregtechceu.gtceu.integration.kjs.recipe.components.JavaMapRecipeComponent",
            "com.gregtechceu.gtceu.integration.kjs.GTKubeJSPlugin");

    /**
     * Prints directly to System.err with a fixed prefix. transform() calls it at least once per
     * class, so every targeted class leaves a trace.
     */
    private static void debugLog(String msg) {
        System.err.println("[GTCEuKJSFix] " + msg);
    }

    /**
     * Always returns the same node it received. Special-cased classes are handled before Step 1,
     * then Steps 1–5 run over every method, including bodies written by the special cases.
     */
    @Override
    public ClassNode transform(ClassNode cn, ITransformerVotingContext ctx) {
        String cnName = cn.name;
        debugLog("transform() CALLED for class: " + cnName);
        // Only decides whether the "NO modifications" line is logged; the returned node does not
        // depend on it.
        boolean mod = false;
        try {
            // safeClinit GTShapedRecipeSchema first
            if (cnName.equals("com/gregtechceu/gtceu/integration/kjs/recipe/GTShapedRecipeSchema")) {
                // Name checks here use the slash-separated internal name. The static initialiser
                // is replaced before Step 1, so the new body also goes through Steps 1–5; the
                // types it uses are not replacement keys, so those passes leave it as written.
                safeClinit(cn, "GTShapedRecipeSchema");
            }
            if (cnName.equals("com/gregtechceu/gtceu/integration/kjs/GTKubeJSPlugin")) {
                // Replace registerRecipeComponents with registrations that wrap each
                // GT RecipeComponent in RecipeComponentType.unit(...)
                debugLog("  -> GTKubeJSPlugin: replacing registerRecipeComponents with KJS 2101.7.2 bridges");
                // This must run before Step 1: it matches the method by its descriptor that still
                // names RecipeComponentFactoryRegistry, and Step 1 then rewrites that descriptor
                // to RecipeComponentTypeRegistry. Step 5 Fix 2 does not add a cast to the
                // generated register calls, because the instruction before each one is the unit()
                // call, not a field read.
                if (replaceRegisterRecipeComponents(cn)) mod = true;
                // Neutralize registerRecipeFactories: only register the GTRecipeSchema factory,
                // leaving out the shaped factory registration
                debugLog("  -> GTKubeJSPlugin: neutralizing registerRecipeFactories (skip null shaped factory)");
                // Matches RecipeFactoryRegistry, which is not a replacement key, so the method is
                // found whatever the pass order.
                if (replaceRegisterRecipeFactories(cn)) mod = true;
            }
            // Step 1: Global string replacements
            boolean replacedStrings = applyStringReplacements(cn);
            if (replacedStrings) debugLog("  Step1 stringReplacements: MODIFIED");
            // Each step ORs into mod, so one step reporting a change is enough for the class to
            // count as modified.
            mod |= replacedStrings;
            // Step 2: Fix field descriptors
            boolean replacedFieldDescs = fixFieldDescriptors(cn);
            if (replacedFieldDescs) debugLog("  Step2 fieldDescriptors: MODIFIED");
            mod |= replacedFieldDescs;
            // Step 3: Redirect key methods on component classes to RCT
            boolean replacedMethodRefs = fixMethodRefs(cn);
            // Step 3 must come before Step 5. It moves key calls onto RCT_CLASS, then Fix 1 turns
            // any INVOKEINTERFACE on that owner into INVOKEVIRTUAL, and Fix 3 moves a key call
            // directly after asList() back to RC_CLASS.
            if (replacedMethodRefs) debugLog("  Step3 methodRefs: MODIFIED");
            mod |= replacedMethodRefs;
            // Step 4: Fix field refs in bytecode (component descriptors, and GETSTATIC/GETFIELD with RC descriptors)
            boolean replacedFieldRefs = fixFieldRefsInBytecode(cn);
            if (replacedFieldRefs) debugLog("  Step4 fieldRefsInBytecode: MODIFIED");
            // Step 4 must precede Step 5. Fix 2 skips the CHECKCAST when the field read before a
            // register call already carries RCT_DESC, which Step 4 may just have set.
            mod |= replacedFieldRefs;
            // Step 5: Bytecode fixes (INTERFACE→VIRTUAL, asList→ListRecipeComponent, CHECKCAST before register)
            boolean replacedMethodBytecode = fixMethodBytecode(cn);
            if (replacedMethodBytecode) debugLog("  Step5 methodBytecode: MODIFIED");
            mod |= replacedMethodBytecode;
            // Logged only when none of the special cases or Steps 1–5 reported a change.
            if (!mod) debugLog("  -> NO modifications made");
        } catch (Exception e) {
            // Only Exception is caught, not Error. The node is still returned with every pass that
            // finished before the throw applied, so a failure in Step 4 leaves the changes from
            // Steps 1–3 in place.
            debugLog("ERROR transforming " + cnName + ": " + e.getMessage());
            e.printStackTrace();
        }
        return cn;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext ctx) {
        // Votes YES for every context, so each class listed by targets() is handed to transform().
        return TransformerVoteResult.YES;
    }

    /**
     * Replace GTKubeJSPlugin.<init>() with a plain Object.<init>() call
     * and make every other method (except <clinit>) return a default value.
     */
    private void neuterPlugin(ClassNode cn) {
        // Touches every method except the static initialiser. The constructor gets a minimal super
        // call and every other method gets a body that returns a zero or null value of its return
        // type.
        debugLog("Neutering GTKubeJSPlugin...");
        int count = 0;
        for (MethodNode mn : cn.methods) {
            // The whole constructor body becomes ALOAD 0; INVOKESPECIAL
            // java/lang/Object.<init>()V; RETURN, so no field initialisers or other statements in
            // it run.
            if (mn.name.equals("<init>")) {
                // Replace entire constructor: just call Object.<init> directly
                InsnList il = new InsnList();
                il.add(new org.objectweb.asm.tree.VarInsnNode(org.objectweb.asm.Opcodes.ALOAD, 0));
                il.add(new org.objectweb.asm.tree.MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESPECIAL,
                    "java/lang/Object", "<init>", "()V", false));
                il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.RETURN));
                mn.instructions = il;
                // Try/catch blocks point at labels in the discarded instruction list, so they are
                // dropped together with it.
                mn.tryCatchBlocks.clear(); // remove try/catch from original constructor
                // Local-variable entries also point at old labels and are dropped for the same
                // reason.
                mn.localVariables = null; // no debug info needed
                // Leading label
                org.objectweb.asm.tree.LabelNode start = new org.objectweb.asm.tree.LabelNode();
                mn.instructions.insert(start);
                // One stack slot for the receiver pushed by ALOAD 0, and one local slot, slot 0,
                // for the receiver.
                mn.maxStack = 1;
                mn.maxLocals = 1;
                count++;
            } else if (!mn.name.equals("<clinit>")) {
                // Neuter all other methods with type-appropriate return values
                org.objectweb.asm.Type returnType = org.objectweb.asm.Type.getReturnType(mn.desc);
                InsnList il = new InsnList();
                if (returnType.getSort() == org.objectweb.asm.Type.VOID) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.RETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.OBJECT ||
                           returnType.getSort() == org.objectweb.asm.Type.ARRAY) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ACONST_NULL));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ARETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.BOOLEAN ||
                           returnType.getSort() == org.objectweb.asm.Type.CHAR ||
                           returnType.getSort() == org.objectweb.asm.Type.BYTE ||
                           returnType.getSort() == org.objectweb.asm.Type.SHORT ||
                           returnType.getSort() == org.objectweb.asm.Type.INT) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ICONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.IRETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.FLOAT) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.FCONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.FRETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.DOUBLE) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.DCONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.DRETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.LONG) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.LCONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.LRETURN));
                } else {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ACONST_NULL));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ARETURN));
                }
                mn.instructions = il;
                mn.tryCatchBlocks.clear();
                mn.localVariables = null;
                // getSize() is 2 for long and double, 1 for other values and 0 for void, so ()J
                // gives maxStack 2 and ()V gives 1.
                mn.maxStack = Math.max(1, returnType.getSize());
                // 0 for a static method, otherwise 1 for the receiver; the new body reads no local
                // variable.
                mn.maxLocals = (mn.access & org.objectweb.asm.Opcodes.ACC_STATIC) != 0 ? 0 : 1;
                count++;
            }
        }
        debugLog("Neutered " + count + " methods on GTKubeJSPlugin");
    }

    /**
     * Replaces the first static initialiser found with one that stores new RecipeSchema(new
     * RecipeKey[0]) into this class's static SCHEMA field, so nothing else from the original
     * static initialisation runs. It returns after the first match; if there is none it only logs
     * a warning.
     */
    private void safeClinit(ClassNode cn, String label) {
        for (MethodNode mn : cn.methods) {
            if (!mn.name.equals("<clinit>")) continue;
            debugLog("  Safe-cliniting " + label);
            InsnList il = new InsnList();
            // SCHEMA = new RecipeSchema(new RecipeKey[0])
            il.add(new org.objectweb.asm.tree.TypeInsnNode(org.objectweb.asm.Opcodes.NEW,
                "dev/latvian/mods/kubejs/recipe/schema/RecipeSchema"));
            il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.DUP));
            // Array length 0, so the schema is built with no recipe keys.
            il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ICONST_0));
            il.add(new org.objectweb.asm.tree.TypeInsnNode(org.objectweb.asm.Opcodes.ANEWARRAY,
                "dev/latvian/mods/kubejs/recipe/RecipeKey"));
            il.add(new org.objectweb.asm.tree.MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESPECIAL,
                "dev/latvian/mods/kubejs/recipe/schema/RecipeSchema", "<init>",
                "([Ldev/latvian/mods/kubejs/recipe/RecipeKey;)V", false));
            // Stores into the class being transformed. The descriptor has to match SCHEMA's
            // declared type, and Step 1 leaves RecipeSchema untouched because it is not a
            // replacement key.
            il.add(new org.objectweb.asm.tree.FieldInsnNode(org.objectweb.asm.Opcodes.PUTSTATIC,
                cn.name, "SCHEMA",
                "Ldev/latvian/mods/kubejs/recipe/schema/RecipeSchema;"));
            il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.RETURN));
            mn.instructions = il;
            // Clearing the handlers and debug locals keeps anything from pointing at labels of the
            // discarded body.
            mn.tryCatchBlocks.clear();
            mn.localVariables = null;
            mn.maxStack = 2;
            mn.maxLocals = 0;
            return;
        }
        debugLog("  WARNING: safeClinit: no <clinit> found in " + label);
    }

    /**
     * Replace registerRecipeComponents with nine registrations, each wrapping
     * a GT component in RecipeComponentType.unit(id, component).
     */
    private boolean replaceRegisterRecipeComponents(ClassNode cn) {
        // Both name and descriptor must match. The first match is replaced and true is returned;
        // with no match only a warning is logged and false is returned, leaving transform()'s mod
        // as it was.
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals("registerRecipeComponents") &&
                    mn.desc.equals("(Ldev/latvian/mods/kubejs/recipe/schema/RecipeComponentFactoryRegistry;)V")) {
                // Registrations run in the listed order, each under the fixed "gtceu" namespace,
                // for example gtceu:tag first and gtceu:eu last.
                InsnList il = new InsnList();
                String GT_RC = "com/gregtechceu/gtceu/integration/kjs/recipe/components/GTRecipeComponents";
                String CAP = "com/gregtechceu/gtceu/integration/kjs/recipe/components/CapabilityMapComponent";
                // 1. tag -> GTRecipeComponents.TAG
                addInlineRegister(il, "tag", GT_RC, "TAG", RC_DESC);
                // 2. recipe_condition -> GTRecipeComponents.RECIPE_CONDITION
                addInlineRegister(il, "recipe_condition", GT_RC, "RECIPE_CONDITION", RC_DESC);
                // 3. resource_location -> GTRecipeComponents.RESOURCE_LOCATION
                addInlineRegister(il, "resource_location", GT_RC, "RESOURCE_LOCATION", RC_DESC);
                // 4. recipe_capability -> GTRecipeComponents.RECIPE_CAPABILITY
                addInlineRegister(il, "recipe_capability", GT_RC, "RECIPE_CAPABILITY", RC_DESC);
                // 5. chance_logic -> GTRecipeComponents.CHANCE_LOGIC
                addInlineRegister(il, "chance_logic", GT_RC, "CHANCE_LOGIC", RC_DESC);
                // 6. capability_map -> CapabilityMapComponent.INSTANCE
                addInlineRegister(il, "capability_map", CAP, "INSTANCE", "L" + CAP + ";");
                // 7. item -> GTRecipeComponents.ITEM
                addInlineRegister(il, "item", GT_RC, "ITEM", "Lcom/gregtechceu/gtceu/integration/kjs/recipe/components/ContentJS;");
                // 8. fluid -> GTRecipeComponents.FLUID
                addInlineRegister(il, "fluid", GT_RC, "FLUID", "Lcom/gregtechceu/gtceu/integration/kjs/recipe/components/ContentJS;");
                // 9. eu -> GTRecipeComponents.EU
                addInlineRegister(il, "eu", GT_RC, "EU", "Lcom/gregtechceu/gtceu/integration/kjs/recipe/components/ContentJS;");
                // return void
                il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.RETURN));
                // The original body is discarded in full, so any registration it made that is not
                // among these nine no longer happens.
                mn.instructions = il;
                mn.tryCatchBlocks.clear();
                mn.localVariables = null;
                mn.maxStack = 3;
                // Stack peak traced through addInlineRegister: registry, "gtceu", id = 3; after
                // fromNamespaceAndPath, registry and location = 2; after GETSTATIC = 3; unit
                // leaves 2; register leaves 0. Locals: slot 0 is the receiver, slot 1 the
                // registry.
                mn.maxLocals = 2;
                debugLog("  Replaced registerRecipeComponents with 9 inline-wrapped registrations");
                return true;
            }
        }
        debugLog("  WARNING: registerRecipeComponents method not found in GTKubeJSPlugin");
        return false;
    }

    /**
     * registry.register(GTRecipeSchema.RECIPE_FACTORY) — only register, skip shaped
     */
    private boolean replaceRegisterRecipeFactories(ClassNode cn) {
        // Same matching and fallback as replaceRegisterRecipeComponents; the descriptor names
        // RecipeFactoryRegistry, which Step 1 never rewrites.
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals("registerRecipeFactories") &&
                    mn.desc.equals("(Ldev/latvian/mods/kubejs/recipe/schema/RecipeFactoryRegistry;)V")) {
                InsnList il = new InsnList();
                String GT_SCHEMA = "com/gregtechceu/gtceu/integration/kjs/recipe/GTRecipeSchema";
                String FACTORY_DESC = "Ldev/latvian/mods/kubejs/recipe/schema/KubeRecipeFactory;";
                // registry.register(GTRecipeSchema.RECIPE_FACTORY)
                il.add(new org.objectweb.asm.tree.VarInsnNode(org.objectweb.asm.Opcodes.ALOAD, 1)); // registry
                il.add(new org.objectweb.asm.tree.FieldInsnNode(org.objectweb.asm.Opcodes.GETSTATIC,
                    GT_SCHEMA, "RECIPE_FACTORY", FACTORY_DESC));
                // Dispatched with INVOKEVIRTUAL and itf false, so RecipeFactoryRegistry is linked
                // as a class. The original body and any other register calls in it are discarded.
                il.add(new org.objectweb.asm.tree.MethodInsnNode(org.objectweb.asm.Opcodes.INVOKEVIRTUAL,
                    "dev/latvian/mods/kubejs/recipe/schema/RecipeFactoryRegistry", "register",
                    "(Ldev/latvian/mods/kubejs/recipe/schema/KubeRecipeFactory;)V", false));
                il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.RETURN));
                mn.instructions = il;
                mn.tryCatchBlocks.clear();
                mn.localVariables = null;
                mn.maxStack = 2;
                // Stack peak is 2 (registry plus factory); locals are the receiver and the
                // registry.
                mn.maxLocals = 2;
                debugLog("  Replaced registerRecipeFactories: only register GTRecipeSchema factory (skip null shaped)");
                return true;
            }
        }
        debugLog("  WARNING: registerRecipeFactories method not found in GTKubeJSPlugin");
        return false;
    }

    /**
     * Appends bytecode for
     * registry.register(RecipeComponentType.unit(ResourceLocation.fromNamespaceAndPath("gtceu",
     * id), owner.name)), reading the registry from local slot 1. Each sequence leaves the operand
     * stack empty, so several can be chained in one list; for example id "eu" registers gtceu:eu.
     */
    private void addInlineRegister(InsnList il, String id, String owner, String name, String desc) {
        il.add(new org.objectweb.asm.tree.VarInsnNode(org.objectweb.asm.Opcodes.ALOAD, 1));  // registry
        il.add(new org.objectweb.asm.tree.LdcInsnNode("gtceu"));
        il.add(new org.objectweb.asm.tree.LdcInsnNode(id));
        il.add(new org.objectweb.asm.tree.MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESTATIC,
            "net/minecraft/resources/ResourceLocation", "fromNamespaceAndPath",
            "(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;", false));
        // Reads the component from a static field, so the owning class is initialised when this
        // point is first reached.
        il.add(new org.objectweb.asm.tree.FieldInsnNode(org.objectweb.asm.Opcodes.GETSTATIC, owner, name, desc));
        // If desc is not RC_DESC, the field extends RecipeComponent — need to cast to RecipeComponent
        if (!desc.equals(RC_DESC)) {
            // Example: capability_map is read with "L.../CapabilityMapComponent;" and is cast,
            // while tag is read with RC_DESC and goes to unit() uncast.
            il.add(new org.objectweb.asm.tree.TypeInsnNode(org.objectweb.asm.Opcodes.CHECKCAST,
                RC_CLASS));
        }
        // unit() returns RecipeComponentType$Unit, which goes straight to a register method whose
        // parameter type is RecipeComponentType.
        il.add(new org.objectweb.asm.tree.MethodInsnNode(org.objectweb.asm.Opcodes.INVOKESTATIC,
            RCT_CLASS, "unit",
            "(Lnet/minecraft/resources/ResourceLocation;Ldev/latvian/mods/kubejs/recipe/component/RecipeComponent;)Ldev/latvian/mods/kubejs/recipe/component/RecipeComponentType$Unit;",
            false));
        // An interface call (itf true) on the renamed registry type, matching how Step 1 treats
        // that owner.
        il.add(new org.objectweb.asm.tree.MethodInsnNode(org.objectweb.asm.Opcodes.INVOKEINTERFACE,
            "dev/latvian/mods/kubejs/recipe/component/RecipeComponentTypeRegistry", "register",
            "(Ldev/latvian/mods/kubejs/recipe/component/RecipeComponentType;)V", true));
    }

    /**
     * Gives the first method matching both name and descriptor a body that only returns zero,
     * false or null of its return type, with the same stack and local sizing as neuterPlugin. With
     * no match it only logs a warning.
     */
    private void neuterMethod(ClassNode cn, String methodName, String methodDesc) {
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals(methodName) && mn.desc.equals(methodDesc)) {
                org.objectweb.asm.Type returnType = org.objectweb.asm.Type.getReturnType(mn.desc);
                InsnList il = new InsnList();
                if (returnType.getSort() == org.objectweb.asm.Type.VOID) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.RETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.OBJECT ||
                           returnType.getSort() == org.objectweb.asm.Type.ARRAY) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ACONST_NULL));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ARETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.BOOLEAN ||
                           returnType.getSort() == org.objectweb.asm.Type.CHAR ||
                           returnType.getSort() == org.objectweb.asm.Type.BYTE ||
                           returnType.getSort() == org.objectweb.asm.Type.SHORT ||
                           returnType.getSort() == org.objectweb.asm.Type.INT) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ICONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.IRETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.FLOAT) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.FCONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.FRETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.DOUBLE) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.DCONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.DRETURN));
                } else if (returnType.getSort() == org.objectweb.asm.Type.LONG) {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.LCONST_0));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.LRETURN));
                } else {
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ACONST_NULL));
                    il.add(new org.objectweb.asm.tree.InsnNode(org.objectweb.asm.Opcodes.ARETURN));
                }
                mn.instructions = il;
                mn.tryCatchBlocks.clear();
                mn.localVariables = null;
                // Example: for a method returning double, getSize() is 2, so maxStack is 2.
                mn.maxStack = Math.max(1, returnType.getSize());
                mn.maxLocals = (mn.access & org.objectweb.asm.Opcodes.ACC_STATIC) != 0 ? 0 : 1;
                debugLog("  Neutered method: " + methodName + methodDesc);
                return;
            }
        }
        debugLog("  WARNING: Method not found: " + methodName + methodDesc);
    }

    @Override
    public Set<Target<ClassNode>> targets() {
        Set<Target<ClassNode>> set = new HashSet<>();
        for (String cls : TARGET_CLASSES) {
            set.add(Target.targetClass(cls));
        }
        debugLog("targets() called, registered " + set.size() + " target classes");
        return set;
    }

    @Override
    public TargetType<ClassNode> getTargetType() {
        return TargetType.CLASS;
    }

    // ===== Replacement logic =====

    private boolean applyStringReplacements(ClassNode cn) {
        // cn.name is always reassigned, but replace() returns an equal string when no key occurs,
        // so only a real change sets mod.
        boolean mod = replaceIn(cn.name);
        cn.name = replace(cn.name);
        // superName is null only for classes without a superclass, so it is checked before the
        // substring test.
        if (cn.superName != null && replaceIn(cn.superName)) {
            cn.superName = replace(cn.superName);
            mod = true;
        }
        // Replaced in place by index so the order of the interface list is kept.
        for (int i = 0; i < cn.interfaces.size(); i++) {
            String itf = cn.interfaces.get(i);
            if (replaceIn(itf)) {
                cn.interfaces.set(i, replace(itf));
                mod = true;
            }
        }
        for (FieldNode fn : cn.fields) {
            // Descriptor and generic signature are handled separately; for example a
            // List<ItemStackJS> field signature is relocated to the kjsshim type even when its raw
            // descriptor is only java/util/List.
            if (replaceIn(fn.desc)) {
                fn.desc = replace(fn.desc);
                mod = true;
            }
            if (fn.signature != null && replaceIn(fn.signature)) {
                fn.signature = replace(fn.signature);
                mod = true;
            }
            // Annotations on fields and methods can name relocated types, either as their own
            // descriptor or inside their values.
            if (fn.visibleAnnotations != null) mod |= fixAnnotations(fn.visibleAnnotations);
            if (fn.invisibleAnnotations != null) mod |= fixAnnotations(fn.invisibleAnnotations);
        }
        for (MethodNode mn : cn.methods) {
            // Method descriptors are rewritten before the type() check below, so that check sees
            // the relocated descriptor.
            if (replaceIn(mn.desc)) {
                mn.desc = replace(mn.desc);
                mod = true;
            }
            // type() now returns RecipeComponentType instead of RecipeComponent
            if (mn.name.equals("type") && mn.desc.equals("()" + RC_DESC)) {
                // Only the no-argument form with the exact RC_DESC return is changed; call sites
                // are changed the same way further down, so declarations and invocations stay
                // consistent.
                mn.desc = "()" + RCT_DESC;
                mod = true;
            }
            if (mn.signature != null && replaceIn(mn.signature)) {
                mn.signature = replace(mn.signature);
                mod = true;
            }
            if (mn.visibleAnnotations != null) mod |= fixAnnotations(mn.visibleAnnotations);
            if (mn.invisibleAnnotations != null) mod |= fixAnnotations(mn.invisibleAnnotations);
            // Fix local variable descriptors
            if (mn.localVariables != null) {
                // Local-variable debug entries are updated so that their types follow the
                // rewritten code.
                for (org.objectweb.asm.tree.LocalVariableNode lv : mn.localVariables) {
                    if (lv.desc != null && replaceIn(lv.desc)) {
                        lv.desc = replace(lv.desc);
                        mod = true;
                    }
                }
            }
        }
        // ===== Bytecode instruction fixes =====
        int insnFixCount = 0;
        // A second pass over the same methods, this time over their instruction lists.
        for (MethodNode mn : cn.methods) {
            for (AbstractInsnNode insn : mn.instructions) {
                if (insn instanceof MethodInsnNode min) {
                    // The owner is relocated before the interface check below, so a call on
                    // RecipeComponentFactoryRegistry is first renamed and then, if it was
                    // INVOKEVIRTUAL, becomes INVOKEINTERFACE.
                    if (replaceIn(min.owner)) { min.owner = replace(min.owner); mod = true; insnFixCount++; }
                    if (replaceIn(min.desc)) { min.desc = replace(min.desc); mod = true; insnFixCount++; }
                    // Fix INVOKEVIRTUAL -> INVOKEINTERFACE for types that are now interfaces
                    if (CLASS_TO_INTERFACE.contains(min.owner)) {
                        // Only INVOKEVIRTUAL is converted; static and special invocations keep
                        // their opcodes.
                        if (min.getOpcode() == Opcodes.INVOKEVIRTUAL) {
                            min.setOpcode(Opcodes.INVOKEINTERFACE);
                            // The itf flag decides whether the reference is written as an
                            // interface method reference, so it is set together with the opcode.
                            min.itf = true;
                            mod = true; insnFixCount++;
                        }
                    }
                    // RecipeComponentTypeRegistry.register now takes a RecipeComponentType:
                    // (RecipeComponent)V -> (RecipeComponentType)V
                    if (min.owner.equals("dev/latvian/mods/kubejs/recipe/component/RecipeComponentTypeRegistry")) {
                        if (min.name.equals("register")) {
                            String oldDesc = "(Ldev/latvian/mods/kubejs/recipe/component/RecipeComponent;)V";
                            String newDesc = "(Ldev/latvian/mods/kubejs/recipe/component/RecipeComponentType;)V";
                            // Only this exact old descriptor is replaced; register calls with any
                            // other descriptor are left as they are.
                            if (min.desc.equals(oldDesc)) {
                                min.desc = newDesc;
                                mod = true; insnFixCount++;
                            }
                        }
                    }
                    // Fix type() return: RC -> RCT
                    if (min.name.equals("type") && min.desc.equals("()" + RC_DESC)) {
                        // Example: INVOKEINTERFACE X.type()L.../RecipeComponent; becomes a call
                        // returning RecipeComponentType, whatever X is.
                        min.desc = "()" + RCT_DESC;
                        mod = true; insnFixCount++;
                    }
                } else if (insn instanceof FieldInsnNode fin) {
                    if (replaceIn(fin.owner)) { fin.owner = replace(fin.owner); mod = true; insnFixCount++; }
                    // Covers reads and writes alike, including static ones.
                    if (replaceIn(fin.desc)) { fin.desc = replace(fin.desc); mod = true; insnFixCount++; }
                } else if (insn instanceof TypeInsnNode tin) {
                    // NEW, CHECKCAST, INSTANCEOF and ANEWARRAY keep their type in desc as an
                    // internal name.
                    if (replaceIn(tin.desc)) { tin.desc = replace(tin.desc); mod = true; insnFixCount++; }
                } else if (insn instanceof LdcInsnNode ldc) {
                    // A class literal such as ItemStackJS.class is an LDC of a Type; other
                    // constant kinds are left alone.
                    if (ldc.cst instanceof Type t) {
                        if (replaceIn(t.getInternalName())) {
                            ldc.cst = org.objectweb.asm.Type.getObjectType(replace(t.getInternalName()));
                            mod = true; insnFixCount++;
                        }
                    }
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    // The bootstrap descriptor is rewritten only when its owner matched; a
                    // bootstrap whose owner is not relocated keeps its descriptor as it is.
                    if (replaceIn(indy.bsm.getOwner())) {
                        indy.bsm = new Handle(indy.bsm.getTag(), replace(indy.bsm.getOwner()),
                            indy.bsm.getName(), replace(indy.bsm.getDesc()), indy.bsm.isInterface());
                        mod = true; insnFixCount++;
                    }
                    if (replaceIn(indy.name)) { indy.name = replace(indy.name); mod = true; insnFixCount++; }
                    // The call-site descriptor carries captured-argument and result types, for
                    // example a lambda capturing an ItemStackJS.
                    if (replaceIn(indy.desc)) { indy.desc = replace(indy.desc); mod = true; insnFixCount++; }
                    // Bootstrap arguments: method types and handles, such as a lambda's implementation
                    for (int i = 0; i < indy.bsmArgs.length; i++) {
                        // A method-type argument is rebuilt from its full descriptor, so parameter
                        // and return types are relocated together.
                        if (indy.bsmArgs[i] instanceof Type t && replaceIn(t.getDescriptor())) {
                            indy.bsmArgs[i] = Type.getType(replace(t.getDescriptor()));
                            mod = true; insnFixCount++;
                        } else if (indy.bsmArgs[i] instanceof Handle h && (replaceIn(h.getOwner()) || replaceIn(h.getDesc()))) {
                            indy.bsmArgs[i] = new Handle(h.getTag(), replace(h.getOwner()), h.getName(), replace(h.getDesc()), h.isInterface());
                            mod = true; insnFixCount++;
                        }
                    }
                } else if (insn instanceof MultiANewArrayInsnNode mana) {
                    // Multi-dimensional array creation keeps an array descriptor such as
                    // "[[L...;", so the substring match still finds the element type.
                    if (replaceIn(mana.desc)) { mana.desc = replace(mana.desc); mod = true; insnFixCount++; }
                }
            }
        }
        // Counts instruction fields changed, so one instruction can add more than one.
        if (insnFixCount > 0) debugLog("  Bytecode instruction fixes: " + insnFixCount + " replacements");
        if (cn.innerClasses != null) {
            for (InnerClassNode ic : cn.innerClasses) {
                // The inner class's own name and its outer name are relocated; the simple
                // innerName is left unchanged.
                if (replaceIn(ic.name)) { ic.name = replace(ic.name); mod = true; }
                if (ic.outerName != null && replaceIn(ic.outerName)) { ic.outerName = replace(ic.outerName); mod = true; }
            }
        }
        return mod;
    }

    /**
     * Each annotation's type descriptor is relocated, then its element values through
     * fixAnnotationValues.
     */
    private boolean fixAnnotations(List<AnnotationNode> anns) {
        boolean mod = false;
        for (AnnotationNode an : anns) {
            if (replaceIn(an.desc)) { an.desc = replace(an.desc); mod = true; }
            mod |= fixAnnotationValues(an.values);
        }
        return mod;
    }

    private boolean fixAnnotationValues(List<Object> vals) {
        // An annotation without elements has a null values list.
        if (vals == null) return false;
        boolean mod = false;
        // ASM stores elements as alternating name and value. Names also pass replaceIn, which only
        // changes strings that contain a key.
        for (int i = 0; i < vals.size(); i++) {
            Object v = vals.get(i);
            if (v instanceof String s) {
                if (replaceIn(s)) { vals.set(i, replace(s)); mod = true; }
            } else if (v instanceof Type t) {
                // A Class-valued element is relocated by internal name and stored back as a Type.
                if (replaceIn(t.getInternalName())) { vals.set(i, org.objectweb.asm.Type.getObjectType(replace(t.getInternalName()))); mod = true; }
            } else if (v instanceof List<?> l) {
                // Array-valued elements are lists and are walked recursively, since they can hold
                // more strings or types.
                mod |= fixAnnotationValues((List<Object>) l);
            }
        }
        return mod;
    }

    private boolean fixFieldDescriptors(ClassNode cn) {
        // Any field declared with exactly one of COMPONENT_DESCS gets RCT_DESC whatever its owner
        // or access; for example a TimeComponent field becomes a RecipeComponentType field. Step 4
        // changes the matching accesses to the same descriptor.
        boolean mod = false;
        for (FieldNode fn : cn.fields) {
            if (COMPONENT_DESCS.contains(fn.desc)) {
                fn.desc = RCT_DESC;
                mod = true;
            }
        }
        return mod;
    }

    /**
     * Redirect key()/inputKey()/outputKey()/otherKey() calls owned by
     * TimeComponent/ItemStackComponent/IngredientComponent/EnumComponent to RCT.
     */
    private boolean fixMethodRefs(ClassNode cn) {
        boolean mod = false;
        for (MethodNode mn : cn.methods) {
            for (AbstractInsnNode insn : mn.instructions) {
                if (insn instanceof MethodInsnNode min) {
                    // Both owner and name must match; for example INVOKEVIRTUAL TimeComponent.key
                    // becomes INVOKEVIRTUAL RecipeComponentType.key.
                    if (METHODREF_SRC_CLASSES.contains(min.owner) && KEY_METHODS.contains(min.name)) {
                        min.owner = RCT_CLASS;
                        // The opcode is left as it was; an INVOKEINTERFACE redirected here is then
                        // turned into INVOKEVIRTUAL by Step 5 Fix 1, because its owner is now
                        // RCT_CLASS.
                        min.itf = false;
                        mod = true;
                    }
                }
            }
        }
        return mod;
    }

    /**
     * Fix field references:
     * - component descriptors -> RCT_DESC, in reads and writes
     * and in reads only (everything except PUTSTATIC/PUTFIELD):
     * - RC_DESC on fields owned by KJS classes -> RCT_DESC
     * - renamed field names
     */
    private boolean fixFieldRefsInBytecode(ClassNode cn) {
        boolean mod = false;
        for (MethodNode mn : cn.methods) {
            for (AbstractInsnNode insn : mn.instructions) {
                // Each field instruction goes through the checks below in order, so one
                // instruction can get both a descriptor change and a name change.
                if (insn instanceof FieldInsnNode fin) {
                    // Writes take the component descriptor that Step 2 gave the declared fields
                    if (COMPONENT_DESCS.contains(fin.desc)) {
                        fin.desc = RCT_DESC;
                        mod = true;
                    }
                    if (fin.getOpcode() == Opcodes.PUTSTATIC || fin.getOpcode() == Opcodes.PUTFIELD) {
                        // Other assignments are left unchanged
                        continue;
                    }
                    // RC_DESC as a field descriptor, only for fields owned by KJS classes
                    if (fin.desc.equals(RC_DESC) && fin.owner.startsWith("dev/latvian/mods/kubejs/")) {
                        fin.desc = RCT_DESC;
                        mod = true;
                    }
                    // Fix renamed field references (e.g. STRICT_ITEM_STACK -> ITEM_STACK)
                    if (FIELD_NAME_CHANGES.containsKey(fin.name)) {
                        // The new name comes from the same map, so an unlisted name is never
                        // touched.
                        fin.name = FIELD_NAME_CHANGES.get(fin.name);
                        mod = true;
                    }
                }
            }
        }
        return mod;
    }


    /**
     * Main bytecode fixup:
     * 1. INVOKEINTERFACE → INVOKEVIRTUAL for RecipeComponentType methods
     * 2. CHECKCAST RCT before register(RCT) calls that follow a field read not typed as RCT
     * 3. .asList() return type and .key() invocations after it
     * 4. renamed members (STRICT_ITEM_STACK, NESTED)
     */
    private boolean fixMethodBytecode(ClassNode cn) {
        // Passes cn.name as Step 1 left it, which the asList descriptor rule in patchInstructions
        // checks.
        boolean mod = false;
        for (MethodNode mn : cn.methods) {
            mod |= patchInstructions(cn.name, mn);
        }
        return mod;
    }

    private boolean patchInstructions(String className, MethodNode mn) {
        // Walks one method's instructions in order. afterAsList lives only for this method and
        // links an asList() call to the method call right after it.
        boolean mod = false;
        java.util.ListIterator<AbstractInsnNode> it = mn.instructions.iterator();
        boolean afterAsList = false;
        while (it.hasNext()) {
            AbstractInsnNode insn = it.next();
            // Fix 1: INVOKEINTERFACE → INVOKEVIRTUAL for RecipeComponentType
            if (insn.getOpcode() == org.objectweb.asm.Opcodes.INVOKEINTERFACE &&
                    insn instanceof MethodInsnNode min) {
                // The owner is compared after Step 3, so key calls moved onto RCT_CLASS are caught
                // here too.
                if (RCT_CLASS.equals(min.owner)) {
                    min.itf = false;
                    min.setOpcode(org.objectweb.asm.Opcodes.INVOKEVIRTUAL);
                    mod = true;
                }
            }
            // Fix 2: register call — find preceding field read,
            // add CHECKCAST RCT. Skip labels, frames, line numbers between field and register.
            if (insn.getOpcode() == org.objectweb.asm.Opcodes.INVOKEINTERFACE &&
                    insn instanceof MethodInsnNode registerCall) {
                // Matched by name and descriptor only, whatever the owner, so any interface call
                // register(RecipeComponentType) qualifies.
                if (registerCall.name.equals("register") &&
                    registerCall.desc.equals("(Ldev/latvian/mods/kubejs/recipe/component/RecipeComponentType;)V")) {
                    AbstractInsnNode prev = insn.getPrevious();
                    // Labels, frames and line numbers are not executed, so they are skipped to
                    // reach the instruction that actually pushed the argument.
                    while (prev != null && (prev instanceof org.objectweb.asm.tree.LabelNode ||
                            prev instanceof org.objectweb.asm.tree.FrameNode ||
                            prev instanceof org.objectweb.asm.tree.LineNumberNode)) {
                        prev = prev.getPrevious();
                    }
                    // Only a field read directly before the call gets a cast; if the argument came
                    // from a method call or a local variable, nothing is inserted.
                    if (prev instanceof FieldInsnNode fin &&
                            (fin.getOpcode() == org.objectweb.asm.Opcodes.GETSTATIC || fin.getOpcode() == org.objectweb.asm.Opcodes.GETFIELD)) {
                        // Only add CHECKCAST if the field isn't already typed as RCT
                        if (!fin.desc.equals(RCT_DESC)) {
                            // Example: GETSTATIC GTRecipeComponents.TAG with RC_DESC, then a
                            // label, then register(RCT) gets CHECKCAST RecipeComponentType
                            // inserted right before the call, after the label.
                            mn.instructions.insertBefore(insn,
                                new org.objectweb.asm.tree.TypeInsnNode(org.objectweb.asm.Opcodes.CHECKCAST,
                                    RCT_CLASS));
                            mod = true;
                        }
                    }
                }
            }
            // Fix 3: asList return type + key() on RCT
            if (insn instanceof MethodInsnNode call) {
                // When we encounter asList() on RecipeComponent, set flag
                if (call.name.equals("asList") &&
                    call.owner.equals(RC_CLASS)) {
                    // The flag is set by asList() on RC_CLASS and is only consumed or cleared by
                    // the next method call; other instruction kinds between them leave it set,
                    // because this branch only sees method calls.
                    afterAsList = true;
                } else if (afterAsList && KEY_METHODS.contains(call.name) &&
                    RCT_CLASS.equals(call.owner)) {
                    // key() called on RCT after asList — revert to RC
                    call.owner = RC_CLASS;
                    // Fix 1 may already have turned this call into INVOKEVIRTUAL in this same
                    // iteration, so the opcode and itf flag are set back to the interface form
                    // here.
                    call.itf = true;
                    call.setOpcode(Opcodes.INVOKEINTERFACE);
                    afterAsList = false;
                    mod = true;
                } else if (afterAsList && !(insn instanceof org.objectweb.asm.tree.LabelNode || insn instanceof org.objectweb.asm.tree.FrameNode)) {
                    // Reset if not followed by key() (skip labels/frames)
                    afterAsList = false;
                }
                // Fix method return descriptor
                if (call.name.equals("asList") &&
                    call.desc.equals("()" + RC_DESC) &&
                    className.contains("GTRecipeSchema") &&
                    !className.contains("GTShapedRecipeSchema")) {
                    // className is slash-separated, so contains also matches nested classes such as
                    // GTRecipeSchema$GTKubeRecipe, while any name containing GTShapedRecipeSchema
                    // is excluded.
                    call.desc = "()Ldev/latvian/mods/kubejs/recipe/component/ListRecipeComponent;";
                    // Only the descriptor changes; the owner stays RC_CLASS. The asList flag above
                    // was decided by owner and name, so it is not affected by this change.
                    mod = true;
                }
                // Fix 4: renamed methods
                if (call.name.equals("STRICT_ITEM_STACK")) {
                    // Matched by name alone, regardless of owner or descriptor.
                    call.name = "ITEM_STACK";
                    mod = true;
                }
                // Method-call nodes are finished here; the field rename below only applies to
                // field instructions.
                continue;
            }
            // Fix 4: renamed field references (e.g. NESTED -> FLAT)
            if (insn instanceof FieldInsnNode fin && fin.name.equals("NESTED") &&
                fin.owner.endsWith("SizedIngredientComponent")) {
                // The owner is matched by suffix and the opcode is not checked, so reads and
                // writes of NESTED on any owner ending in SizedIngredientComponent are renamed.
                fin.name = "FLAT";
                mod = true;
            }
        }
        return mod;
    }

    // ===== Helpers =====

    private static boolean replaceIn(String s) {
        // A null input reports no match, so callers can pass optional fields such as signatures
        // without a separate check.
        if (s == null) return false;
        // Succeeds on the first key found as a substring; for example
        // "(Ldev/latvian/mods/kubejs/item/ItemStackJS;)V" matches.
        for (String key : CLASS_REPLACEMENTS.keySet()) {
            if (s.contains(key)) return true;
        }
        return false;
    }

    private static String replace(String s) {
        // Callers test replaceIn first (or, for cn.name, rely on an unchanged result), so this is
        // not called with null from those paths.
        for (var e : CLASS_REPLACEMENTS.entrySet()) {
            // String.replace swaps every occurrence, so a descriptor naming ItemStackJS twice has
            // both occurrences relocated in one call.
            s = s.replace(e.getKey(), e.getValue());
        }
        return s;
    }
}
