/*
 * Judges the hostname from the first peer certificate alone. A missing session, a certificate that
 * is not X509, or a failure reading the chain all pass null to CertUtil.matchSubjectField.
 */
package auth

import app.cert.CertUtil
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/** Still checks that the certificate names the host (its subject's CN), beside the trust manager of the TLS setup up to Android 7.0. */
class SafeHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        val cert = runCatching { session?.peerCertificates?.firstOrNull() as? X509Certificate }.getOrNull()
        return CertUtil.matchSubjectField(cert, "CN", hostname)
    }
}
