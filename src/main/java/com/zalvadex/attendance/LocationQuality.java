package com.zalvadex.attendance;

import android.location.Location;

import java.util.Objects;

/**
 * Picks the better of two location fixes, by age first and accuracy second.
 */
public final class LocationQuality {

    /** A fix this much newer than the current one replaces it whatever its accuracy (the user has likely moved). */
    private static final long STALE_MS = 2 * 60 * 1000;
    /** A newer fix from the same provider may be at most this many metres less accurate. */
    private static final float ACCURACY_SLACK_M = 200f;

    private LocationQuality() {}

    /** True when candidate should replace currentBest; any fix beats none. */
    public static boolean isBetter(Location candidate, Location currentBest) {
        if (currentBest == null) return true;
        long age = candidate.getTime() - currentBest.getTime();
        if (age > STALE_MS) return true;
        if (age < -STALE_MS) return false;
        float loss = candidate.getAccuracy() - currentBest.getAccuracy();
        if (loss < 0) return true;
        boolean newer = age > 0;
        if (newer && loss == 0) return true;
        return newer && loss <= ACCURACY_SLACK_M && Objects.equals(candidate.getProvider(), currentBest.getProvider());
    }
}
