/*
 * Unit tests for GTCEuTransformer that build ASM class trees by hand and run transform on them
 * with a null voting context. They then inspect the same instruction and member nodes they built,
 * because the transformer edits them in place. The string constants spell internal names with
 * slashes, as bytecode does. The tests cover several kinds of rewrite: renamed classes wherever a
 * name appears, retyped component fields together with their reads and writes, redirected calls,
 * keys and field names, corrected call kinds with inserted casts, and a failure that is caught and
 * printed rather than thrown.
 */
package com.gregtechceu.gtceucompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

class GTCEuTransformerTest {
    private static final String KJS = "dev/latvian/mods/kubejs/";
    private static final String COMP = KJS + "recipe/component/";
    private static final String RC = COMP + "RecipeComponent";
    private static final String RCT = COMP + "RecipeComponentType";
    private static final String OLD_EVENTS = KJS + "bindings/event/ServerEvents";
    private static final String NEW_EVENTS = KJS + "plugin/builtin/event/ServerEvents";
    /**
     * The descriptor of register with one RecipeComponentType argument and a void return. Step 1
     * must produce it from the older register(RecipeComponent) descriptor, and step 5 starts from
     * it.
     */
    private static final String REGISTER_DESC = "(L" + RCT + ";)V";

    /**
     * Builds a minimal class tree with a name, Object as its superclass and the given methods. The
     * fields, interfaces and inner classes lists are left as ClassNode creates them, so tests add
     * to them directly.
     */
    private static ClassNode classNode(String name, MethodNode... methods) {
        ClassNode cn = new ClassNode();
        cn.name = name;
        cn.superName = "java/lang/Object";
        cn.methods.addAll(List.of(methods));
        return cn;
    }

    /**
     * Each method is static with no signature or exceptions, and its body is just the given nodes
     * in order, with no return. This is enough because the tree is only inspected, never written
     * out or verified.
     */
    private static MethodNode method(String name, String desc, AbstractInsnNode... insns) {
        MethodNode mn = new MethodNode(ACC_STATIC, name, desc, null, null);
        for (AbstractInsnNode insn : insns) mn.instructions.add(insn);
        return mn;
    }

    /**
     * Passes null as the voting context and returns the transformer's result. The failure test
     * expects that result to be the very same tree.
     */
    private static ClassNode transform(ClassNode cn) {
        return new GTCEuTransformer().transform(cn, null);
    }

    /**
     * Puts an old name of a renamed class in every kind of place a class name can appear. These
     * are call owners and descriptors, a field descriptor, a cast to a nested class, a class
     * constant, an annotation descriptor and value, an inner-class entry, and the lambda's
     * implementation handle and instantiated type. Each must then name the new class.
     */
    @Test
    void step1RewritesRenamedClassesWhereverTheyAreNamed() {
        MethodInsnNode call = new MethodInsnNode(INVOKESTATIC, OLD_EVENTS, "get", "()L" + OLD_EVENTS + ";");
        FieldInsnNode field = new FieldInsnNode(GETSTATIC, "x/Y", "f", "L" + KJS + "recipe/schema/RecipeSchemaFunction;");
        TypeInsnNode cast = new TypeInsnNode(CHECKCAST, OLD_EVENTS + "$Inner");
        LdcInsnNode constant = new LdcInsnNode(Type.getObjectType(OLD_EVENTS));
        // The older registry call is invokevirtual with a RecipeComponent argument. It must become
        // an interface call on RecipeComponentTypeRegistry whose descriptor is REGISTER_DESC.
        MethodInsnNode register = new MethodInsnNode(INVOKEVIRTUAL, KJS + "recipe/schema/RecipeComponentFactoryRegistry",
                "register", "(L" + RC + ";)V", false);
        MethodInsnNode itemStack = new MethodInsnNode(INVOKESTATIC, KJS + "item/ItemStackJS", "of", "()V");
        String lambdaDesc = "(L" + OLD_EVENTS + ";)V";
        // bsmArgs holds the erased type, the implementation handle and the instantiated type. Only
        // indices 1 and 2 name the old class, so only they are checked below.
        InvokeDynamicInsnNode lambda = new InvokeDynamicInsnNode("accept", "()Ljava/util/function/Consumer;",
                new Handle(H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "()V", false),
                Type.getMethodType("(Ljava/lang/Object;)V"), new Handle(H_INVOKESTATIC, "x/Y", "lambda$m$0", lambdaDesc, false),
                Type.getMethodType(lambdaDesc));
        MethodNode m = method("m", "()V", call, field, cast, constant, register, itemStack, lambda);
        m.visibleAnnotations = new ArrayList<>(List.of(new AnnotationNode("L" + OLD_EVENTS + ";")));
        m.visibleAnnotations.get(0).values = new ArrayList<>(List.of("v", Type.getObjectType(OLD_EVENTS)));
        // A method returning RecipeComponent, whose descriptor must end up returning
        // RecipeComponentType.
        MethodNode type = method("type", "()L" + RC + ";");
        // The class name is part of the input, since the asList test below shows that rewrites can
        // differ by class.
        ClassNode cn = classNode("com/gregtechceu/gtceu/integration/kjs/GTCEuServerEvents", m, type);
        // InnerClasses entries hold names apart from the instructions, so both the entry's name
        // and its outer name are checked separately.
        cn.innerClasses.add(new InnerClassNode(OLD_EVENTS + "$Inner", OLD_EVENTS, "Inner", ACC_STATIC));

        transform(cn);

        assertEquals(NEW_EVENTS, call.owner);
        assertEquals("()L" + NEW_EVENTS + ";", call.desc);
        assertEquals("L" + KJS + "recipe/schema/function/RecipeSchemaFunction;", field.desc);
        assertEquals(NEW_EVENTS + "$Inner", cast.desc);
        assertEquals(Type.getObjectType(NEW_EVENTS), constant.cst);
        assertEquals("L" + NEW_EVENTS + ";", m.visibleAnnotations.get(0).desc);
        assertEquals(Type.getObjectType(NEW_EVENTS), m.visibleAnnotations.get(0).values.get(1));
        assertEquals(NEW_EVENTS + "$Inner", cn.innerClasses.get(0).name);
        assertEquals(NEW_EVENTS, cn.innerClasses.get(0).outerName);
        assertEquals(COMP + "RecipeComponentTypeRegistry", register.owner);
        assertEquals(INVOKEINTERFACE, register.getOpcode());
        assertTrue(register.itf);
        assertEquals(REGISTER_DESC, register.desc);
        assertEquals("()L" + RCT + ";", type.desc);
        assertEquals("com/gregtechceu/gtceucompat/kjsshim/ItemStackJS", itemStack.owner);
        String newLambdaDesc = "(L" + NEW_EVENTS + ";)V";
        assertEquals(newLambdaDesc, ((Handle) lambda.bsmArgs[1]).getDesc());
        assertEquals(Type.getMethodType(newLambdaDesc), lambda.bsmArgs[2]);
    }

    /**
     * TIME is declared as TimeComponent. The declaration, its GETSTATIC and its PUTSTATIC must all
     * be retyped to RecipeComponentType together, because a field access names its field by both
     * name and descriptor.
     */
    @Test
    void steps2To4NarrowComponentFieldsAndRedirectKeysAndRenames() {
        String time = "L" + COMP + "TimeComponent;";
        String owner = "com/gregtechceu/gtceu/integration/kjs/recipe/GTRecipeSchema";
        FieldInsnNode read = new FieldInsnNode(GETSTATIC, owner, "TIME", time);
        FieldInsnNode write = new FieldInsnNode(PUTSTATIC, owner, "TIME", time);
        // A key call on TimeComponent must move to RecipeComponentType.
        MethodInsnNode key = new MethodInsnNode(INVOKEVIRTUAL, COMP + "TimeComponent", "key", "()V", false);
        // STRICT_ITEM_STACK must be redirected to the field name ITEM_STACK.
        FieldInsnNode strict = new FieldInsnNode(GETSTATIC, COMP + "ItemStackComponent", "STRICT_ITEM_STACK", "Ljava/lang/Object;");
        // These two reads have the same field name and descriptor but different owners. The read
        // from KubeJS's Components is retyped, while the read from the GTCEu class keeps
        // RecipeComponent, so the retyping goes by owner.
        FieldInsnNode kjsOwned = new FieldInsnNode(GETSTATIC, COMP + "Components", "C", "L" + RC + ";");
        FieldInsnNode gtOwned = new FieldInsnNode(GETSTATIC, owner, "C", "L" + RC + ";");
        ClassNode cn = classNode(owner, method("m", "()V", read, write, key, strict, kjsOwned, gtOwned));
        cn.fields.add(new FieldNode(ACC_STATIC, "TIME", time, null, null));

        transform(cn);

        assertEquals("L" + RCT + ";", cn.fields.get(0).desc);
        assertEquals("L" + RCT + ";", read.desc);
        assertEquals("L" + RCT + ";", write.desc);
        assertEquals(RCT, key.owner);
        assertEquals("ITEM_STACK", strict.name);
        assertEquals("L" + RCT + ";", kjsOwned.desc);
        assertEquals("L" + RC + ";", gtOwned.desc);
    }

    /**
     * register now takes a RecipeComponentType, so this test checks what is pushed before it. A
     * value read from a GTCEu field typed RecipeComponent gets a CHECKCAST inserted right before
     * the call. A value from a static method or from a field already typed RecipeComponentType is
     * passed through unchanged.
     */
    @Test
    void step5FixesCallKindsCastsAsListAndNested() {
        String gtField = "com/gregtechceu/gtceu/integration/kjs/recipe/components/GTRecipeComponents";
        // An interface call on RecipeComponentType must become invokevirtual with itf false.
        MethodInsnNode onType = new MethodInsnNode(INVOKEINTERFACE, RCT, "id", "()V", true);
        FieldInsnNode fieldRead = new FieldInsnNode(GETSTATIC, gtField, "TAG", "L" + RC + ";");
        MethodInsnNode afterField = registerCall();
        MethodInsnNode afterCall = registerCall();
        MethodInsnNode afterTyped = registerCall();
        MethodInsnNode asList = new MethodInsnNode(INVOKEINTERFACE, RC, "asList", "()L" + RC + ";", true);
        // A key call on RecipeComponentType must move to the RecipeComponent interface as an
        // interface call.
        MethodInsnNode key = new MethodInsnNode(INVOKEVIRTUAL, RCT, "key", "()V", false);
        // NESTED on SizedIngredientComponent is renamed to FLAT, while the same name on
        // SizedFluidIngredientComponent stays. The rename therefore depends on the owner.
        FieldInsnNode nested = new FieldInsnNode(GETSTATIC, COMP + "SizedIngredientComponent", "NESTED", "L" + RC + ";");
        FieldInsnNode fluidNested = new FieldInsnNode(GETSTATIC, COMP + "SizedFluidIngredientComponent", "NESTED", "L" + RC + ";");
        // A label and a line-number node sit between the first field read and register. The
        // inserted cast must still come directly before register, after these pseudo-instructions.
        MethodNode m = method("m", "()V", onType,
                fieldRead, new LabelNode(), new LineNumberNode(7, new LabelNode()), afterField,
                new MethodInsnNode(INVOKESTATIC, gtField, "make", "()L" + RC + ";", false), afterCall,
                new FieldInsnNode(GETSTATIC, gtField, "T", "L" + RCT + ";"), afterTyped,
                asList, key, nested, fluidNested);

        transform(classNode("com/gregtechceu/gtceu/integration/kjs/recipe/GTRecipeSchema", m));

        assertEquals(INVOKEVIRTUAL, onType.getOpcode());
        assertFalse(onType.itf);
        assertEquals(CHECKCAST, afterField.getPrevious().getOpcode());
        assertEquals(RCT, ((TypeInsnNode) afterField.getPrevious()).desc);
        assertEquals(INVOKESTATIC, afterCall.getPrevious().getOpcode());
        assertEquals(GETSTATIC, afterTyped.getPrevious().getOpcode());
        assertEquals("()L" + COMP + "ListRecipeComponent;", asList.desc);
        assertEquals(RC, key.owner);
        assertEquals(INVOKEINTERFACE, key.getOpcode());
        assertTrue(key.itf);
        assertEquals("FLAT", nested.name);
        assertEquals("NESTED", fluidNested.name);
    }

    @Test
    void asListIsRetypedInGTRecipeSchemaAndItsInnerClassOnly() {
        assertEquals("()L" + COMP + "ListRecipeComponent;", asListDescIn("GTRecipeSchema$GTKubeRecipe"));
        assertEquals("()L" + RC + ";", asListDescIn("GTShapedRecipeSchema"));
    }

    /**
     * Builds a class with one asList call under the given simple name in the recipe package,
     * transforms it and returns the descriptor. For example, GTRecipeSchema$GTKubeRecipe yields
     * ListRecipeComponent and GTShapedRecipeSchema yields RecipeComponent.
     */
    private static String asListDescIn(String cls) {
        MethodInsnNode asList = new MethodInsnNode(INVOKEINTERFACE, RC, "asList", "()L" + RC + ";", true);
        transform(classNode("com/gregtechceu/gtceu/integration/kjs/recipe/" + cls, method("m", "()V", asList)));
        return asList.desc;
    }

    /**
     * Captures System.err while transforming a class that makes the transformer fail partway. The
     * tree must come back unchanged as an object and the error text must name the class, with no
     * exception reaching the caller.
     */
    @Test
    void aFailureInsideTransformIsCaughtAndPrinted() {
        ClassNode cn = classNode("com/gregtechceu/gtceu/integration/kjs/Validator");
        // ClassNode starts with an empty interfaces list, and replacing it with null is what makes
        // this transform fail.
        cn.interfaces = null;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            assertSame(cn, transform(cn));
        } finally {
            System.setErr(saved);
        }
        assertTrue(err.toString().contains("ERROR transforming com/gregtechceu/gtceu/integration/kjs/Validator"), err.toString());
    }

    /**
     * A fresh register call already in its rewritten form, so the only thing under test is the
     * instruction placed before it.
     */
    private static MethodInsnNode registerCall() {
        return new MethodInsnNode(INVOKEINTERFACE, COMP + "RecipeComponentTypeRegistry", "register", REGISTER_DESC, true);
    }
}
