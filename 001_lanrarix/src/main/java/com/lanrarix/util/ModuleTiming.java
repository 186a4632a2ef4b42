/*
 * Times nested stages with System.nanoTime: each node records its start when it is built and its
 * elapsed milliseconds once stopped. start attaches a node to its parent's list so that toString
 * can print the whole tree. Adding to a child list and scanning it are both synchronized on that
 * list.
 */
package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Module timing: a tree of named timers. {@link #start(String, ModuleTiming)} starts a timer under
 * a parent (or a new root when the parent is null); {@link #stop(String, ModuleTiming)} stops the
 * timer of that name, given either the timer itself or its parent. Stopped timers are logged at
 * trace level.
 */
public class ModuleTiming {

    private static final Logger LOG = LogManager.getLogger(ModuleTiming.class);

    private final String name;

    /**
     * The start time is taken when the object is built, which is inside start.
     */
    private final long start = System.nanoTime();

    /**
     * -1 marks a running timer; stop sets the value once and ignores later stops of the same
     * timer.
     */
    private long millis = -1;

    private final List<ModuleTiming> children = new ArrayList<ModuleTiming>();

    private ModuleTiming(String name) {
        this.name = name;
    }

    /**
     * Starts a named timer.
     *
     * @param name the timer's name
     * @param parent the timer it belongs to, or null
     * @return the started timer
     */
    public static ModuleTiming start(String name, ModuleTiming parent) {
        ModuleTiming timer = new ModuleTiming(name);
        if (parent != null) {
            synchronized (parent.children) {
                parent.children.add(timer);
            }
        }
        return timer;
    }

    /**
     * Stops the named timer: the given one when it has that name, else its running child of that
     * name. Nothing happens when there is no such timer.
     */
    public static void stop(String name, ModuleTiming timer) {
        if (timer == null) {
            return;
        }
        ModuleTiming target = null;
        // The given timer's own name is checked first, so stop("a", a) stops a itself even when a
        // has a child also named "a".
        if (timer.name.equals(name)) {
            target = timer;
        } else {
            synchronized (timer.children) {
                for (ModuleTiming child : timer.children) {
                    // Only a child that is still running is picked, so once one child named "x" is
                    // stopped, the next call stops the next running "x" in insertion order;
                    // grandchildren are not searched.
                    if (child.name.equals(name) && child.millis < 0) {
                        target = child;
                        break;
                    }
                }
            }
        }
        if (target != null && target.millis < 0) {
            // Nanoseconds are cut down to whole milliseconds, so a stage of 999999 ns records 0
            // ms.
            target.millis = (System.nanoTime() - target.start) / 1000000L;
            if (LOG.isTraceEnabled()) {
                LOG.trace(name + " took " + target.millis + " ms");
            }
        }
    }

    @Override
    public String toString() {
        // Running timers print as -1ms, and children print in brackets after their parent, e.g.
        // "job:12ms[parse:5ms]".
        return name + ":" + millis + "ms" + (children.isEmpty() ? "" : children.toString());
    }
}
