// Stand-in for the Minecraft client and Forge loader around GemRender: a GLFW window with a real GL core context,
// the main target, Forge's construction of the @Mod class and its subscribers, and Minecraft's frame in Forge's order.
package host;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.engine_room.flywheel.api.event.EndClientResourceReloadEvent;
import dev.engine_room.flywheel.api.visual.Visual;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

public final class Host {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    /** Ticks a frame advances: three frames a tick, 60 frames a second at 20 ticks a second. */
    public static final float STEP = 1.0F / 3.0F;

    private static Minecraft minecraft;

    private Host() {
    }

    /** Opens the window, builds the client and loads the mod as Forge would; later calls return the same client. */
    public static Minecraft start(Class<?> modClass) {
        if (minecraft != null) {
            return minecraft;
        }
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: is there a display (xvfb-run -a)?");
        }
        GLFW.glfwDefaultWindowHints();
        // Asks for a hidden GL 4.2 core window where Minecraft asks for a visible 3.2 core one, so
        // these tests need a driver with 4.2.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "GemRender host", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("No GL 4.2 core context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        minecraft = new Minecraft(new Window(handle, HEIGHT), new RenderTarget(WIDTH, HEIGHT));
        enterLevel();
        minecraft.f_91063_.m_109153_().position = new Vec3(0.5, 64.0, 0.5);
        minecraft.f_91063_.m_109153_().xRot = 20.0F;

        String modId = modClass.getAnnotation(Mod.class).value();
        // Reports flywheel and iris as loaded whatever is on the class path, unlike Forge, which
        // lists only the mods it found.
        ModList.get().loaded.addAll(List.of(modId, "flywheel", "iris"));
        try {
            modClass.getDeclaredConstructor().newInstance();
            for (Class<?> subscriber : classes(modClass)) {
                Mod.EventBusSubscriber bus = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                // Every matching subscriber goes on the Forge bus whatever its bus() says, whereas
                // Forge puts those marked for the mod bus on that mod's own bus.
                if (bus != null && bus.modid().equals(modId) && Arrays.asList(bus.value()).contains(Dist.CLIENT)) {
                    MinecraftForge.EVENT_BUS.register(subscriber);
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load " + modId, e);
        }
        return minecraft;
    }

    /** A new level, player and level renderer, as when joining a world; Flywheel deletes the old level's visuals. */
    public static ClientLevel enterLevel() {
        if (minecraft.f_91073_ != null) {
            VisualizationManager.get(minecraft.f_91073_).visuals.values().forEach(Visual::delete);
        }
        minecraft.f_91073_ = new ClientLevel();
        minecraft.f_91074_ = new LocalPlayer();
        minecraft.f_91060_ = new LevelRenderer();
        return minecraft.f_91073_;
    }

    /** Every class of the mod, found where its @Mod class was loaded from (a folder or a jar). */
    private static List<Class<?>> classes(Class<?> modClass) throws IOException, ClassNotFoundException {
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().getPath());
        List<String> names;
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                names = files.map(p -> root.relativize(p).toString()).toList();
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                names = jar.stream().map(e -> e.getName()).toList();
            }
        }
        ClassLoader loader = modClass.getClassLoader();
        List<Class<?>> classes = new java.util.ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("module-info")) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.'), false, loader));
            }
        }
        return classes;
    }

    public static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    /** One client tick: ClientTickEvent START, the level's game time and the level renderer's ticks, END. */
    public static void tick() {
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.gameTime++;
            minecraft.f_91060_.f_109477_++;
        }
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** A resource reload that ended, with its error or null. */
    public static void reload(Throwable error) {
        post(new EndClientResourceReloadEvent(Optional.ofNullable(error)));
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** One frame: the ticks that fall due, RenderTickEvent, Flywheel's frame, the level's stages, the render queue. */
    public static void frame() {
        // Partial ticks advance by a fixed third per frame rather than by elapsed time as in
        // Minecraft's timer; float rounding may leave three steps a hair under 1, so the 1e-4
        // tolerance still ticks on the third frame and the max keeps the remainder from going
        // negative.
        minecraft.partialTick += STEP;
        while (minecraft.partialTick >= 1.0F - 1e-4F) {
            minecraft.partialTick = Math.max(0.0F, minecraft.partialTick - 1.0F);
            tick();
        }
        float partialTick = minecraft.partialTick;
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        RenderTarget main = minecraft.m_91385_();
        main.m_83947_(true);
        // The sky is one fixed colour here, where Minecraft clears to the level's fog colour.
        GL33C.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL33C.glClearDepth(1.0);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
        ClientLevel level = minecraft.f_91073_;
        if (level != null) {
            GameRenderer renderer = minecraft.f_91063_;
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(minecraft.f_91066_.m_231837_().m_231551_()),
                    WIDTH / (float) HEIGHT, 0.05F, renderer.m_172790_());
            RenderSystem.setProjectionMatrix(projection);
            PoseStack pose = new PoseStack();
            pose.m_85850_().m_252922_().rotateX((float) Math.toRadians(renderer.m_109153_().xRot))
                    .rotateY((float) Math.toRadians(renderer.m_109153_().yRot + 180.0F));
            VisualizationManager.get(level).beginFrame(partialTick);
            stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, projection, partialTick);
            drawTerrain(pose);
            // The remaining stages are posted after the terrain in declaration order, back to back
            // with nothing drawn between them, unlike Minecraft, which draws the level's layers
            // between its stages.
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage != RenderLevelStageEvent.Stage.AFTER_SKY) {
                    stage(stage, pose, projection, partialTick);
                }
            }
        }
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        RenderSystem.replayQueue();
        GLFW.glfwSwapBuffers(minecraft.m_91268_().handle);
        GLFW.glfwPollEvents();
    }

    private static void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partialTick) {
        post(new RenderLevelStageEvent(stage, pose, projection, minecraft.f_91063_.m_109153_(), partialTick));
    }

    /** The level: a chequered floor at y = 60, 128 blocks across, drawn camera-relative with depth. */
    private static void drawTerrain(PoseStack pose) {
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        double y = 60.0 - eye.f_82480_;
        for (int x = -64; x < 64; x += 8) {
            for (int z = -64; z < 64; z += 8) {
                int shade = ((x + z) / 8 & 1) == 0 ? 90 : 170;
                double x0 = x - eye.f_82479_, z0 = z - eye.f_82481_;
                buffer.m_5483_(x0, y, z0).m_6122_(shade, 200, shade / 2, 255).m_5752_();
                buffer.m_5483_(x0, y, z0 + 8).m_6122_(shade, 200, shade / 2, 255).m_5752_();
                buffer.m_5483_(x0 + 8, y, z0 + 8).m_6122_(shade, 200, shade / 2, 255).m_5752_();
                buffer.m_5483_(x0 + 8, y, z0).m_6122_(shade, 200, shade / 2, 255).m_5752_();
            }
        }
        RenderSystem.getModelViewStack().m_85836_();
        RenderSystem.getModelViewStack().m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    /** The main target's colour as ARGB, top row first. */
    public static int[] pixels() {
        RenderTarget main = minecraft.m_91385_();
        ByteBuffer rgba = MemoryUtil.memAlloc(main.f_83915_ * main.f_83916_ * 4);
        int bound = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL33C.glReadPixels(0, 0, main.f_83915_, main.f_83916_, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, rgba);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, bound);
        int[] argb = new int[main.f_83915_ * main.f_83916_];
        for (int y = 0; y < main.f_83916_; y++) {
            for (int x = 0; x < main.f_83915_; x++) {
                int i = ((main.f_83916_ - 1 - y) * main.f_83915_ + x) * 4;
                argb[y * main.f_83915_ + x] = (rgba.get(i + 3) & 0xFF) << 24 | (rgba.get(i) & 0xFF) << 16
                        | (rgba.get(i + 1) & 0xFF) << 8 | rgba.get(i + 2) & 0xFF;
            }
        }
        MemoryUtil.memFree(rgba);
        return argb;
    }

    /** Writes the main target to a PNG file. */
    public static void writePng(Path file) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, WIDTH, HEIGHT, pixels(), 0, WIDTH);
        ImageIO.write(image, "png", file.toFile());
    }
}
