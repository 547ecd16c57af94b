// Stand-in for the Cast SDK's com.google.android.gms.cast.ApplicationMetadata: the receiver application the cast manager stand-in reports as connected.
package com.google.android.gms.cast;

/** The receiver application running on a cast device. */
public final class ApplicationMetadata {

    private final String mApplicationId;
    private final String mName;

    public ApplicationMetadata(String applicationId, String name) {
        mApplicationId = applicationId;
        mName = name;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getName() {
        return mName;
    }
}
