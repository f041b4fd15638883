/*
 * Finds threads by exact or case-insensitive name anywhere in the JVM. findCurrentThreads climbs
 * to the root thread group, and doFind checks each group's own threads, then recurses into each
 * direct subgroup, collecting every match in one list. Each of isAlive, isDaemon and isInterrupted
 * filters only when true; false leaves that property unchecked.
 */
package com.evnelor.util;

import java.util.ArrayList;

/**
 * A utility class for referencing threads.
 */
public final class ThreadTools {


    /**
     * @param name The name of the thread.
     * @param isAlive IsAlive parameter.
     * @param isDaemon IsDaemon parameter.
     * @param isInterrupted IsInterrupted parameter.
     * @param ignoreCase If true name will be evaluated ignoring case.
     * @return An array of matching threads.
     */
    public static Thread[] findCurrentThreads(String name,
                                            boolean isAlive,
                                            boolean isDaemon,
                                            boolean isInterrupted,
                                            boolean ignoreCase) {

        ThreadGroup master = Thread.currentThread().getThreadGroup().getParent();
        // The climb stops at the group whose parent is null, which is the root.
        while (master.getParent() != null) {
            master = master.getParent();
        }
        return (Thread[]) doFind(master, 0, name, isAlive, isDaemon, isInterrupted, ignoreCase).toArray(new Thread[0]);
    }

    private static ArrayList doFind(ThreadGroup group,
            int level,
            String name,
            boolean isAlive,
            boolean isDaemon,
            boolean isInterrupted,
            boolean ignoreCase) {

        ArrayList al = new ArrayList();
        int threadCount = group.activeCount();
        // activeCount is only an estimate, so doubling leaves room for threads started before
        // enumerate; its return value is the number actually stored.
        Thread[] threads = new Thread[threadCount * 2];
        // Enumerating without recursion counts each thread once, since doFind handles subgroups
        // itself.
        threadCount = group.enumerate(threads, false);

        for (int i = 0; i < threadCount; i++) {
            if ((ignoreCase && threads[i].getName().equalsIgnoreCase(name))
                    || (!ignoreCase & threads[i].getName().equals(name))) {
                // For example, isDaemon false returns daemon and non-daemon threads alike.
                if (!isAlive || (threads[i].isAlive() == isAlive)) {
                    if (!isDaemon || (threads[i].isDaemon() == isDaemon)) {
                        if (!isInterrupted || (threads[i].isInterrupted() == isInterrupted)) {
                            al.add(threads[i]);
                        }
                    }
                }
            }
        }

        int groupCount = group.activeGroupCount();
        ThreadGroup[] groups = new ThreadGroup[groupCount * 2];
        groupCount = group.enumerate(groups, false);

        for (int i = 0; i < groupCount; i++) {
            // A subgroup's matches follow its parent's own matches, giving depth-first order.
            al.addAll(doFind(groups[i], level + 1, name, isAlive, isDaemon, isInterrupted, ignoreCase));
        }
        return al;
    }

}
