/*
 * Keeps an identity-keyed registry of live effects, each bridged to a Flywheel effect visual and
 * to SceneEffects. A consumer either calls submit() every frame for a keyed effect whose age it
 * supplies, or calls spawn() for a self-timed effect that beginFrame() advances from level game
 * time. beginFrame() runs at the start of each render tick, before the visuals' own frame: it
 * counts frames, drops everything on a level change, re-registers entries with a new visualization
 * manager, expires entries and recomputes self-timed frames. Entry.update stores the newest State,
 * which the Visual pushes into its volumes, and reports the brightest glow to SceneEffects.
 */
package com.wf.gemrender.effect;

import com.wf.gemrender.volume.GemRenderVolumeTypes;
import com.wf.gemrender.volume.Volume;
import com.wf.gemrender.volume.VolumeInstance;
import com.wf.gemrender.volume.VolumeModels;
import com.wf.gemrender.volume.VolumeShape;
import com.wf.gemrender.volume.Volumetrics;

import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visual.EffectVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.visual.AbstractVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** Drives temporary effect volumes and their scene grading. */
public final class Effects {
    /**
     * Keys are consumer objects for submit() or the Entry itself for spawn(); identity lookup
     * keeps distinct key instances apart even when they are equal.
     */
    private static final Map<Object, Entry> LIVE = new IdentityHashMap<>();
    private static Level level;
    private static long frame;
    /**
     * False until the first beginFrame, so nothing is accepted before the frame driver is running.
     */
    private static boolean installed;
    /**
     * Matches the bit EffectFamily.frame tests in the variant.
     */
    public static final int NO_FLASH = 0x100;

    private Effects() {}

    /**
     * The world must be both the level beginFrame last saw and the current client level.
     */
    public static boolean available(Level world) {
        return installed && world != null && world == level
                && world == Minecraft.m_91087_().f_91073_
                && VisualizationManager.supportsVisualization(world)
                && Volumetrics.getInstance().available();
    }

    /** Updates one consumer-owned effect without recreating its stateful visual. */
    public static boolean submit(Object key, Level world, String family, double x, double y, double z,
            float age, float scale, float lifetime, int variant) {
        // Returns false without touching the registry; a null key, bad position, unknown family
        // name (valueOf throws) or invalid timing values throw instead.
        if (!available(world)) return false;
        if (key == null) throw new IllegalArgumentException("Tracked effect needs a key");
        checkPosition(x, y, z);
        EffectFamily style = EffectFamily.valueOf(family);
        // Computed before the registry changes, so a throwing call leaves any existing entry as it
        // was.
        EffectFamily.Frame frame = style.frame(age, scale, lifetime, variant);
        Entry entry = LIVE.get(key);
        // A family change needs a new entry because a Visual fixes its part count when it is
        // created.
        if (entry == null || entry.family != style) {
            if (entry != null) remove(entry);
            entry = new Entry(world, style, false, scale, lifetime, variant);
            LIVE.put(key, entry);
            // State must exist before queueAdd, because the Visual constructor reads it.
            entry.state = new State(x, y, z, age, frame);
            entry.manager.effects().queueAdd(entry);
        }
        // A keyed effect expires in beginFrame once more than 2 frames pass without a submit.
        entry.lastFrame = Effects.frame;
        entry.update(x, y, z, age, frame);
        return true;
    }

    /** Starts a self-timed effect that expires after its lifetime. */
    public static boolean spawn(Level world, String family, double x, double y, double z,
            float scale, float lifetime, int variant) {
        if (!available(world)) return false;
        checkPosition(x, y, z);
        EffectFamily style = EffectFamily.valueOf(family);
        EffectFamily.Frame frame = style.frame(0F, scale, lifetime, variant);
        Entry entry = new Entry(world, style, true, scale, lifetime, variant);
        entry.state = new State(x, y, z, 0F, frame);
        // Keyed by itself, so it can never collide with a consumer key.
        LIVE.put(entry, entry);
        entry.manager.effects().queueAdd(entry);
        return true;
    }

    /** Updates every active effect once per frame and removes expired ones. */
    public static void beginFrame(float partialTick) {
        installed = true;
        frame++;
        ClientLevel active = Minecraft.m_91087_().f_91073_;
        // On a level change every entry is queued for removal on its manager, and scene grading is
        // cleared.
        if (active != level) { for (Entry entry : LIVE.values()) remove(entry); LIVE.clear(); SceneEffects.clear(); level = active; }
        // When effects are unavailable, entries are kept but not re-registered.
        VisualizationManager manager = available(active) ? VisualizationManager.get(active) : null;
        Iterator<Entry> iterator = LIVE.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (manager != null && entry.manager != manager) { entry.manager = manager; manager.effects().queueAdd(entry); }
            // Game ticks since creation plus the partial tick; born 100, game time 130 and partial
            // 0.5 give 30.5.
            float age = entry.world.m_46467_() - entry.born + partialTick;
            boolean expired = entry.autonomous ? age >= entry.lifetime : frame - entry.lastFrame > 2L;
            if (expired) { remove(entry); iterator.remove(); continue; }
            // Self-timed entries are recomputed at their stored position; keyed entries keep
            // whatever submit last set.
            if (entry.autonomous) {
                State state = entry.state;
                entry.update(state.x, state.y, state.z, age, entry.family.frame(age, entry.scale,
                        entry.lifetime, entry.variant));
            }
        }
    }

    public static int activeCount() { return LIVE.size(); }

    private static void checkPosition(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new IllegalArgumentException("Effect position must be finite");
    }

    /**
     * The visual's _delete later frees its instances and volumes.
     */
    private static void remove(Entry entry) { entry.manager.effects().queueRemove(entry); }

    private static final class Entry implements Effect {
        final Level world; final EffectFamily family; final boolean autonomous;
        final float scale; final float lifetime; final int variant;
        final long born; long lastFrame; double trailTop = Double.NEGATIVE_INFINITY;
        /**
         * Written by update and read by the Visual; the volatile field publishes each complete
         * State.
         */
        volatile State state; VisualizationManager manager;

        Entry(Level world, EffectFamily family, boolean autonomous, float scale,
                float lifetime, int variant) {
            // getOrThrow throws when the world has no visualization manager.
            this.world = world; this.manager = VisualizationManager.getOrThrow(world); this.family = family;
            this.autonomous = autonomous; this.scale = scale; this.lifetime = lifetime;
            this.variant = variant; born = world.m_46467_(); lastFrame = frame;
        }

        void update(double x, double y, double z, float age, EffectFamily.Frame next) {
            // trailTop keeps the highest y+64*scale seen, so the trail hangs from that peak to the
            // current position. At scale 1 and y 70 the top is 134; if y falls to 50, height is
            // (134−50)/1.6 = 52.5 and the offset is 42.
            if (family == EffectFamily.TRAIL) {
                trailTop = Math.max(trailTop, y + 64F * scale);
                EffectFamily.Part p = next.parts()[0];
                float height = (float) (trailTop - y) / 1.6F;
                next = new EffectFamily.Frame(new EffectFamily.Part[] {
                    new EffectFamily.Part(p.shape(), p.style(), p.x(), height, p.z(),
                            height * 0.8F, p.fade(), p.heat(), p.emission(), p.tint(), p.billow())
                }, next.grade(), next.flash(), next.tint());
            }
            // Stored even when unavailable, so the visual keeps the latest values.
            state = new State(x, y, z, age, next);
            if (!Effects.available(world)) return;
            EffectFamily.Part glow = next.parts()[0];
            // After the stem takes over, the mushroom part outshines the fading ball.
            if ((family == EffectFamily.NUCLEAR || family == EffectFamily.STEAM)
                    && next.parts()[1].fade() > glow.fade()) glow = next.parts()[1];
            // 0.77 undoes the division in EffectFamily; for a mushroom, 0.65 of the width is used
            // and the centre is raised by 35% of its height.
            float fireball = Math.max(glow.x(), glow.z())
                    * (glow.shape() == VolumeShape.MUSHROOM ? 0.65F : 0.77F);
            float offset = glow.offsetY() + (glow.shape() == VolumeShape.MUSHROOM ? glow.y() * 0.35F : 0F);
            float light = glow.fade() * glow.heat() * glow.emission() * 0.6F;
            SceneEffects.submit(x, y + offset, z, next.tint(), next.grade(), next.flash(), fireball, light);
        }

        @Override public LevelAccessor level() { return world; }
        @Override public EffectVisual<?> visualize(VisualizationContext ctx, float partialTick) {
            return new Visual(ctx, this, partialTick);
        }
    }

    private static final class Visual extends AbstractVisual implements EffectVisual<Entry>, SimpleDynamicVisual {
        private final Entry entry; private final Volume[] volumes; private final VolumeInstance[] instances;

        Visual(VisualizationContext ctx, Entry entry, float partialTick) {
            super(ctx, entry.world, partialTick); this.entry = entry;
            // The part count is fixed here, and push() relies on later frames of the same family
            // having the same length.
            int count = entry.state.frame.parts().length;
            volumes = new Volume[count]; instances = new VolumeInstance[count];
            Instancer<VolumeInstance> instancer = ctx.instancerProvider()
                    .instancer(GemRenderVolumeTypes.VOLUME, VolumeModels.effect());
            for (int i = 0; i < count; i++) {
                // The low 16 bits of the identity hash times 0.0001 give a per-effect seed from 0
                // to 6.5535.
                volumes[i] = Volume.create(entry.state.frame.parts()[i].style())
                        .seed((System.identityHashCode(entry) & 0xFFFF) * 0.0001F);
                instances[i] = instancer.createInstance().volume(volumes[i].slot());
            }
            push();
        }

        @Override public void beginFrame(DynamicVisual.Context context) { push(); }

        private void push() {
            // State is read once so every part in a push comes from one snapshot.
            State state = entry.state; Vec3i origin = renderOrigin();
            for (int i = 0; i < volumes.length; i++) {
                EffectFamily.Part p = state.frame.parts()[i]; Volume volume = volumes[i];
                if (volume.style() != p.style()) volume.style(p.style());
                volume.shape(p.shape()).extent(p.x(), p.y(), p.z()).fade(p.fade()).billow(p.billow())
                        .heat(p.heat(), p.emission()).emissionTint(p.tint())
                        .animate(state.age * 0.05F, 0.4F);
                // Centres are relative to the render origin, raised by each part's offsetY.
                instances[i].center((float) (state.x - origin.m_123341_()),
                        (float) (state.y + p.offsetY() - origin.m_123342_()),
                        (float) (state.z - origin.m_123343_())).setChanged();
            }
        }

        @Override protected void _delete() {
            for (VolumeInstance instance : instances) instance.delete();
            for (Volume volume : volumes) volume.close();
        }
    }

    /**
     * An immutable snapshot, swapped as a whole on each update.
     */
    private record State(double x, double y, double z, float age, EffectFamily.Frame frame) {}
}
