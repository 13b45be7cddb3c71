/*
 * take hands out a queued face only once. The ticket stays current only for its own epoch and
 * until another queue or a clear, after which queue refuses.
 */
package com.solrilor.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FaceSelectionTest {
    @Test public void ticketGoesStaleAfterQueueOrClear() {
        FaceSelection faces = new FaceSelection();
        faces.initialize(true, true, -1);
        faces.queue(3);
        FaceSelection.Ticket ticket = faces.take(1, "token");
        assertNull(faces.take(1, "token"));
        assertTrue(faces.current(ticket, 1, true));
        assertFalse(faces.current(ticket, 2, true));
        faces.queue(4);
        assertFalse(faces.current(ticket, 1, true));
        ticket = faces.take(1, "token");
        faces.clear();
        assertFalse(faces.current(ticket, 1, true));
        assertFalse(faces.queue(5));
    }
}
