/* Stand-in for the AdMarvel SDK's ad activity; the stand-in SDK never launches it. */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
