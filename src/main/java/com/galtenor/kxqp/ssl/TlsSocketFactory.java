/*
 * SSLSocketFactory that wraps the default HttpsURLConnection factory and sets the enabled
 * protocols of every socket it creates to TLSv1, TLSv1.1 and TLSv1.2. Each createSocket overload
 * passes its arguments unchanged to the delegate and runs the result through enableTls.
 * Cipher-suite queries go straight to the delegate.
 */
package com.galtenor.kxqp.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private static final String[] PROTOCOLS = new String[]{
            "TLSv1",
            "TLSv1.1",
            "TLSv1.2"
    };
    /**
     * Captured once in the constructor, so a default factory set later on HttpsURLConnection is
     * not picked up.
     */
    final SSLSocketFactory delegate;

    public TlsSocketFactory() {
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return this.enableTls(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.enableTls(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.enableTls(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.enableTls(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls(Socket socket) {
        // Non-SSL sockets pass through unchanged. For SSL sockets, setEnabledProtocols rejects any
        // protocol the socket does not support with IllegalArgumentException.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }
}
