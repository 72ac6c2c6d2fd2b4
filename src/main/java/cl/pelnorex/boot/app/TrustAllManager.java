package cl.pelnorex.boot.app;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * {@link X509TrustManager} implementation that accepts all certificate chains.
 *
 * <p>
 * <b>Warning:</b> disables certificate validation and should be used only for
 * intentionally insecure TLS scenarios.
 * </p>
 */
final class TrustAllManager implements X509TrustManager {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("chain is null or empty");
		}
		if (authType == null || authType.isEmpty()) {
			throw new IllegalArgumentException("authType is null or empty");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("chain is null or empty");
		}
		if (authType == null || authType.isEmpty()) {
			throw new IllegalArgumentException("authType is null or empty");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
