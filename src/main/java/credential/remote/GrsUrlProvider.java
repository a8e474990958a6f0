/*
 * Builds endpoint URLs by asking GrsCapability for a root or CDN base address on every call and
 * appending fixed paths to it.
 */
package credential.remote;

import com.huawei.wisesecurity.ucs.credential.outer.GrsCapability;

public class GrsUrlProvider implements CredentialUrls {
    private GrsCapability grsCapability;

    public GrsUrlProvider(GrsCapability grsCapability){
        this.grsCapability=grsCapability;
    }
    @Override
    public String getCredentialsUrl() {
        // Nothing is cached, and a null root would produce the string "null/tsms/v2/credentials".
        String rootUrl=grsCapability.synGetGrsUrl("com.huawei.tsms", "ROOT");
        return rootUrl+"/tsms/v2/credentials";
    }
    @Override
    public String getCdnUrl(String baseUrl,String type) {
        String cdnUrl=grsCapability.synGetGrsUrl("com.huawei.tsms", "CDN");
        // For baseUrl "a" and type "b", the appended path is /tsms/a/b.
        return cdnUrl+"/tsms/"+baseUrl+"/"+type;
    }
}
