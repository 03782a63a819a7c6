// Stands in for the phone framework's feature flags, which the app's own ZSFeature reads by
// reflection: the stand-in phone is an overseas build.
package com.zeusis.android.feature;

public class ZSFeature {
    public static final boolean ZEUSIS_FEATURE_OVERSEA = true;
}
