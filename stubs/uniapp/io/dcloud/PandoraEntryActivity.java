// Stand-in for the uni-app host runtime, which loads the plug-in: plain, only what the plug-in and the example host use.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uts.UTSAndroid;

/**
 * The host's activity: it holds the page instance, hands it the activity's results and is the
 * UTS code's activity while it lives.
 */
public class PandoraEntryActivity extends Activity {
    private UniSDKInstance instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new UniSDKInstance(this);
        UTSAndroid.setUniActivity(this);
    }

    @Override
    protected void onDestroy() {
        UTSAndroid.setUniActivity(null);
        super.onDestroy();
    }

    public UniSDKInstance getUniSDKInstance() {
        return instance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        instance.onActivityResult(requestCode, resultCode, data);
    }
}
