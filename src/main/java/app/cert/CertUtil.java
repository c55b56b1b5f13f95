/*
 * Parses a Base64-encoded X.509 certificate and checks single fields of its subject name.
 * parseCertificate returns null for an empty string, for empty decoded bytes, or for input the
 * certificate factory rejects, and logs only that last case. matchSubjectField returns false for a
 * null certificate or empty arguments. Otherwise it compares the expected text with the raw value
 * that follows "FIELD=" in the subject.
 */
package app.cert;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import logging.Logger;

public final class CertUtil {
    public static X509Certificate parseCertificate(String base64Cert) {
        if (TextUtils.isEmpty(base64Cert)) return null;
        byte[] certBytes = Base64.decode(base64Cert, Base64.DEFAULT);
        // A string that decodes to no bytes is treated the same as an empty input.
        if (certBytes.length == 0) return null;
        X509Certificate cert = null;
        try {
            InputStream is = new ByteArrayInputStream(certBytes);
            Certificate x509 = CertificateFactory.getInstance("X.509").generateCertificate(is);
            if (x509 instanceof X509Certificate) {
                cert = (X509Certificate) x509;
            }
        } catch (CertificateException e) {
            Logger.Writer.log("X509CertUtil", "Failed to get cert: " + e.getMessage());
        }
        return cert;
    }

    public static boolean matchSubjectField(X509Certificate cert, String fieldName, String expected) {
        if (cert == null || TextUtils.isEmpty(fieldName) || TextUtils.isEmpty(expected)) {
            return false;
        }
        final String subject = cert.getSubjectDN().getName();
        // The search runs on an upper-cased copy while the value is cut from the original, so
        // fieldName has to be given in upper case to be found.
        int start = subject.toUpperCase(Locale.getDefault()).indexOf(fieldName + "=");
        final String fieldValue;
        if (start == -1) {
            fieldValue = null;
        } else {
            // end is searched from this field's own start, so it is the first comma after the
            // field.
            final int end = subject.indexOf(",", start);
            // Example: subject "CN=host, O=Org" with fieldName "O" gives start 9 and end -1; start
            // then moves past "O=" to 11, and the value is "Org".
            start += fieldName.length() + 1;
            fieldValue = end != -1 ?
                    subject.substring(start, end) :
                    subject.substring(start);
        }
        // An absent field gives null, so the result is false; the match is exact and
        // case-sensitive.
        return expected.equals(fieldValue);
    }
}
