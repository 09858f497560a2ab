// Stand-in for the Flutter activity (not served by any registry here) that hosts the Dart UI: a
// plain Activity holding the engine's messenger, through which the Dart side's calls arrive.
package activity;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;

public class BaseActivity extends Activity {
    public final BinaryMessenger messenger = new BinaryMessenger();
}
