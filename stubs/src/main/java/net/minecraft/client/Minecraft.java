// Stand-in for Minecraft 1.20.1's Minecraft client: the fields and getters GemRender reads, filled by the host.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public LevelRenderer f_91060_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Gui f_91065_ = new Gui();
    public final Options f_91066_ = new Options();
    public final ToastComponent toasts = new ToastComponent();
    public final Window window;
    public final RenderTarget mainTarget;
    public float partialTick;
    public final TextureManager textureManager = new TextureManager();

    public Minecraft(Window window, RenderTarget mainTarget) {
        this.window = window;
        this.mainTarget = mainTarget;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainTarget;
    }

    /** getFrameTime: the partial tick */
    public float m_91296_() {
        return partialTick;
    }

    /**
     * Gives a new, empty dispatcher on each call, unlike Minecraft, which returns the one
     * dispatcher the client holds.
     */
    public BlockEntityRenderDispatcher m_167982_() {
        return new BlockEntityRenderDispatcher();
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /**
     * Gives a new, empty model set on each call, unlike Minecraft, which returns the single set
     * the client keeps.
     */
    public EntityModelSet m_167973_() {
        return new EntityModelSet();
    }
}
