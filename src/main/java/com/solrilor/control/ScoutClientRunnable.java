package com.solrilor.control;

/**
 * Holds the client, the attempt and what to do for it, so the ScoutClient call can run later as
 * a Runnable.
 */
public final class ScoutClientRunnable implements Runnable {
    public final ScoutClient client;
    public final long attempt;
    public final boolean session;
    public final boolean release;

    public ScoutClientRunnable(ScoutClient client, long attempt, boolean session, boolean release) {
        this.client = client; this.attempt = attempt; this.session = session; this.release = release;
    }

    @Override public final void run() { client.work(attempt, session, release); }
}
