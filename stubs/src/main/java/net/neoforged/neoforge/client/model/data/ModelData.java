// Stand-in for NeoForge's ModelData: extra per-position data for block models (none in the stand-in).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
