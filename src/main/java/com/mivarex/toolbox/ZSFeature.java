/*
 * Reads a public static boolean from another class by reflection and returns false when that class
 * or field is missing.
 */
package com.mivarex.toolbox;

public class ZSFeature {
    /**
     * Evaluated once, when this class is initialised.
     */
    public final static boolean ZEUSIS_FEATURE_OVERSEA = isOverSea();

    public static Object getStaticProperty(String className, String fieldName)
            throws Exception {
        Class<?> cl = Class.forName(className);
        // For a static field, the object passed to get is ignored.
        return cl.getField(fieldName).get(cl);
    }

    public static boolean isOverSea() {
        boolean ret = false;
        try {

            ret = (boolean) getStaticProperty("com.zeusis.android.feature.ZSFeature", "ZEUSIS_FEATURE_OVERSEA");

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }
}
