package example;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.effect.Effects;
import com.wf.gemrender.lens.Lenses;
import com.wf.gemrender.light.Lights;
import com.wf.gemrender.particle.ParticleBuffer;
import com.wf.gemrender.particle.ParticleStyle;

import host.Host;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.joml.Vector3f;

/** Another mod's use of GemRender: the stand-in host starts it as Forge would, then it runs some frames. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path png = Path.of(args.length > 0 ? args[0] : "example.png");
        Host.start(GemRender.class);
        Host.frame();
        Effects.spawn(Minecraft.m_91087_().f_91073_, "NUCLEAR", 0.5, 66.0, 40.5, 0.5F, 200F, 0);
        ParticleBuffer particles = ParticleBuffer.getInstance();
        int spark = particles.register(new ParticleStyle(0.15F, 1.0F, 10.0F, 0xFFFFA030));
        for (int i = 0; i < 8; i++) {
            particles.spawn(spark, i * 0.5 - 1.25, 63.0, 5.0, 1.0F);
        }
        Lights.register((sink, partialTick) -> {
            sink.point(-12, 70, 40, 16, 0xFFCC66, 1, false);
            sink.spot(3, 65, 12, new Vector3f(0, -1, 0), new Vector3f(0, 0, 1), 10, 15, 30, 0xFFFFFF, 4000, null, false);
        });
        Host.frames(60);
        Lenses.getInstance().submit(0.5, 61.5, 8.0, 3f, 0.5f, 1.5f);
        Lenses.getInstance().measure();
        Host.frame();
        System.out.println(Lenses.getInstance().report());
        System.out.println("active effects: " + Effects.activeCount());
        System.out.println("live particles: " + particles.live());
        System.out.println("lights shading: " + Lights.shading());
        Host.writePng(png);
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
