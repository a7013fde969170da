/*
 * Runs a list of Runnables in list order on the calling thread, and records the nanoTime of its
 * creation.
 */
package org.zenrovel.concurrent;

import java.util.ArrayList;

public class MultiRunnable implements Runnable {
    private long createTime = System.nanoTime();
    private ArrayList<Runnable> runnableList = new ArrayList<>();

    public MultiRunnable() {
    }

    @Override
    public void run() {
        for (Runnable runa : runnableList) {
            runa.run();
        }
    }

    public ArrayList<Runnable> getRunnableList() {
        // Returns the list itself, which is how callers add tasks to run.
        return runnableList;
    }

    public long getCreateTime() {
        return createTime;
    }
}
