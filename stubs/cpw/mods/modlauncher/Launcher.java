// Stand-in for the start that ModLauncher and NeoForge's loader give a game: finds the
// transformation services and coremods through ServiceLoader, as those hosts do, and runs their
// transformers over the classes they target in a folder or jar, writing what comes back.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.neoforgespi.coremod.ICoreMod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public final class Launcher {
    /**
     * ModLauncher's Launcher.main boots a game from launch arguments and transforms classes as
     * they load. This main instead takes a class folder or jar and an output folder, runs the
     * matching transformers over each targeted class and writes the results.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: Launcher <a folder of classes, or a jar> <output folder>");
            System.exit(2);
        }
        IEnvironment env = new IEnvironment() {};
        ITransformerVotingContext ctx = new ITransformerVotingContext() {};
        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class).forEach(services::add);
        Set<String> names = services.stream().map(ITransformationService::name).collect(Collectors.toSet());
        List<ITransformer<?>> transformers = new ArrayList<>();
        for (ITransformationService service : services) {
            service.onLoad(env, names);
            service.initialize(env);
            transformers.addAll(service.transformers());
        }
        for (ICoreMod coreMod : ServiceLoader.load(ICoreMod.class)) {
            coreMod.getTransformers().forEach(transformers::add);
        }
        Map<ITransformer<?>, Set<String>> targets = new LinkedHashMap<>();
        for (ITransformer<?> transformer : transformers) {
            targets.put(transformer, transformer.targets().stream().map(ITransformer.Target::getClassName).collect(Collectors.toSet()));
        }

        Path input = Path.of(args[0]);
        Path output = Path.of(args[1]);
        int written = 0;
        try (FileSystem jar = Files.isDirectory(input) ? null : FileSystems.newFileSystem(input)) {
            Path root = jar == null ? input : jar.getPath("/");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : files) {
                String rel = root.relativize(file).toString();
                String name = rel.substring(0, rel.length() - ".class".length()).replace(root.getFileSystem().getSeparator(), ".");
                ClassNode node = null;
                for (Map.Entry<ITransformer<?>, Set<String>> entry : targets.entrySet()) {
                    if (!entry.getValue().contains(name)) continue;
                    if (node == null) {
                        node = new ClassNode();
                        new ClassReader(Files.readAllBytes(file)).accept(node, 0);
                    }
                    @SuppressWarnings("unchecked")
                    ITransformer<ClassNode> transformer = (ITransformer<ClassNode>) entry.getKey();
                    // Only a YES vote runs a transformer here, whereas ModLauncher also acts on
                    // its other vote results.
                    if (transformer.castVote(ctx) == TransformerVoteResult.YES) {
                        node = transformer.transform(node, ctx);
                    }
                }
                if (node == null) continue;
                // Stack and locals sizes are worked out anew as the class is written, not taken from the transformer.
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                node.accept(writer);
                Path out = output.resolve(node.name + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
                System.out.println("patched " + name + " -> " + out);
                written++;
            }
        }
        System.out.println("wrote " + written + " classes to " + output);
    }
}
