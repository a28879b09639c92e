/*
 * Drives GemRender from outside the mod. It starts the mod class through Host and runs one frame.
 * It then spawns an effect, eight particles and a light source, and registers a glTF gem as an
 * item renderer. The gem is drawn over 61 frames, and a lens query is submitted just before the
 * last one. It prints the lens report and counts of effects, particles and light shading, then
 * writes a PNG through Host.
 */
package example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.Ids;
import com.wf.gemrender.direct.GemRenderItemRenderer;
import com.wf.gemrender.effect.Effects;
import com.wf.gemrender.gltf.GemRenderGltfModel;
import com.wf.gemrender.lens.Lenses;
import com.wf.gemrender.light.Lights;
import com.wf.gemrender.particle.ParticleBuffer;
import com.wf.gemrender.particle.ParticleStyle;

import host.Host;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Another mod's use of GemRender: the stand-in host starts it as Forge would, then it runs some frames. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The output path is the first argument when one is given, else example.png in the working
        // directory.
        Path png = Path.of(args.length > 0 ? args[0] : "example.png");
        Host.start(GemRender.class);
        Host.frame();
        Effects.spawn(Minecraft.m_91087_().f_91073_, "NUCLEAR", 0.5, 66.0, 40.5, 0.5F, 200F, 0);
        ParticleBuffer particles = ParticleBuffer.getInstance();
        int spark = particles.register(new ParticleStyle(0.15F, 1.0F, 10.0F, 0xFFFFA030));
        for (int i = 0; i < 8; i++) {
            // Sparks lie along x from -1.25 to 2.25, 0.5 apart: i = 0 gives -1.25 and i = 7 gives
            // 2.25.
            particles.spawn(spark, i * 0.5 - 1.25, 63.0, 5.0, 1.0F);
        }
        Lights.register((sink, partialTick) -> {
            sink.point(-12, 70, 40, 16, 0xFFCC66, 1, false);
            sink.spot(3, 65, 12, new Vector3f(0, -1, 0), new Vector3f(0, 0, 1), 10, 15, 30, 0xFFFFFF, 4000, null, false);
        });
        // A swinging textured gem, drawn each frame as an item 3 blocks in front of the camera.
        GemRenderGltfModel gem = GemRenderGltfModel.read(Example.class.getResourceAsStream("/gem.gltf"), uri -> null);
        GemRenderItemRenderer item = GemRenderItemRenderer.register(Ids.of("example", "gem"),
                GemRenderItemRenderer.of(gem, gem.skeleton().animations().get("swing")));
        System.out.println("gem clips " + gem.skeleton().animations().keySet() + ", primitives " + gem.primitives().size());
        // i runs from 0 to 60, so 61 frames run; the lens submit and measure happen only in the
        // final pass, before its frame.
        for (int i = 0; i <= 60; i++) {
            if (i == 60) {
                Lenses.getInstance().submit(0.5, 61.5, 8.0, 3f, 0.5f, 1.5f);
                Lenses.getInstance().measure();
            }
            PoseStack pose = new PoseStack();
            // A new stack is made each pass, so the 20° tilt, the half turn and the translation
            // never build up across frames.
            pose.m_85850_().m_252922_().rotateX((float) Math.toRadians(20)).rotateY((float) Math.PI).translate(-0.5f, -1, 2.5f);
            // When decoded as DirectRenderer's Draw does, 0xF000F0 gives block and sky light of
            // 240/240 = 1 each, and overlay 0xA0000 gives 10 in its top half, which is not below
            // 8, so there is no hurt flash.
            item.m_108829_(new ItemStack(), ItemDisplayContext.FIXED, pose, null, 0xF000F0, 0xA0000);
            Host.frame();
        }
        System.out.println(Lenses.getInstance().report());
        System.out.println("active effects: " + Effects.activeCount());
        System.out.println("live particles: " + particles.live());
        System.out.println("lights shading: " + Lights.shading());
        Host.writePng(png);
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
