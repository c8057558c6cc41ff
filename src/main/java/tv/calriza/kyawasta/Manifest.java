/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package tv.calriza.kyawasta;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tv.calriza.kyawasta.permission.C2D_MESSAGE";
    }
}
