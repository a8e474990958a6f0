/*
 * Analytics sink that discards every event without reading context or params, so reporting through
 * it has no effect.
 */
package credential.remote;

import android.content.Context;

import com.huawei.wisesecurity.ucs.credential.outer.HACapability;

import credential.analytics.report.param.MapBuilder;

public class NoOpHaCapability implements HACapability {
    @Override
    public void onEvent(Context context, String event, MapBuilder params) {

    }
}
