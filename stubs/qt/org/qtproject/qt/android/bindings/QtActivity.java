// Stand-in for the Qt host's activity, which ships inside Qt's Android SDK and no registry serves:
// a plain Activity for LagZeroAuthRedirect to bring back.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
