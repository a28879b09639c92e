// Stand-in for Flywheel 1.0's AbstractVisual.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;

public abstract class AbstractVisual implements Visual {
    protected final VisualizationContext visualizationContext;
    protected final Level level;
    public boolean deleted;

    public AbstractVisual(VisualizationContext ctx, Level level, float partialTick) {
        this.visualizationContext = ctx;
        this.level = level;
    }

    public Vec3i renderOrigin() {
        return visualizationContext.renderOrigin();
    }

    protected abstract void _delete();

    @Override
    public final void delete() {
        if (!deleted) {
            deleted = true;
            _delete();
        }
    }
}
