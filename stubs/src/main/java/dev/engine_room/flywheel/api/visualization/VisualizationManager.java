// Stand-in for Flywheel 1.0's VisualizationManager: makes an effect's visual on the frame after queueAdd, calls
// beginFrame of dynamic visuals each frame and deletes on queueRemove. It draws nothing: Flywheel is a renderer.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelAccessor;

public class VisualizationManager implements VisualizationContext {
    private static final Map<LevelAccessor, VisualizationManager> MANAGERS = new WeakHashMap<>();
    private final VisualManager<Effect> effects = new VisualManager<>();
    public final Map<Effect, Visual> visuals = new LinkedHashMap<>();
    public final InstancerProvider instancers = new InstancerProvider();
    private Vec3i origin = new Vec3i(0, 0, 0);

    public static boolean supportsVisualization(LevelAccessor level) {
        // Any non-null level counts as supported here; Flywheel's also needs its backend to be on.
        return level != null;
    }

    public static VisualizationManager get(LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.computeIfAbsent(level, l -> new VisualizationManager()) : null;
    }

    public static VisualizationManager getOrThrow(LevelAccessor level) {
        if (!supportsVisualization(level)) {
            throw new IllegalStateException("Visualization is not supported in level " + level);
        }
        return get(level);
    }

    public VisualManager<Effect> effects() {
        return effects;
    }

    @Override
    public InstancerProvider instancerProvider() {
        return instancers;
    }

    @Override
    public Vec3i renderOrigin() {
        return origin;
    }

    /** The host's call once a frame. */
    public void beginFrame(float partialTick) {
        // The origin follows the camera's block position every frame, whereas Flywheel moves it
        // only once the camera drifts far from it.
        origin = BlockPos.m_274446_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
        for (Effect effect : effects.removed) {
            Visual visual = visuals.remove(effect);
            if (visual != null) {
                visual.delete();
            }
            effects.added.remove(effect);
        }
        effects.removed.clear();
        for (Effect effect : effects.added) {
            visuals.computeIfAbsent(effect, e -> e.visualize(this, partialTick));
        }
        effects.added.clear();
        DynamicVisual.Context context = () -> partialTick;
        for (Visual visual : visuals.values()) {
            if (visual instanceof SimpleDynamicVisual dynamic) {
                dynamic.beginFrame(context);
            }
        }
    }
}
