/*
 * Runs as a thread that reads raw IPv4 packets from a VPN tun descriptor, answers DNS queries sent
 * to UDP port 53 and drops everything else. Each query payload is cut out of its packet and sent
 * upstream by DoH, DoT or plain UDP, as the protocol string selects. The answer is wrapped into a
 * new IPv4/UDP packet and written back to the tun. Every upstream socket is passed to
 * VpnService.protect so the proxy's own traffic leaves outside the tunnel. stop only flips a
 * volatile flag that the read loop checks between packets.
 */
package com.syriza.lagzero;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class LagZeroShieldDns implements Runnable {
    private static final String TAG = "LagZeroShield";
    private static final String UPSTREAM_HOST = "dns.upstream.example";
    private static final int DOT_PORT = 853;
    // The server is reached by address, so also accept a certificate issued for the upstream host.
    private static final HostnameVerifier UPSTREAM_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The name the connection used, which is the address in mDns1, is checked first, then
            // UPSTREAM_HOST; a match on either accepts the session.
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            return defaultVerifier.verify(hostname, session)
                    || defaultVerifier.verify(UPSTREAM_HOST, session);
        }
    };

    private final VpnService mVpn;
    private final ParcelFileDescriptor mTun;
    private final String mProtocol;
    private final String mDns1;
    /**
     * Volatile so a stop() call from another thread is seen by the read loop; it starts true, so
     * run needs no separate enable call.
     */
    private volatile boolean mRunning = true;

    public LagZeroShieldDns(VpnService vpn, ParcelFileDescriptor tun, String protocol, String dns1) {
        mVpn = vpn;
        mTun = tun;
        // A null protocol means automatic; any unrecognised value also ends up in the automatic
        // branch of resolve.
        mProtocol = protocol == null ? "automatic" : protocol;
        // A null or empty server falls back to a fixed default address, which all three resolvers
        // then use.
        mDns1 = dns1 == null || dns1.isEmpty() ? "203.0.113.10" : dns1;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(mTun.getFileDescriptor());
            out = new FileOutputStream(mTun.getFileDescriptor());
            // Each read is treated as one whole packet, so the buffer bounds the largest packet
            // that can be handled.
            byte[] packet = new byte[32767];
            while (mRunning && !Thread.currentThread().isInterrupted()) {
                int length = in.read(packet);
                // A zero read just loops again; the loop ends at the end of the stream, on stop,
                // interruption or an exception.
                if (length < 0) {
                    break;
                }
                if (length == 0) {
                    continue;
                }
                // Queries are handled one at a time: the next packet is not read until this
                // upstream round trip completes or times out.
                byte[] reply = handlePacket(packet, length);
                if (reply != null && reply.length > 0) {
                    out.write(reply);
                }
            }
        } catch (Exception e) {
            // An exception raised after stop() is treated as part of shutdown and not logged.
            if (mRunning) {
                Log.w(TAG, "dns proxy stopped", e);
            }
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
            if (out != null) {
                try { out.close(); } catch (Exception ignored) {}
            }
        }
    }

    // Answers IPv4 UDP packets sent to port 53; everything else is dropped.
    private byte[] handlePacket(byte[] packet, int length) {
        // 28 bytes is the smallest IPv4 header (20) plus a UDP header (8).
        if (length < 28) {
            return null;
        }
        // The version sits in the high nibble of the first byte.
        int version = (packet[0] >> 4) & 0xF;
        if (version != 4) {
            return null;
        }
        // The header length counts 32-bit words, e.g. a first byte of 0x45 gives 5 * 4 = 20 bytes.
        int ipHeaderLength = (packet[0] & 0xF) * 4;
        // Protocol byte 17 is UDP; the length test makes sure the whole UDP header was read.
        if (ipHeaderLength < 20 || length < ipHeaderLength + 8 || packet[9] != 17) {
            return null;
        }
        // The destination port is UDP header bytes 2 and 3, big-endian, e.g. 0x00 0x35 gives 53.
        int destinationPort = ((packet[ipHeaderLength + 2] & 0xFF) << 8) |
                (packet[ipHeaderLength + 3] & 0xFF);
        if (destinationPort != 53) {
            return null;
        }
        int udpLength = ((packet[ipHeaderLength + 4] & 0xFF) << 8) |
                (packet[ipHeaderLength + 5] & 0xFF);
        if (udpLength < 8) {
            return null;
        }
        // Clamp a declared UDP length that runs past the bytes actually read.
        if (ipHeaderLength + udpLength > length) {
            // E.g. a 20-byte header with 60 bytes read and a declared length of 100 is cut to 40.
            udpLength = length - ipHeaderLength;
        }
        // 12 bytes is the fixed DNS header, so anything shorter cannot be a query.
        int dnsLength = udpLength - 8;
        if (dnsLength < 12) {
            return null;
        }
        byte[] query = Arrays.copyOfRange(packet, ipHeaderLength + 8,
                ipHeaderLength + 8 + dnsLength);
        byte[] response = resolve(query);
        // On any upstream failure or a too-short answer the client simply gets no reply.
        if (response == null || response.length < 12) {
            return null;
        }
        return buildUdpReply(packet, ipHeaderLength, response);
    }

    private byte[] resolve(byte[] query) {
        // Matching is case-insensitive.
        String mode = mProtocol.toLowerCase();
        if ("doh".equals(mode)) {
            return resolveDoh(query);
        }
        if ("dot".equals(mode)) {
            return resolveDot(query);
        }
        if ("std".equals(mode)) {
            return resolveStd(query);
        }

        // Automatic: try DoH first, then fall back to plain DNS.
        byte[] response = resolveDoh(query);
        // DoT is never tried in automatic mode.
        if (response != null && response.length >= 12) {
            return response;
        }
        return resolveStd(query);
    }

    private byte[] resolveStd(byte[] query) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // protect sends this socket over the underlying network instead of routing it back
            // into the tunnel.
            mVpn.protect(socket);
            // After 4 seconds without an answer, receive throws, which is caught and returns null.
            socket.setSoTimeout(4000);
            InetAddress host = InetAddress.getByName(mDns1);
            socket.send(new DatagramPacket(query, query.length, host, 53));
            // An answer longer than 4096 bytes is cut to fit this buffer.
            byte[] response = new byte[4096];
            DatagramPacket packet = new DatagramPacket(response, response.length);
            socket.receive(packet);
            // Trims the buffer to the bytes actually received.
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (Exception e) {
            Log.w(TAG, "standard DNS failed", e);
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private byte[] resolveDoh(byte[] query) {
        HttpsURLConnection connection = null;
        try {
            // The URL names the address; the Host header and verifier below name UPSTREAM_HOST.
            URL url = new URL("https://" + mDns1 + "/dns-query");
            connection = (HttpsURLConnection) url.openConnection();
            // The protected factory keeps the HTTPS connection's sockets outside the tunnel.
            connection.setSSLSocketFactory(protectedFactory());
            connection.setHostnameVerifier(UPSTREAM_VERIFIER);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Host", UPSTREAM_HOST);
            connection.setRequestProperty("Accept", "application/dns-message");
            connection.setRequestProperty("Content-Type", "application/dns-message");
            // Fixed-length mode sends the query with a known length instead of chunked.
            connection.setFixedLengthStreamingMode(query.length);
            OutputStream stream = connection.getOutputStream();
            stream.write(query);
            stream.flush();
            // A non-200 status gives null, which in automatic mode triggers the plain UDP
            // fallback.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            return readAll(connection.getInputStream());
        } catch (Exception e) {
            Log.w(TAG, "DoH failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private byte[] resolveDot(byte[] query) {
        SSLSocket socket = null;
        try {
            SSLSocketFactory factory = protectedFactory();
            // An unconnected socket lets connect take a timeout and lets SNI be set before the
            // handshake.
            socket = (SSLSocket) factory.createSocket();
            socket.connect(new InetSocketAddress(mDns1, DOT_PORT), 5000);
            socket.setSoTimeout(5000);
            SSLParameters parameters = socket.getSSLParameters();
            // SNI carries UPSTREAM_HOST because the connection itself only knows the address.
            parameters.setServerNames(Collections.singletonList(new SNIHostName(UPSTREAM_HOST)));
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            // SSLSocket checks no host names itself, so the session is checked here after the
            // handshake.
            if (!UPSTREAM_VERIFIER.verify(mDns1, socket.getSession())) {
                throw new SSLPeerUnverifiedException("certificate is not for " + UPSTREAM_HOST);
            }

            // DNS over TLS frames each message with a two-byte length prefix.
            OutputStream stream = socket.getOutputStream();
            // E.g. a 45-byte query is preceded by the bytes 0x00 and 0x2D.
            stream.write((query.length >> 8) & 0xFF);
            stream.write(query.length & 0xFF);
            stream.write(query);
            stream.flush();

            InputStream input = socket.getInputStream();
            int high = input.read();
            int low = input.read();
            if (high < 0 || low < 0) {
                return null;
            }
            // Big-endian, e.g. 0x01 0x2C gives 300; under 12 bytes cannot hold a DNS header.
            int responseLength = (high << 8) | low;
            if (responseLength < 12 || responseLength > 65535) {
                return null;
            }
            byte[] response = new byte[responseLength];
            int offset = 0;
            // A read may return fewer bytes than asked, so it repeats until the message is
            // complete; end of stream midway gives null.
            while (offset < responseLength) {
                int read = input.read(response, offset, responseLength - offset);
                if (read < 0) {
                    return null;
                }
                offset += read;
            }
            return response;
        } catch (Exception e) {
            Log.w(TAG, "DoT failed", e);
            return null;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
    }

    // Socket factory whose sockets bypass the VPN tunnel.
    private SSLSocketFactory protectedFactory() {
        // Every creation is delegated to the default factory and the result protected;
        // cipher-suite queries pass straight through.
        final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();
        return new SSLSocketFactory() {
            // A null socket is returned unchanged.
            private Socket wrap(Socket socket) {
                if (socket != null) {
                    mVpn.protect(socket);
                }
                return socket;
            }

            @Override
            public Socket createSocket() throws IOException {
                return wrap(base.createSocket());
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return wrap(base.createSocket(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                    throws IOException {
                return wrap(base.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return wrap(base.createSocket(host, port));
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
                    throws IOException {
                return wrap(base.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                    throws IOException {
                // Layers TLS over the existing socket s and protects the returned socket.
                return wrap(base.createSocket(s, host, port, autoClose));
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return base.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return base.getSupportedCipherSuites();
            }
        };
    }

    /**
     * Collects everything until the stream ends.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // Builds the IPv4/UDP reply: swaps addresses and ports, then recomputes lengths and checksums.
    private static byte[] buildUdpReply(byte[] packet, int ipHeaderLength, byte[] response) {
        // E.g. a 20-byte IP header, 8-byte UDP header and 100-byte answer give 128 bytes.
        int totalLength = ipHeaderLength + 8 + response.length;
        byte[] reply = new byte[totalLength];
        // The query's own IP and UDP headers, options included, are the template; fields not
        // rewritten below stay as the query had them.
        System.arraycopy(packet, 0, reply, 0, ipHeaderLength + 8);
        System.arraycopy(response, 0, reply, ipHeaderLength + 8, response.length);

        // Bytes 12-15 hold the source address and 16-19 the destination, so swapping them
        // addresses the reply back to the client.
        for (int i = 0; i < 4; ++i) {
            byte source = reply[12 + i];
            reply[12 + i] = reply[16 + i];
            reply[16 + i] = source;
        }
        // Swapping ports makes the reply come from port 53 to the client's port.
        byte sourcePortHigh = reply[ipHeaderLength];
        byte sourcePortLow = reply[ipHeaderLength + 1];
        reply[ipHeaderLength] = reply[ipHeaderLength + 2];
        reply[ipHeaderLength + 1] = reply[ipHeaderLength + 3];
        reply[ipHeaderLength + 2] = sourcePortHigh;
        reply[ipHeaderLength + 3] = sourcePortLow;

        int udpLength = 8 + response.length;
        reply[ipHeaderLength + 4] = (byte) (udpLength >> 8);
        reply[ipHeaderLength + 5] = (byte) udpLength;
        // The checksum is zeroed so it can be filled in once all other fields are final.
        reply[ipHeaderLength + 6] = 0;
        reply[ipHeaderLength + 7] = 0;

        reply[2] = (byte) (totalLength >> 8);
        reply[3] = (byte) totalLength;
        // The TTL is reset to 64.
        reply[8] = 64;
        // The old header checksum must be zero while summing, or it would be counted in the new
        // one.
        reply[10] = 0;
        reply[11] = 0;
        int ipChecksum = checksum(reply, 0, ipHeaderLength);
        reply[10] = (byte) (ipChecksum >> 8);
        reply[11] = (byte) ipChecksum;

        // Computed last because the pseudo-header uses the swapped addresses and the new length.
        int udpChecksum = udpChecksum(reply, ipHeaderLength, udpLength);
        reply[ipHeaderLength + 6] = (byte) (udpChecksum >> 8);
        reply[ipHeaderLength + 7] = (byte) udpChecksum;
        return reply;
    }

    /**
     * Ones' complement sum of big-endian 16-bit words; an odd last byte is padded with a zero low
     * byte, and carries are folded back in, e.g. 0x12345 becomes 0x2346, returned as 0xDCB9.
     */
    private static int checksum(byte[] data, int offset, int length) {
        int sum = 0;
        int index = 0;
        while (index < length - 1) {
            sum += ((data[offset + index] & 0xFF) << 8) |
                    (data[offset + index + 1] & 0xFF);
            index += 2;
        }
        if (index < length) {
            sum += (data[offset + index] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (~sum) & 0xFFFF;
    }

    // UDP checksum over the IPv4 pseudo-header and the UDP segment; zero is sent as 0xFFFF.
    private static int udpChecksum(byte[] data, int udpOffset, int udpLength) {
        int sum = 0;
        // The pseudo-header adds the source and destination addresses (bytes 12-19), protocol 17
        // and the UDP length.
        for (int i = 12; i < 20; i += 2) {
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        }
        sum += 17;
        sum += udpLength;
        int index = 0;
        while (index < udpLength - 1) {
            sum += ((data[udpOffset + index] & 0xFF) << 8) |
                    (data[udpOffset + index + 1] & 0xFF);
            index += 2;
        }
        if ((udpLength & 1) != 0) {
            sum += (data[udpOffset + udpLength - 1] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        sum = (~sum) & 0xFFFF;
        // In UDP over IPv4 a zero checksum means none was computed, so a real zero is sent as
        // 0xFFFF.
        return sum == 0 ? 0xFFFF : sum;
    }
}
