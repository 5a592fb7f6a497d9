/*
 * Lists photo sources, each holding a string code and the activity class that shows it. ALL has no
 * activity and stands for every source; allTypes leaves it out. fromCode and fromClass map codes
 * and classes back to a type and return null when nothing matches. getRandom picks one type from a
 * given set.
 */
package com.obdalio.natgeo.constant;

import com.obdalio.natgeo.ApodActivity;
import com.obdalio.natgeo.PotdActivity;
import com.obdalio.natgeo.YSActivity;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public enum PhotoType {

    POTD("potd", PotdActivity.class),
    YS("ig-natgeoyourshot", YSActivity.class),
    APOD("apod", ApodActivity.class),
    ALL("all", null);

    private final String code;
    private final Class activityClass;

    PhotoType(String code, Class activityClass) {
        this.code = code;
        this.activityClass = activityClass;
    }

    /**
     * A linear search over values(); it returns null for an unknown code, and also for null, since
     * equals(null) is false.
     */
    public static PhotoType fromCode(String code) {
        for (PhotoType type : values()) {
            if(type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * ALL is never returned; any class other than the three activities maps to null.
     */
    public static PhotoType fromClass(Class activityClass) {
        if (activityClass.equals(PotdActivity.class)) {
            return POTD;
        } else if(activityClass.equals(YSActivity.class)) {
            return YS;
        } else if(activityClass.equals(ApodActivity.class)) {
            return APOD;
        } else {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns a new mutable set on each call, holding every type except ALL.
     */
    public static Set<PhotoType> allTypes() {
        Set<PhotoType> types = new HashSet<>();
        for (PhotoType type : PhotoType.values()) {
            if(!type.equals(ALL)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Draws a uniform index below the set size, then walks the set's iteration order to that
     * position. For three types and index 2, the third type iterated is returned. A null or empty
     * set gives null.
     */
    public static PhotoType getRandom(Set<PhotoType> types) {
        if(types == null || types.size() == 0) {
            return null;
        }
        Random random = new Random();
        int targetPos = random.nextInt(types.size());
        int pos = 0;
        for (PhotoType type : types) {
            if(pos == targetPos) {
                return type;
            }
            pos++;
        }
        // This should never be reached
        return null;
    }

    /**
     * Null for ALL.
     */
    public Class getActivityClass() {
        return activityClass;
    }
}
