package com.huawei.secure.android.common.ssl;

import android.content.Context;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for Huawei's secure SSL library SecureX509SingleInstance: the platform's default X.509
 * trust manager. It keeps the library's declared exceptions.
 */
public class SecureX509SingleInstance {
    public static X509TrustManager getInstance(Context context)
            throws IOException, IllegalAccessException, NoSuchAlgorithmException, KeyStoreException {
        // Each call builds a new factory over the platform's default trust store and ignores the
        // context. The library's class instead keeps a single trust manager instance once it has
        // been created.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("no X509TrustManager");
    }
}
