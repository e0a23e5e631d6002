// Stand-in for androidx.biometric's BiometricManager: BiometricUtil only calls from(Context) and
// canAuthenticate() and compares the answer with BIOMETRIC_SUCCESS. The answer comes from the
// platform BiometricManager, so the host (a device, or Robolectric's ShadowBiometricManager)
// decides whether a sensor is there.
package androidx.biometric;

import android.content.Context;
import android.os.Build;

public class BiometricManager {

    public static final int BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    @SuppressWarnings("deprecation")
    public int canAuthenticate() {
        android.hardware.biometrics.BiometricManager manager =
                context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        if (manager == null) {
            return BIOMETRIC_ERROR_NO_HARDWARE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return manager.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
        }
        return manager.canAuthenticate();
    }
}
