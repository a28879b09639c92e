// Stand-in for Minecraft 1.20.1's LocalPlayer: present or absent.
package net.minecraft.client.player;

public class LocalPlayer {
}
