// Stand-in for ModLauncher's IEnvironment, which the host hands to transformation services.
package cpw.mods.modlauncher.api;

public interface IEnvironment {
}
