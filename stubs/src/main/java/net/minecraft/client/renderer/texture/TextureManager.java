// Stand-in for Minecraft 1.20.1's TextureManager: loads assets/<namespace>/<path> PNGs from the class path; a missing
// one is the game's missing texture, magenta and black squares.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL33C;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, this::load);
    }

    private AbstractTexture load(ResourceLocation location) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, (i % 16 < 8) == (i / 16 < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        String name = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        // Reads only from the class path, not from resource packs as Minecraft does.
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                image = ImageIO.read(in);
            }
        } catch (IOException e) {
            // An unreadable image throws here, unlike Minecraft, which logs a warning and gives
            // the missing texture.
            throw new IllegalStateException(name, e);
        }
        AbstractTexture texture = new AbstractTexture();
        texture.id = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture.id);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, image.getWidth(), image.getHeight(), 0, GL33C.GL_BGRA,
                GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        return texture;
    }
}
