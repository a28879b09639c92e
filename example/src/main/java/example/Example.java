package example;

import com.wf.gemrender.GemRender;
import com.wf.gemrender.lens.Lenses;

import host.Host;

import java.nio.file.Path;

/** Another mod's use of GemRender: the stand-in host starts it as Forge would, then it runs some frames. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path png = Path.of(args.length > 0 ? args[0] : "example.png");
        Host.start(GemRender.class);
        Host.frames(60);
        Lenses.getInstance().submit(0.5, 61.5, 8.0, 3f, 0.5f, 1.5f);
        Lenses.getInstance().measure();
        Host.frame();
        System.out.println(Lenses.getInstance().report());
        Host.writePng(png);
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
