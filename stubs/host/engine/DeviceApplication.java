package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.tallaria.ageofkings.CommonApplication;

/**
 * Stand-in for what the device does before the app's Application runs: it grants the manifest's
 * permissions, as Android does at install, and has no advertising-id service to bind. Then the
 * app's own CommonApplication.onCreate runs unchanged.
 */
public class DeviceApplication extends CommonApplication {
    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
