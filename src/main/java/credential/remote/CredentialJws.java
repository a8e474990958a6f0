/*
 * Assembles a compact JWS string from three separately supplied parts. The header and payload are
 * each serialized to JSON and encoded by the toString methods of the nested TaHeader and
 * JwsPayload classes, and the signature is set afterwards. Callers set the header and payload
 * first, sign the text from getSigningInput, then set the signature and call getJws, which joins
 * all three parts with dots. Both getters treat a null or empty part as unset and throw a
 * CredentialException instead of returning a partial token.
 */
package credential.remote;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import credential.base.core.codec.BytesEncoder;
import credential.base.core.exception.CredentialException;
import credential.base.core.log.CredentialLog;

public class CredentialJws {

    /**
     * These fields hold text that is already encoded, and they are only ever checked for null or
     * empty.
     */
    String header;
    String payload;
    String signature;

    // 拼接jws返回
    public String getJws() throws CredentialException {
        if (TextUtils.isEmpty(this.header) || TextUtils.isEmpty(this.payload) || TextUtils.isEmpty(this.signature)) {
            throw new CredentialException(1006L, "get credential JWS is empty...");
        }
        // Reusing getSigningInput repeats the header and payload checks, so the result is always
        // in the form header.payload.signature.
        return getSigningInput() + '.' + this.signature;
    }

    // 元数据装在header中，这个数据是JWS的一部分
    public static class TaHeader {
        String alg; // 签名的算法
        String contentType;
        Certificate[] certificates;
        /**
         * The fp argument is stored as the content type and is serialized under the cty key.
         */
        public TaHeader(String alg, Certificate[] cert, String fp) {
            this.alg = alg;
            this.contentType = fp;
            this.certificates = cert;
        }

        @Override
        public String toString() {
            // Any JSON, encoding or certificate failure is logged and turned into an empty string,
            // which getSigningInput then rejects.
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                jsonObject.put("alg", this.alg);
                jsonObject.put("cty", this.contentType);

                // 最多放入3个证书
                int size = certificates.length > 3 ? 3 : certificates.length;
                for (int i = 0; i < size; i++) {
                    // Each certificate's encoded bytes go through BytesEncoder with flag 2, unlike
                    // the flag 10 used for the JSON segments.
                    jsonArray.put(BytesEncoder.encode(certificates[i].getEncoded(), 2));
                }

                jsonObject.put("x5c", jsonArray);

                JSONObject kidObject = new JSONObject();

                // kid is itself a small JSON object, encoded the same way as the whole header, so
                // one encoded JSON string is nested inside another.
                kidObject.put("len", 32);
                jsonObject.put("kid",
                        BytesEncoder.encode(kidObject.toString().getBytes(StandardCharsets.UTF_8), 10));

                // The whole header JSON gets the same flag-10 encoding as the payload, so both
                // segments of the signing input share one format.
                return BytesEncoder.encode(jsonObject.toString().getBytes(StandardCharsets.UTF_8), 10);
            } catch (JSONException | CredentialException | CertificateEncodingException e) {
                CredentialLog.error("CredentialJws", "generate TAHeader exception: {0}", e.getMessage());
                return "";
            }
        }
    }

    // 元数据装载在payload中， JWS的一部分
    public static class JwsPayload {
        int alg; // 签名的算法
        int kekAlg;
        String packageName;
        String appId;
        int akskVersion;
        String appPkgName;
        String appCertFp;

        public JwsPayload(int alg, int kekAlg, String packageName, String appId, int akskVersion, String appPkgName,
                          String appCertFp) {
            this.alg = alg;
            this.kekAlg = kekAlg;
            this.packageName = packageName;
            this.appId = appId;
            this.akskVersion = akskVersion;
            this.appPkgName = appPkgName;
            this.appCertFp = appCertFp;
        }

        @Override
        public String toString() {
            // Seven values are written in a fixed key order; the key appCertFP differs in case
            // from the field appCertFp.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("alg", alg);
                jsonObject.put("kekAlg", kekAlg);
                jsonObject.put("packageName", packageName);
                jsonObject.put("appId", appId);
                jsonObject.put("akskVersion", akskVersion);
                jsonObject.put("appPkgName", appPkgName);
                jsonObject.put("appCertFP", appCertFp);

                return BytesEncoder.encode(jsonObject.toString().getBytes(StandardCharsets.UTF_8), 10);
            } catch (JSONException | CredentialException e) {
                // Failure yields an empty string, which getSigningInput later rejects.
                CredentialLog.error("CredentialJws", "generate payload exception: {0}", e.getMessage());
                return "";
            }
        }
    }

    public void setHeader(String headerStr) {
        this.header = headerStr;
    }

    /**
     * The signer and getJws both depend on this exact text; for header "h" and payload "p" it
     * returns "h.p".
     */
    public String getSigningInput() throws CredentialException {
        if (TextUtils.isEmpty(this.header) || TextUtils.isEmpty(this.payload)) {
            throw new CredentialException(1006L, "Get signStr error");
        }
        return this.header + '.' + this.payload;
    }

    public void setPayload(String payloadStr) {
        this.payload = payloadStr;
    }

    /**
     * The value is appended unchanged after the second dot, and no encoding happens here.
     */
    public void setSignature(String base64StrSignature) {
        this.signature = base64StrSignature;
    }
}
