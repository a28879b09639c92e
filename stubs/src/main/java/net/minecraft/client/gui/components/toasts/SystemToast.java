// Stand-in for Minecraft 1.20.1's SystemToast: an id, a title and a message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    public final SystemToastIds id;
    public Component title;
    public Component message;

    SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** addOrUpdate: replaces the text of a shown toast with the same id, else shows a new one */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        for (SystemToast toast : toasts.toasts) {
            if (toast.id == id) {
                toast.title = title;
                toast.message = message;
                return;
            }
        }
        toasts.toasts.add(new SystemToast(id, title, message));
    }

    public enum SystemToastIds {
        UNSECURE_SERVER_WARNING, PERIODIC_NOTIFICATION
    }
}
