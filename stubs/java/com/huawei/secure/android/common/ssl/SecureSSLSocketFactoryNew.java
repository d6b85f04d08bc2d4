package com.huawei.secure.android.common.ssl;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for Huawei's secure SSL library SecureSSLSocketFactoryNew: the platform's TLS socket
 * factory. It keeps the library's declared exceptions.
 */
public class SecureSSLSocketFactoryNew {
    public static SSLSocketFactory getInstance(Context context)
            throws IOException, IllegalAccessException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory();
    }
}
