// Stand-in for Rhino's TypeInfo, the script type a recipe component reports.
package dev.latvian.mods.rhino.type;

public interface TypeInfo {
}
