// Stand-in for ModLauncher's ITransformationService: the members the host calls on a service.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices);

    List<? extends ITransformer<?>> transformers();
}
