/*
 * Stand-in for the page runtime's entry activity (a host program that is not rebuilt here):
 * a plain Activity with only what DjMainActivity calls of it.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;

public class PandoraEntryActivity extends Activity {

    public Context getContext() {
        return this;
    }
}
