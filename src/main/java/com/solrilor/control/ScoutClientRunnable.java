package com.solrilor.control;

/**
 * Holds the client and three values so the ScoutClient call can run later as a Runnable.
 */
public final class ScoutClientRunnable implements Runnable {
    public final ScoutClient client;
    public final long value;
    public final boolean flag;
    public final boolean other;

    public ScoutClientRunnable(ScoutClient client, long value, boolean flag, boolean other) {
        this.client = client; this.value = value; this.flag = flag; this.other = other;
    }

    @Override public final void run() { ScoutClient.$r8$lambda$Q5NXQSWGZ0p57V7YHcbvp9xaCiE(client, value, flag, other); }
}
