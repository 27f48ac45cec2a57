/*
 * Wraps a Java socket for native callers and reports results as int codes instead of exceptions: a
 * non-negative value means success or a byte count, and the negative constants mean error, timeout
 * or a failed connection. connect opens a plain or TLS socket, while authorizeThis layers TLS over
 * another instance's connected socket and takes it over. TLS sockets come from the platform
 * default factory unless flagAllowSelfSigned is set, and the host name is always checked against
 * the session with the default HTTPS hostname verifier. Calling setTimeout before connect also
 * sets the connect timeout; later calls change only the read timeout of the open socket.
 */
package com.ixbera.foobar2000;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

final class SecureSocket {
    /**
     * Negative values, so callers can tell them apart from byte counts returned by read and write.
     */
    static final int
            statusOK = 0,
            statusError = -1,
            statusTimeout = -2,
            statusErrorConnecting = -3;

    private static final int
            flagAllowSelfSigned = 1 << 0;

    private Socket mSocket = null;
    /**
     * A timeout of 0 means no limit for both the connect and the socket reads.
     */
    private int m_flags = 0, m_timeoutMS = 0;

    void setFlags(int flags) {
        m_flags = flags;
    }

    SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // With bit 0 set, the socket factory is built around BlindTrustManager instead of the
        // platform default.
        if ((m_flags & flagAllowSelfSigned) == 0) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        } else {
            return trustAllHack();
        }
    }

    SSLSocketFactory trustAllHack() throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make SSLContext use its defaults.
        sslContext.init(null, new TrustManager[]{new BlindTrustManager()}, null);
        return sslContext.getSocketFactory();
    }

    int authorizeThis(Object obj, String host) {
        SecureSocket other = (SecureSocket) obj;

        close();

        try {
            // With autoClose set to true, closing this socket also closes the wrapped one. The
            // other instance drops its reference, so it does not close that socket itself.
            mSocket = getSSLSocketFactory().createSocket(other.mSocket, host, 0, true);
            other.mSocket = null;
        } catch (Exception e) {
        }
        // mSocket is still null here if the factory threw, because close cleared it above.
        if (mSocket == null) return statusError;

        if (!secureClientConnected(host)) {
            return statusError;
        }

        return statusOK;
    }

    int connect(String host, int port, boolean useSSL) {
        try {
            if (useSSL) {
                // The socket is created unconnected so the timeout can be applied to the connect
                // call below.
                mSocket = getSSLSocketFactory().createSocket();
            } else {
                mSocket = SocketFactory.getDefault().createSocket();
            }
        } catch (Exception e) {
        }
        if (mSocket == null) return statusError;
        try {
            mSocket.setSoTimeout(m_timeoutMS);
        } catch (Exception ee) {
        }
        ;
        try {
            mSocket.connect(new InetSocketAddress(host, port), m_timeoutMS);
            if (useSSL) {
                if (!secureClientConnected(host)) {
                    return statusError;
                }
            }
            return statusOK;
        } catch (SocketTimeoutException ste) {
            return statusTimeout;
        } catch (Exception e) {
            return statusErrorConnecting;
        }
    }

    private boolean secureClientConnected(String host) {
        try {
            // getSession runs the handshake if needed, and any exception is treated as a failed
            // check.
            SSLSession session = ((SSLSocket) mSocket).getSession();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

            if (!hv.verify(host, session)) return false;

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (Exception e) {
        }
    }

    int read(byte[] output) {
        try {
            InputStream s = mSocket.getInputStream();
            int bread = s.read(output);
            // End of stream is returned as 0 instead of -1, which would clash with statusError.
            if (bread < 0) bread = 0;
            return bread;
        } catch (SocketTimeoutException ex) {
            return statusTimeout;
        } catch (Exception e) {
        }
        return statusError;
    }

    int write(byte[] input) {
        try {
            OutputStream s = mSocket.getOutputStream();
            s.write(input);
            // On success the whole array has been written, so its full length is returned.
            return input.length;
        } catch (SocketTimeoutException ex) {
            return statusTimeout;
        } catch (Exception e) {
        }
        return statusError;
    }

    void setTimeout(double val) {
        try {
            // Converts seconds to milliseconds with rounding. For example, 0.0004 s gives 0.4,
            // which rounds to 0; since the value was positive it is raised to 1 ms, because 0
            // would mean no timeout.
            int newVal = (int) Math.rint(val * 1000);
            if (val > 0 && newVal == 0) newVal = 1;
            m_timeoutMS = newVal;
            if (mSocket != null) {
                mSocket.setSoTimeout(newVal);
            }
        } catch (Exception e) {
        }
    }

    void shutdownInput() {
        try {
            mSocket.shutdownInput();
        } catch (Exception e) {
        }
    }

    void shutdownOutput() {
        try {
            mSocket.shutdownOutput();
        } catch (Exception e) {
        }
    }

    /**
     * Mode 0 shuts down input, 1 shuts down output and 2 shuts down both; any other value is
     * ignored.
     */
    void shutdown(int mode) {
        switch (mode) {
            case 0:
                shutdownInput();
                break;
            case 1:
                shutdownOutput();
                break;
            case 2:
                shutdownOutput();
                shutdownInput();
                break;
        }
    }

    void setNoDelay(boolean val) {
        try {
            if (mSocket != null) {
                mSocket.setTcpNoDelay(val);
            }
        } catch (Exception e) {
        }
    }
};
