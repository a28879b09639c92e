// Stand-in for Flywheel 1.0's EndClientResourceReloadEvent: posted when a resource reload ends, with its error if any.
package dev.engine_room.flywheel.api.event;

import java.util.Optional;

import net.minecraftforge.eventbus.api.Event;

public class EndClientResourceReloadEvent extends Event {
    private final Optional<Throwable> error;

    public EndClientResourceReloadEvent(Optional<Throwable> error) {
        this.error = error;
    }

    public Optional<Throwable> error() {
        return error;
    }
}
