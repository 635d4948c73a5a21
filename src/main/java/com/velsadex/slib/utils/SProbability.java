package com.velsadex.slib.utils;

import java.util.List;

public class SProbability {

    private static final String TAG = "SProbability";
    private static final boolean DEBUG = false;

    private List<Integer> mMembers;

    public SProbability(List<Integer> members) {
        mMembers = members;
    }

    /**
     * Get a true variant with a given probability.
     * @return true with a probability of 0~100%
     */
    public static boolean hit(int probability) {
        if (probability < 0 || probability > 100) {
            throw new IllegalArgumentException("Illegal argument of probability. [0, 100]");
        }
        // A uniform random draw in [0, 100) serves as the draw, so 0 never hits and 100 always hits.
        return (int) (Math.random() * 100) < probability;
    }

    /**
     * Get an index with probability of all members (mMembers)
     * @return index of all members
     */
    public int elect() {
        // Members are relative weights. Example: weights {1, 3} with a draw of 2 in [0, 4) give index 1.
        // With fewer than two members or a sum of 0 or less, the result is 0.
        if (mMembers != null && mMembers.size() > 1) {
            long draw;
            long sum = 0;
            for (int i : mMembers) {
                sum += i;
            }
            if (sum > 0) {
                draw = (long) (Math.random() * sum);
                for (int i = 0; i < mMembers.size(); i++) {
                    draw -= mMembers.get(i);
                    if (draw < 0) return i;
                }
            }
        }

        return 0;
    }
}
