// Stand-in for KubeJS's RegistryAccessContainer, taken and not read by the ItemStackJS shim.
package dev.latvian.mods.kubejs.util;

public class RegistryAccessContainer {
}
