package example;

import com.wf.gemrender.GemRender;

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
        Host.writePng(png);
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
