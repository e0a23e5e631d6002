// Stand-in for androidx.fragment's FragmentActivity: BiometricUtil only takes one as the host
// (and Context) of the biometric prompt, so a plain Activity is enough.
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
}
