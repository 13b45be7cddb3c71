/*
 * Holds the chosen face, whether face controls can be used, and a status message. queue records a
 * choice and marks it pending, take hands that choice out once as a ticket stamped with the
 * caller's epoch and the current generation, and current later tells whether the ticket still
 * applies. initialize, queue and clear each bump the generation, so any ticket taken before a
 * later change stops being current.
 */
package com.solrilor.control;

/** Face selection state; every change bumps the generation so older tickets stop being current. */
final class FaceSelection {
    static final String[] NAMES = {
            "Happy", "Laughing", "Surprised", "Angry", "Sad",
            "Sleepy", "Skeptical", "Winking", "Cheeky", "Dizzy"
    };

    static final class Ticket {
        final long epoch, generation;
        final String token;
        final int id;
        Ticket(long epoch, long generation, String token, int id) {
            this.epoch = epoch; this.generation = generation; this.token = token; this.id = id;
        }
    }

    /**
     * -1 is the automatic mode that label describes, and 0..9 index NAMES.
     */
    int selected = -1;
    boolean supported, available, pending;
    String message = "Connect to choose a face";
    long generation;

    void initialize(boolean supported, boolean available, int identifier) {
        generation++; pending = false;
        this.supported = supported; this.available = available;
        // An out-of-range identifier falls back to -1 instead of throwing.
        selected = identifier < -1 || identifier >= NAMES.length ? -1 : identifier;
        message = !supported ? "Firmware update needed for face controls" :
                !available ? "OLED unavailable · check wiring and restart Scout" : label(selected);
    }

    /**
     * Only -1 and 0..9 are valid here, because any other id throws from the array access.
     */
    static String label(int id) { return id == -1 ? "Auto · all ten expressions" : NAMES[id]; }

    boolean queue(int id) {
        if (!supported || !available || id < -1 || id >= NAMES.length) return false;
        selected = id; pending = true; generation++;
        message = "Selecting " + label(id) + "…";
        return true;
    }

    Ticket take(long epoch, String token) {
        // Clearing pending means a second take without a new queue returns null.
        if (!pending) return null;
        pending = false; return new Ticket(epoch, generation, token, selected);
    }

    /**
     * For example, a ticket taken at generation 6 stops being current once another queue raises
     * the generation to 7, even if it chose the same face.
     */
    boolean current(Ticket ticket, long epoch, boolean availableNow) {
        return availableNow && ticket.epoch == epoch && ticket.generation == generation;
    }

    void clear() {
        // selected is left as it was, so only the flags and the message go back to the
        // disconnected state.
        generation++; pending = false; available = false; supported = false;
        message = "Connect to choose a face";
    }
}
