/*
 * Bit mask of pull request event kinds (creation, merge, decline), each tested with a bitwise AND.
 * The factory methods return one shared instance per kind, each with a single flag set; the no-arg
 * constructor gives a mask of 0, for which every is…Mode check returns false.
 */
package com.alnodex.jira.git.services.automation.model;

import java.io.Serializable;

/**
 *   Service class for holding detections, which can be detected by Automation.
 */
public class PullRequestConfig  implements Serializable
{
    private static final long serialVersionUID = 551645837588724149L;
    /**
     * The three flags, 0x1, 0x10 and 0x100, use separate bits (0, 4 and 8), so they can be
     * combined without overlapping.
     */
    private static final int PR_TRIGGER_MODE_DETECT_CREATION = 0x1;
    private static final int PR_TRIGGER_MODE_DETECT_MERGE = 0x10;
    private static final int PR_TRIGGER_MODE_DETECT_DECLINE = 0x100;
    /**
     * A shared instance per kind; prMode has no setter, so sharing one object between callers does
     * not leak changes.
     */
    private static final PullRequestConfig CONFIG_DETECTING_CREATION = new PullRequestConfig(PR_TRIGGER_MODE_DETECT_CREATION);
    private static final PullRequestConfig CONFIG_DETECTING_MERGE = new PullRequestConfig(PR_TRIGGER_MODE_DETECT_MERGE);
    private static final PullRequestConfig CONFIG_DETECTING_DECLINE = new PullRequestConfig(PR_TRIGGER_MODE_DETECT_DECLINE);

    private int prMode;

    public static PullRequestConfig makeConfigDetectingCreation() {
        return CONFIG_DETECTING_CREATION;
    }

    public static PullRequestConfig makeConfigDetectingMerge() {
        return CONFIG_DETECTING_MERGE;
    }

    public static PullRequestConfig makeConfigDetectingDecline() {
        return CONFIG_DETECTING_DECLINE;
    }

    // For Make happy Java serialization. Please, do not use it directly.
    public PullRequestConfig() { }

    private PullRequestConfig(int prMode) {
        this.prMode = prMode;
    }

    public int getPrMode() { return prMode; }

    /**
     * For example, the merge config has prMode 0x10: 0x10 & 0x1 = 0 gives false here, and 0x10 &
     * 0x10 = 0x10 gives true in isDetectMergeMode.
     */
    public boolean isDetectCreationMode() { return (prMode & PR_TRIGGER_MODE_DETECT_CREATION) != 0; }
    public boolean isDetectMergeMode() { return (prMode & PR_TRIGGER_MODE_DETECT_MERGE) != 0; }
    public boolean isDetectDeclineMode() { return (prMode & PR_TRIGGER_MODE_DETECT_DECLINE) != 0; }
}
