/*
 * Initialization callback for NetworkKit; its constructor accepts the capability but keeps no
 * reference to it and overrides nothing.
 */
package credential.remote;

import com.huawei.hms.network.NetworkKit;

class InitCallback extends NetworkKit.Callback {
    InitCallback(RemoteNetworkCapability remoteNetworkCapability){

    }
}
