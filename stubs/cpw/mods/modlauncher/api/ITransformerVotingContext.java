// Stand-in for ModLauncher's ITransformerVotingContext, passed to castVote and transform.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
