/*
 * Checks runtime permissions against the application context. anyDenied returns true at the first
 * denied permission, and false for an empty list.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    public final Context appContext;

    public PermissionChecker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public boolean anyDenied(String... permissions) {
        for (String permission : permissions) {
            if (isDenied(permission)) return true;
        }
        return false;
    }

    public final boolean isDenied(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_DENIED;
    }
}
