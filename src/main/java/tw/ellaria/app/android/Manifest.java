/*
 * Declares the app's cloud-messaging permission name as a constant.
 */
package tw.ellaria.app.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tw.ellaria.app.android.permission.C2D_MESSAGE";
    }
}
