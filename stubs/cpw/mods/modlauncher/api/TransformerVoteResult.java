// Stand-in for ModLauncher's TransformerVoteResult: the one vote this mod casts.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES
}
