package example;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.light.Lights;

import host.Host;

import java.nio.file.Path;

import org.joml.Vector3f;

/** Another mod's use of GemRender: the stand-in host starts it as Forge would, then it runs some frames. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path png = Path.of(args.length > 0 ? args[0] : "example.png");
        Host.start(GemRender.class);
        Lights.register((sink, partialTick) -> {
            sink.point(-12, 70, 40, 16, 0xFFCC66, 1, false);
            sink.spot(3, 65, 12, new Vector3f(0, -1, 0), new Vector3f(0, 0, 1), 10, 15, 30, 0xFFFFFF, 4000, null, false);
        });
        Host.frames(60);
        Host.writePng(png);
        System.out.println("lights shading: " + Lights.shading());
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
