/*
 * A process-wide static queue of dialog entries, each holding a tag, a priority and a state, kept
 * in a PriorityQueue ordered only by priority. Every offer goes through offerUnique, which rejects
 * an entry whose priority is already queued, so each priority appears at most once. peekTag reads
 * the head, which is the entry with the smallest priority value. The other methods scan in
 * iteration order, which is not priority order, to find, update or remove entries by tag or by
 * state.
 */
package com.lge.media.musicflow.widget;

import java.util.Iterator;
import java.util.PriorityQueue;

public class DialogQueue {
    private static final String TAG = "d";
    /**
     * Shared by all callers, and no method here synchronizes access to it.
     */
    private static PrioritizedDialogQueue pending = new PrioritizedDialogQueue();

    /**
     * Raw Comparable: compareTo casts its argument, so comparing against anything other than a
     * DialogEntry throws ClassCastException.
     */
    public static class DialogEntry implements Comparable {
        public enum DialogState {
            SHOWING,
            PENDING,
            NONE
        }

        public String tag;
        public int priority;
        public DialogState state = DialogState.NONE;

        public DialogEntry(String tag, int priority, DialogState state) {
            this.tag = tag;
            this.priority = priority;
            this.state = state;
        }
        // compare priority only
        public int comparePriority(DialogEntry dialogEntry) {
            // A null argument compares as equal rather than throwing.
            if (dialogEntry == null) return 0;
            if (this.priority > dialogEntry.priority) return 1;
            if (this.priority < dialogEntry.priority) return -1;
            return 0;
        }

        @Override
        public int compareTo(Object dialogEntry) {
            return comparePriority((DialogEntry)dialogEntry);
        }

        public String toString() {
            return String.format("%s - %d - %s", tag, priority, state);
        }
    }

    /**
     * add() in PriorityQueue delegates to offer, so both paths reach the uniqueness check.
     */
    public static class PrioritizedDialogQueue extends PriorityQueue {

        /*
         * An entry whose priority is already queued is rejected.
         */
        public boolean offerUnique(DialogEntry dialogEntry) {
            // Each offer is a linear scan over all entries. A null entry skips the scan and
            // reaches PriorityQueue.offer, which throws NullPointerException.
            Iterator itr = this.iterator();
            if (dialogEntry != null) {
                while (itr.hasNext()) {
                    DialogEntry existing = (DialogEntry)itr.next();
                    if (dialogEntry.priority == existing.priority) return false;
                }
            }
            // super.offer bypasses the override; calling offer here would recurse.
            return super.offer(dialogEntry);
        }

        @Override
        public boolean offer(Object o) {
            return offerUnique((DialogEntry)o);
        }
    }

    private static void release(DialogEntry dialogEntry) {
    }

    /**
     * Returns null when the queue is empty. With entries of priority 5 and 2, it returns the tag
     * of the entry with priority 2.
     */
    public static String peekTag() {
        if (pending.size() > 0) {
            return ((DialogEntry)pending.peek()).tag;
        }
        return null;
    }

    public static void clear() {
        pending.clear();
    }

    public static void enqueue(DialogEntry dialog) {
        // An entry with a duplicate priority is dropped without notice, because the result of
        // offer is discarded.
        pending.offer(dialog);
    }

    /*
    Sets the state of the first dialog with the given tag.
     */
    public static void updateState(String tag, DialogEntry.DialogState state) {
        // Changing an entry's state in place leaves the heap valid, since the ordering depends
        // only on priority.
        Iterator<DialogEntry> itr = pending.iterator();
        while (itr.hasNext()) {
            DialogEntry de = itr.next();
            // A null tag argument matches nothing, but an entry queued with a null tag makes this
            // call throw.
            if (de.tag.equals(tag)) {
                release(de);
                de.state = state;
                break;
            }
        }
    }

    /*
    Returns true if a dialog with the given tag exists and its state is pending.
     */
    public static boolean claimPending(String tag) {
        // The scan continues past a same-tag entry that is not PENDING, so any PENDING match
        // returns true. The entry's state is left unchanged.
        Iterator<DialogEntry> itr = pending.iterator();
        while (itr.hasNext()) {
            DialogEntry de = itr.next();
            if (de.tag.equals(tag)) {
                if (de.state == DialogEntry.DialogState.PENDING) {
                    release(de);
                    return true;
                }
            }
        }
        return false;
    }

    public static void removeByTag(String tag) {
        // Removes every matching entry, not just the first. The iterator's remove keeps the heap
        // ordering valid.
        Iterator<DialogEntry> itr = pending.iterator();
        while (itr.hasNext()) {
            DialogEntry de = itr.next();
            if (de.tag.equals(tag)) {
                release(de);
                itr.remove();
            }
        }
    }

    /*
    Returns true if a dialog in the queue is in the SHOWING state.
     */
    public static boolean isDialogShowing() {
        Iterator<DialogEntry> itr = pending.iterator();
        while (itr.hasNext()) {
            DialogEntry de = itr.next();
            if (de.state == DialogEntry.DialogState.SHOWING) {
                release(de);
                return true;
            }
        }
        return false;
    }

    public static void removeSpeakerUpdateGuide() {
        // Same scan as removeByTag, with the tag fixed to the speaker update guide dialog.
        Iterator<DialogEntry> itr = pending.iterator();
        while (itr.hasNext()) {
            DialogEntry de = itr.next();
            if (de.tag.equals("speaker_update_guide_dialog")) {
                itr.remove();
            }
        }
    }
}
