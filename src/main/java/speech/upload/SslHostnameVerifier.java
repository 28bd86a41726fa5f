/*
 * Checks TLS hostnames for the uploader's HTTPS connections by logging the host and then handing
 * the decision entirely to the platform's default verifier. The masking test compares against the
 * uploader's hostIp, which UploadTask sets from the request URL before opening the connection. The
 * logging never changes the accept or reject result.
 */
package speech.upload;

import common.LogMask;

import com.baidu.speech.utils.LogUtil;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class SslHostnameVerifier implements HostnameVerifier {
    public final ConfigUploader uploader;

    public SslHostnameVerifier(ConfigUploader uploadConfig) {
        this.uploader = uploadConfig;
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        ConfigUploader uploadConfig = this.uploader;
        // getClass() throws a NullPointerException right away if the verifier was built with a
        // null uploader.
        uploadConfig.getClass();
        // The configured host is masked in the log unless it is one of the known service hosts
        LogUtil.b("e",
                "hostname : " + hostname + " verifyUrl : " + (
                !"vse.baidu.com".equals(hostname) && !"vop.baidu.com".equals(hostname)
                && !"openapi.baidu.com".equals(hostname) && !"dueros-voice.baidu.com".equals(hostname)
                && !"upl.baidu.com".equals(hostname) && !"upl-v3.baidu.com".equals(hostname)
                && !"audiotest.baidu.com".equals(hostname) && hostname.equals(uploadConfig.hostIp)
                ? LogMask.MASK : hostname));
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return defaultHostnameVerifier.verify(hostname, sslSession);
    }
}
