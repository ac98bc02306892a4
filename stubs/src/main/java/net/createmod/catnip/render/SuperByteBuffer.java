// Stand-in for catnip's SuperByteBuffer: model boxes with their own transform and light, drawn into a vertex consumer through a pose.
package net.createmod.catnip.render;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SuperByteBuffer {
    /** Face corners of a unit box (down, up, north, south, west, east), each with its outward normal last. */
    private static final float[][][] FACES = {
            {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, -1, 0}},
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
            {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {0, 0, -1}},
            {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {-1, 0, 0}},
            {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 0, 0}}};

    private final List<AABB> boxes;
    private final Matrix4f transform = new Matrix4f();
    private int packedLight = LightTexture.FULL_BRIGHT;

    public SuperByteBuffer(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        transform.translate(x, y, z);
        return this;
    }

    /** Turns by the angle (radians) about the given direction through the block's centre. */
    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        transform.translate(0.5F, 0.5F, 0.5F);
        transform.rotate(new Quaternionf().rotationAxis(radians, axis.getStepX(), axis.getStepY(), axis.getStepZ()));
        transform.translate(-0.5F, -0.5F, -0.5F);
        return this;
    }

    /** Turns the model (about the block's centre) so that one direction ends up along another. */
    public SuperByteBuffer rotateCentered(Direction from, Direction to) {
        if (from == to) {
            return this;
        }
        Vector3f a = new Vector3f(from.getStepX(), from.getStepY(), from.getStepZ());
        Vector3f b = new Vector3f(to.getStepX(), to.getStepY(), to.getStepZ());
        Quaternionf rotation;
        if (from == to.getOpposite()) {
            // Half a turn about an axis across the two.
            Vector3f across = from.getAxis() == Direction.Axis.Y ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
            rotation = new Quaternionf().rotationAxis((float) Math.PI, across);
        } else {
            rotation = new Quaternionf().rotationTo(a, b);
        }
        transform.translate(0.5F, 0.5F, 0.5F);
        transform.rotate(rotation);
        transform.translate(-0.5F, -0.5F, -0.5F);
        return this;
    }

    public SuperByteBuffer light(int packedLight) {
        this.packedLight = packedLight;
        return this;
    }

    /** Emits every box (6 quads each) through the pose and this buffer's transform; the transform then resets. */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
        Matrix4f matrix = new Matrix4f(poseStack.last().pose()).mul(transform);
        Matrix3f normalMatrix = new Matrix3f(poseStack.last().normal()).mul(new Matrix3f(transform).invert().transpose());
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (AABB box : boxes) {
            for (float[][] face : FACES) {
                normalMatrix.transform(face[4][0], face[4][1], face[4][2], n);
                if (n.lengthSquared() > 0.0F) {
                    n.normalize();
                }
                for (int i = 0; i < 4; i++) {
                    float x = (float) (face[i][0] == 0 ? box.minX : box.maxX);
                    float y = (float) (face[i][1] == 0 ? box.minY : box.maxY);
                    float z = (float) (face[i][2] == 0 ? box.minZ : box.maxZ);
                    matrix.transformPosition(x, y, z, p);
                    consumer.addVertex(p.x(), p.y(), p.z())
                            .setColor(255, 255, 255, 255)
                            .setUv(i < 2 ? 0.0F : 1.0F, i == 1 || i == 2 ? 1.0F : 0.0F)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(packedLight)
                            .setNormal(n.x(), n.y(), n.z());
                }
            }
        }
        transform.identity();
        packedLight = LightTexture.FULL_BRIGHT;
    }
}
