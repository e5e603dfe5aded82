// Stand-in for ModLauncher's TargetType: only the class target is used.
package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;

public final class TargetType<T> {
    public static final TargetType<ClassNode> CLASS = new TargetType<>();

    private TargetType() {
    }
}
