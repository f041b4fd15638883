/*
 * Serves as both a TLS trust manager and a hostname verifier. A chain passes only when its first
 * certificate's issuer and subject names are equal, and client chains get the same test. No
 * accepted issuers are advertised, and verify rejects every host it is consulted about.
 */
package com.evnelor.nada.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

class SelfSignTrustManager implements X509TrustManager, HostnameVerifier {

	public SelfSignTrustManager() {}

    // Asked only when the certificate does not name the host, which is refused
    public boolean verify(String urlHostname, SSLSession session) {
		return false;
	}
    
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		checkServerTrusted(chain,authType);		
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// An empty chain or a missing auth type is treated as an argument error rather than a
		// certificate failure.
		if ((chain.length <= 0) || (authType == null || authType.length() <= 0)) {
			throw new IllegalArgumentException();
		}    	
    	if(!chain[0].getIssuerX500Principal().equals(chain[0].getSubjectX500Principal())){
    		throw new CertificateException("Certificate is not self-signed");
    	}		
	}
}
