package dev.galtaria.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.galtaria.blockentity.PrecisionSpaceBlockEntity;
import dev.galtaria.TestWorld;
import dev.galtaria.compat.create.EngineeringGoggleBridge;
import dev.galtaria.interaction.MicroPos;
import dev.galtaria.microspace.MicrospaceManager;

import host.ClientHost;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {
    @TempDir
    Path folder;

    @Test
    void clientJoinsWithTheSpaceRendererAndGoggleProvider() throws Exception {
        try (TestWorld world = new TestWorld(folder)) {
            BlockPos host = new BlockPos(0, 5, 0);
            PrecisionSpaceBlockEntity space = world.placeSpace(host);
            MicrospaceManager.setState(space, new MicroPos(3, 0, 0), Blocks.STONE.defaultBlockState());
            world.tick(1);
            ClientHost client = ClientHost.start(world.server, world.player);
            try {
                PrecisionSpaceBlockEntity seen = (PrecisionSpaceBlockEntity) client.minecraft.level.getBlockEntity(host);
                assertEquals(Blocks.STONE.defaultBlockState(), seen.getState(new MicroPos(3, 0, 0).index()));
                assertInstanceOf(PrecisionSpaceRenderer.class, client.minecraft.getBlockEntityRenderDispatcher().getRenderer(seen));
                Field provider = EngineeringGoggleBridge.class.getDeclaredField("provider");
                provider.setAccessible(true);
                assertSame(EngineeringGoggleClientBridge.INSTANCE, provider.get(null));
            } finally {
                client.disconnect();
            }
        }
    }
}
