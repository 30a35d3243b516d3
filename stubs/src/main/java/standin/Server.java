// Stand-in for the game server that NeoForge starts (Minecraft, NeoForge's loader, CC: Tweaked and
// Sable are served by no registry here): it boots Mixin, loads the mod as the loader does and runs
// one server level in which Sable runs, driven by console commands read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import dan200.computercraft.shared.ModRegistry;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Server {
    /** The loaded mods' instances, by mod id. */
    public static final Map<String, Object> MODS = new HashMap<>();
    private static boolean loaded;

    private Server() {
    }

    public static void main(String[] args) throws Exception {
        loadMod();
        final Level level = newLevel();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.println(run(level, line.trim()));
        }
    }

    /**
     * Boots Mixin with the config that the mods.toml names, constructs the @Mod class whose id it
     * declares and registers that mod's game-bus subscribers, then registers the hosts' blocks.
     */
    public static synchronized void loadMod() throws IOException, URISyntaxException, ReflectiveOperationException {
        if (loaded) return;
        loaded = true;
        // The bus logs through Log4j's API alone; its simple logger needs no implementation.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        final ClassLoader loader = Server.class.getClassLoader();
        final URL modsToml = loader.getResource("META-INF/neoforge.mods.toml");
        final String toml = read(modsToml.openStream());
        final String modId = find(toml, "modId");
        final String config = find(toml, "config");
        MixinHost.boot(config);
        final String mixinPackage = find(read(loader.getResourceAsStream(config)), "package") + ".";

        // Like the loader, look at every class of the mod file but the mixins, without running any.
        final Path root = Path.of(modsToml.toURI()).getParent().getParent();
        final List<String> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.map(file -> root.relativize(file).toString().replace('\\', '/'))
                .filter(name -> name.endsWith(".class"))
                .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                .filter(name -> !name.startsWith(mixinPackage))
                .forEach(classes::add);
        }
        for (final String name : classes) {
            final Class<?> type = Class.forName(name, false, loader);
            final Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                MODS.put(modId, type.getConstructor().newInstance());
                System.out.println("Loaded mod " + modId + " (" + name + ")");
            }
            final EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId) && subscriber.bus() == EventBusSubscriber.Bus.GAME) {
                NeoForge.EVENT_BUS.register(type);
                System.out.println("Registered " + name + " on the game event bus");
            }
        }
        // The hosts' own start: vanilla blocks, CC: Tweaked's blocks, Sable.
        Class.forName(Blocks.class.getName(), true, loader);
        Class.forName(ModRegistry.class.getName(), true, loader);
        Class.forName(SubLevelAssemblyHelper.AssemblyTransform.class.getName(), true, loader);
    }

    /** A new server level in which Sable runs, with its spawn chunks loaded. */
    public static Level newLevel() {
        return new SableLevel();
    }

    /** Runs server ticks: each moves game time on by one and posts ServerTickEvent.Post. */
    public static void tick(Level level, int count) {
        for (int i = 0; i < count; i++) {
            level.advanceTime();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        }
    }

    /** Runs one console command and says what it did; a bad line is reported, not thrown. */
    public static String run(Level level, String line) {
        final String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "setblock" -> {
                    final BlockPos pos = pos(words, 1);
                    level.setBlock(pos, parseState(words[4]), Block.UPDATE_ALL);
                    return "Set " + pos + " to " + level.getBlockState(pos);
                }
                case "move" -> {
                    final List<BlockPos> blocks = new ArrayList<>();
                    for (int i = 8; i < words.length; i += 3) blocks.add(pos(words, i));
                    if (blocks.isEmpty()) throw new IllegalArgumentException("no blocks to move");
                    SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(
                        pos(words, 1), pos(words, 4), Rotation.valueOf(words[7])), blocks);
                    return "Moved " + blocks.size() + " blocks";
                }
                case "tick" -> {
                    tick(level, Integer.parseInt(words[1]));
                    return "Game time " + level.getGameTime();
                }
                case "chunk" -> {
                    level.loadChunk(new ChunkPos(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
                    return "Loaded chunk " + words[1] + " " + words[2];
                }
                case "unload" -> {
                    NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
                    return "Unloaded the level";
                }
                case "show" -> {
                    final BlockPos pos = pos(words, 1);
                    final BlockEntity blockEntity = level.getBlockEntity(pos);
                    return pos + ": " + level.getBlockState(pos) + (blockEntity == null ? "" : " " + blockEntity);
                }
                default -> {
                    return "Unknown command: " + words[0];
                }
            }
        } catch (RuntimeException failure) {
            return "Bad command: " + line + " (" + failure + ")";
        }
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Reads a state as /setblock writes it: {@code namespace:path[name=value,...]}. */
    public static BlockState parseState(String text) {
        final int bracket = text.indexOf('[');
        final ResourceLocation id = ResourceLocation.parse(bracket < 0 ? text : text.substring(0, bracket));
        final Block block = BuiltInRegistries.BLOCK.get(id);
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        for (final String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            final String[] parts = pair.split("=", 2);
            final Property<?> property = state.getProperties().stream()
                .filter(candidate -> candidate.getName().equals(parts[0])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no property " + parts[0] + " on " + id));
            state = with(state, property, parts[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
            .orElseThrow(() -> new IllegalArgumentException("bad value " + value + " for " + property.getName())));
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first {@code key = "value"} (TOML) or {@code "key": "value"} (JSON) at the start of a line. */
    private static String find(String text, String key) {
        final Matcher matcher = Pattern.compile("(?m)^\\s*\"?" + key + "\"?\\s*[=:]\\s*\"([^\"]*)\"").matcher(text);
        if (!matcher.find()) throw new IllegalStateException("no " + key);
        return matcher.group(1);
    }

    /** The server level; Sable's mixin makes such a level hold its sub-level plots. */
    private static final class SableLevel extends Level implements SubLevelContainerHolder {
        private final Object plotContainer = new Object();

        private SableLevel() {
            super(false);
            for (int x = -2; x < 2; x++) {
                for (int z = -2; z < 2; z++) loadedChunks.add(new ChunkPos(x, z).toLong());
            }
        }

        @Override
        public Object sable$getPlotContainer() {
            return plotContainer;
        }
    }
}
