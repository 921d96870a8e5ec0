/*
 * Wraps another SSLSocketFactory. Every createSocket overload delegates to it and passes the
 * result through enableTls, while the cipher-suite queries go straight to the wrapped factory.
 * enableTls limits an SSLSocket's enabled protocols to the supported ones whose names start with
 * "TLS".
 */
package jp.co.brarara.callcontroller;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the sockets of the given factory and enables on them only the TLS protocols they support,
 * so that SSLv3 is never used.
 */
class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mFactory;

    TLSSocketFactory(SSLSocketFactory factory) {
        mFactory = factory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers over an existing socket s; the same protocol filter applies to the socket this
        // returns.
        return enableTls(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket come back untouched. The filter reads the supported list, not
     * the enabled one, so a TLS version that is supported but off by default is turned on:
     * supported {SSLv3, TLSv1, TLSv1.2} gives enabled {TLSv1, TLSv1.2}.
     */
    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<String>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
