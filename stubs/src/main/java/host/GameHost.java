// Stand-in for the game's launcher and NeoForge's mod loader: finds the mod, builds its buses,
// constructs it, posts the loading events, and runs a server world that players act in.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.simibubi.create.Create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class GameHost {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /**
     * One bus is shared by all mods here, whereas NeoForge gives each mod container its own mod
     * bus.
     */
    private static IEventBus modBus;
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final List<Class<?>> CLIENT_SUBSCRIBERS = new ArrayList<>();
    private static RegisterCapabilitiesEvent capabilities;
    private static RegisterTicketControllersEvent tickets;

    private GameHost() {
    }

    /** Loads every mod on the class path once per process: construction, subscribers, registries, events. */
    public static synchronized IEventBus loadMods() {
        if (modBus != null) {
            return modBus;
        }
        modBus = BusBuilder.builder().build();
        // The game's own content, then Create, are loaded before the mods that depend on them.
        net.minecraft.world.item.Items.AIR.getClass();
        Create.init();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                ModContainer container = new ModContainer(mod.value());
                try {
                    // Only a public constructor taking exactly (IEventBus, ModContainer) is
                    // accepted here, whereas NeoForge's loader also takes constructors with fewer
                    // of these, with a Dist, or with no arguments.
                    Constructor<?> constructor = type.getConstructor(IEventBus.class, ModContainer.class);
                    constructor.newInstance(modBus, container);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct mod " + type.getName(), e);
                }
                MODS.add(container);
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) {
                continue;
            }
            // Subscribers naming only CLIENT wait in CLIENT_SUBSCRIBERS until
            // registerClientSubscribers runs, whereas in the game a client run registers them at
            // load and a dedicated server never does.
            if (Arrays.asList(subscriber.value()).contains(Dist.DEDICATED_SERVER)
                    || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                busOf(subscriber).register(type);
            } else {
                CLIENT_SUBSCRIBERS.add(type);
            }
        }
        // Only these four registries get a RegisterEvent here, whereas NeoForge posts one for
        // every registry.
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));
        capabilities = modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        tickets = modBus.post(new RegisterTicketControllersEvent());
        return modBus;
    }

    /** The client's @EventBusSubscriber classes join their buses when a client starts. */
    public static synchronized List<Class<?>> registerClientSubscribers() {
        loadMods();
        for (Class<?> type : CLIENT_SUBSCRIBERS) {
            busOf(type.getAnnotation(EventBusSubscriber.class)).register(type);
        }
        List<Class<?>> registered = new ArrayList<>(CLIENT_SUBSCRIBERS);
        CLIENT_SUBSCRIBERS.clear();
        return registered;
    }

    private static IEventBus busOf(EventBusSubscriber subscriber) {
        return subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
    }

    public static IEventBus modBus() {
        return loadMods();
    }

    public static List<ModContainer> mods() {
        loadMods();
        return List.copyOf(MODS);
    }

    public static RegisterCapabilitiesEvent capabilities() {
        loadMods();
        return capabilities;
    }

    public static RegisterTicketControllersEvent tickets() {
        loadMods();
        return tickets;
    }

    /** Opens the world folder (loading what was saved there), loads the server configs and posts ServerStartedEvent. */
    public static MinecraftServer startServer(Path worldFolder) {
        loadMods();
        for (ModContainer container : MODS) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER) {
                    config.loadFrom(worldFolder.resolve("serverconfig"));
                }
            }
        }
        MinecraftServer server = new MinecraftServer(worldFolder);
        // Only ServerStartedEvent is posted here, whereas the game first posts
        // ServerAboutToStartEvent and ServerStartingEvent.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The haveTime supplier always answers true here and ticks run back to back, whereas
            // the game's server reports whether time is left in the tick and waits between ticks.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        }
    }

    /** Posts ServerStoppingEvent, saves and closes the world, then posts ServerStoppedEvent. */
    public static void stopServer(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public static ServerPlayer join(MinecraftServer server, BlockPos pos) {
        ServerLevel level = server.overworld();
        // The player is only constructed here and no PlayerLoggedInEvent is posted, unlike joining
        // through the game's player list.
        return new ServerPlayer(server, level, pos, 0.0F);
    }

    /** A right-click on a block in the game's order: the event, the block with the item, the block, then the item. */
    public static InteractionResult useItemOn(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        // Unlike the game's ServerPlayerGameMode.useItemOn, this skips the item's onItemUseFirst,
        // the rule that a sneaking player holding items bypasses the block, and the event's
        // useBlock and useItem results.
        PlayerInteractEvent.RightClickBlock event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        ServerLevel level = player.serverLevel();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
        if (itemResult.consumesAction()) {
            return itemResult.result();
        }
        if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            InteractionResult blockResult = state.useWithoutItem(level, player, hit);
            if (blockResult.consumesAction()) {
                return blockResult;
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** A player breaking a block: onDestroyedByPlayer removes it, then the block drops its own item. */
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // No BlockEvent.BreakEvent is posted, and drops ignore loot tables and tools: a
        // non-creative player gets the block's own item whenever that item is not air, whereas the
        // game rolls the block's loot table.
        boolean removed = state.onDestroyedByPlayer(level, pos, player, true, state.getFluidState());
        if (removed && !player.isCreative() && state.getBlock().asItem() != net.minecraft.world.item.Items.AIR) {
            Block.popResource(level, pos, new ItemStack(state.getBlock().asItem()));
        }
        return removed;
    }

    private static List<Class<?>> modClasses() {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = GameHost.class.getClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                for (String name : classNames(tomls.nextElement())) {
                    classes.add(Class.forName(name, false, loader));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return classes;
    }

    private static List<String> classNames(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
            return names;
        }
        Path root;
        try {
            root = Paths.get(toml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String relative = root.relativize(p).toString();
                names.add(relative.substring(0, relative.length() - 6).replace(java.io.File.separatorChar, '.'));
            });
        }
        return names;
    }
}
