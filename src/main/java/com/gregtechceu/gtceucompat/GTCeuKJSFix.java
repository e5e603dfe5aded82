/*
 * Declares the mod id "gtceu_kjs_fix"; the class has no members.
 */
package com.gregtechceu.gtceucompat;

import net.neoforged.fml.common.Mod;

@Mod("gtceu_kjs_fix")
public class GTCeuKJSFix {
}
