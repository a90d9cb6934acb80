// Stand-in for the Cocos2d-x engine's activity, which ships with the engine and not in a registry:
// a plain Activity, so that MobileActivity runs in its host.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
