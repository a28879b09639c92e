package example;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.effect.Effects;

import host.Host;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Another mod's use of GemRender: the stand-in host starts it as Forge would, then it runs some frames. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path png = Path.of(args.length > 0 ? args[0] : "example.png");
        Host.start(GemRender.class);
        Host.frame();
        Effects.spawn(Minecraft.m_91087_().f_91073_, "NUCLEAR", 0.5, 66.0, 40.5, 0.5F, 200F, 0);
        Host.frames(60);
        System.out.println("active effects: " + Effects.activeCount());
        Host.writePng(png);
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
