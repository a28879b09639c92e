// Stand-in for Minecraft 1.20.1's ChatComponent: keeps every message added.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    /** addMessage */
    public void m_93785_(Component message) {
        // Never trims, unlike Minecraft's 100-message limit.
        messages.add(message);
    }
}
