package dev.galtaria.interaction;

import net.minecraft.core.Direction;

/** A position in a host block's 7x7x7 micro-grid, stored as three local axes (0-6). */
public record MicroPos(int x, int y, int z) {

  public static final int SCALE = 7;
  public static final int CELL_COUNT = SCALE * SCALE * SCALE;

  private static final MicroPos[] BY_INDEX = createIndexCache();

  /**
   * Rejects any axis outside 0-6, so every instance is a valid cell.
   */
  public MicroPos {
    if (!isInside(x, y, z)) {
      throw new IllegalArgumentException("Micro position outside 7x7x7: " + x + "," + y + "," + z);
    }
  }

  /** Packs x fastest, then y, then z. */
  public int index() {
    // Range is 0-342; for example, (1,2,3) gives 1 + 7*(2 + 7*3) = 162.
    return x + SCALE * (y + SCALE * z);
  }

  public static MicroPos fromIndex(final int index) {
    if (index < 0 || index >= CELL_COUNT) {
      throw new IndexOutOfBoundsException("Micro cell index: " + index);
    }
    // Returns the shared cached instance; fromIndex(i).index() == i.
    return BY_INDEX[index];
  }

  private static MicroPos[] createIndexCache() {
    final MicroPos[] cache = new MicroPos[CELL_COUNT];
    for (int index = 0; index < CELL_COUNT; index++) {
      final int x = index % SCALE;
      final int y = (index / SCALE) % SCALE;
      final int z = index / (SCALE * SCALE);
      cache[index] = new MicroPos(x, y, z);
    }
    return cache;
  }

  /** The neighbour one step in `direction`, or `null` when it lies outside the grid. */
  @org.jetbrains.annotations.Nullable
  public MicroPos relativeOrNull(final Direction direction) {
    final int nx = x + direction.getStepX();
    final int ny = y + direction.getStepY();
    final int nz = z + direction.getStepZ();
    // Indexes the cache directly instead of constructing, since the constructor would throw for
    // positions outside the grid.
    return isInside(nx, ny, nz) ? BY_INDEX[nx + SCALE * (ny + SCALE * nz)] : null;
  }

  public static boolean isInside(final int x, final int y, final int z) {
    return x >= 0 && x < SCALE && y >= 0 && y < SCALE && z >= 0 && z < SCALE;
  }
}
