/* Stand-in for the AdMarvel SDK's video ad activity; the stand-in SDK never launches it. */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
