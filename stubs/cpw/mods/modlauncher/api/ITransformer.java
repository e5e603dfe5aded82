// Stand-in for ModLauncher's ITransformer and its Target: the members the host and this mod use.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target<T>> targets();

    TargetType<T> getTargetType();

    final class Target<T> {
        private final String className;

        private Target(String className) {
            this.className = className;
        }

        /** className is the dotted binary name, with $ for nested classes. */
        public static <T> Target<T> targetClass(String className) {
            return new Target<>(className);
        }

        public String getClassName() {
            return className;
        }
    }
}
