package com.britevel.sam.imoosho.utils;

import java.util.LinkedList;

/**
 * The app's one write queue. Tasks run one at a time, in order: a task runs when the queue is
 * ready, and the next one only after setReady(true), which the device's reply brings.
 */
public class TaskQueue {
    private static final TaskQueue instance = new TaskQueue();
    private final LinkedList<Runnable> tasks = new LinkedList<>();
    private boolean ready = false;

    public static TaskQueue getInstance() {
        return instance;
    }

    public synchronized void enqueue(Runnable task) {
        tasks.add(task);
        runNext();
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
        runNext();
    }

    public LinkedList<Runnable> getTasks() {
        return tasks;
    }

    private void runNext() {
        if (ready && !tasks.isEmpty()) {
            ready = false;
            tasks.poll().run();
        }
    }
}
