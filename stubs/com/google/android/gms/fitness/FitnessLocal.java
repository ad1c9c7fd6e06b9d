// Stand-in for Google Fit's on-device Recording API (play-services-fitness, not served): the local recording client
// reads, without sign-in, the steps the device recorded into the store that Fitness keeps.
package com.google.android.gms.fitness;

import android.content.Context;

public class FitnessLocal {
    public static LocalRecordingClient getLocalRecordingClient(Context context) {
        return new LocalRecordingClient(context);
    }
}
