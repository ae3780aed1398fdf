/*
 * Defines a nested permission class holding one permission-name string constant.
 */
package io.crossroad.app;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "io.crossroad.app.permission.C2D_MESSAGE";
    }
}
