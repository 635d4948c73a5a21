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
        // The clock's milliseconds mod 100 serve as the draw, so 0 never hits and 100 always hits.
        return (System.currentTimeMillis() % 100) < probability;
    }

    /**
     * Get an index with probability of all members (mMembers)
     * @return index of all members
     */
    public int elect() {
        // Members are relative weights. Example: weights {1, 3} with time mod 4 = 2 give index 1.
        // With fewer than two members or a sum of 0 or less, the result is 0.
        if (mMembers != null && mMembers.size() > 1) {
            long now = System.currentTimeMillis();
            long sum = 0;
            for (int i : mMembers) {
                sum += i;
            }
            if (sum > 0) {
                now = now % sum;
                for (int i = 0; i < mMembers.size(); i++) {
                    now -= mMembers.get(i);
                    if (now < 0) return i;
                }
            }
        }

        return 0;
    }
}
