// Stand-in for Minecraft 1.20.1's OptionInstance: one option value.
package net.minecraft.client;

public class OptionInstance<T> {
    public T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }
}
