/*
 * Plain state holder for fragment screen tagging. It has untyped lists and maps for attempts,
 * errors, timestamps, queues and key or id lookups, and typed lists of tag names with ignore
 * counters and fragment associations. The classes named beside currentTags change the fields
 * directly. The only method, recordLastPair, reads the newest timestamp when one exists.
 */
package com.uxcam.internals;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public final class FragmentTagState implements StateHolderBase {

    public FragmentTagState() {
        tag = "";
    }

    /**
     * It is final and assigned only in the constructor, so an instance's tag never changes.
     */
    public final String tag;

    public final ArrayList attemptsLog = new ArrayList();

    public final ArrayList errorsLog = new ArrayList();

    public final ArrayList timestampsLog = new ArrayList();

    public final ArrayList successLog = new ArrayList();

    public final ArrayList queue = new ArrayList();

    public final ArrayList backlog = new ArrayList();

    public final HashMap byKey = new HashMap();

    public final HashMap byId = new HashMap();

    public final ArrayList history = new ArrayList();

    /**
     * These start at 0 and false by Java field defaults; no code here changes them.
     */
    public int attempt;

    public boolean exhausted;

    // The fragment screens' tag state that ScreenTagRepository, FragmentScreenTracker,
    // FragmentResumeTracker and TimelineJsonBuilder read and write through ScreenTagRepository.
    public final ArrayList<String> currentTags = new ArrayList<>();

    public final ArrayList<String> carriedTags = new ArrayList<>();

    public final ArrayList<String> pendingTags = new ArrayList<>();

    public final ArrayList<String> ignoreList = new ArrayList<>();

    /**
     * ignoreCounts keeps one count per tag name, while ignoreCount below is a single separate
     * counter.
     */
    public final HashMap<String, Integer> ignoreCounts = new HashMap<>();

    public int ignoreCount;

    public final ArrayList<String> recordedTags = new ArrayList<>();

    public final ArrayList<FragmentDataAssociation> fragmentAssociations = new ArrayList<>();

    /**
     * Nothing here keeps activeFragmentCount and isFragmentActive in step; each is set on its own.
     */
    public int activeFragmentCount;

    public boolean isFragmentActive;

    public final void recordLastPair() {
        // Without this check, an empty timestampsLog would make get(size() - 1) call get(-1) and
        // throw IndexOutOfBoundsException.
        if (!this.timestampsLog.isEmpty()) {
            new Pair(this.timestampsLog.get(this.timestampsLog.size() - 1), this.tag);
        }
    }
}
