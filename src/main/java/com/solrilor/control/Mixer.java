package com.solrilor.control;

/** Arcade mixing of forward and turn, each within -1..1, into left and right wheels within -cap..cap. */
final class Mixer {
    static int[] mix(float forward, float turn, int cap) {
        float left = forward + turn, right = forward - turn;
        // Dividing by the bigger magnitude keeps the ratio of the two wheels. For example, (1, 1)
        // gives (2, 0), which becomes (1, 0).
        float scale = Math.max(1f, Math.max(Math.abs(left), Math.abs(right)));
        return new int[] {Math.round(left / scale * cap), Math.round(right / scale * cap)};
    }
}
