package example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.Ids;
import com.wf.gemrender.direct.GemRenderItemRenderer;
import com.wf.gemrender.gltf.GemRenderGltfModel;

import host.Host;

import java.nio.file.Path;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Another mod's use of GemRender: the stand-in host starts it as Forge would, then it runs some frames. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path png = Path.of(args.length > 0 ? args[0] : "example.png");
        Host.start(GemRender.class);
        // A swinging textured gem, drawn each frame as an item 3 blocks in front of the camera.
        GemRenderGltfModel gem = GemRenderGltfModel.read(Example.class.getResourceAsStream("/gem.gltf"), uri -> null);
        GemRenderItemRenderer item = GemRenderItemRenderer.register(Ids.of("example", "gem"),
                GemRenderItemRenderer.of(gem, gem.skeleton().animations().get("swing")));
        System.out.println("gem clips " + gem.skeleton().animations().keySet() + ", primitives " + gem.primitives().size());
        for (int i = 0; i < 60; i++) {
            PoseStack pose = new PoseStack();
            pose.m_85850_().m_252922_().rotateX((float) Math.toRadians(20)).rotateY((float) Math.PI).translate(-0.5f, -1, 2.5f);
            item.m_108829_(new ItemStack(), ItemDisplayContext.FIXED, pose, null, 0xF000F0, 0xA0000);
            Host.frame();
        }
        Host.writePng(png);
        System.out.println("wrote " + png.toAbsolutePath());
    }
}
