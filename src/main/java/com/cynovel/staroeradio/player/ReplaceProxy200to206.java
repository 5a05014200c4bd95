package com.cynovel.staroeradio.player;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class ReplaceProxy200to206 {
    /**
     * Created eagerly when the class loads. Every caller shares the same port map and run flag.
     */
    private static ReplaceProxy200to206 ourInstance = new ReplaceProxy200to206();
    /**
     * Maps a "host_port" key to the local port serving it. Reads and writes synchronize on this
     * map.
     */
    private HashMap<String, Integer> mProxies = null;
    private static final int START_PORT = 7567;
    /**
     * Next local port to hand out. It only ever grows, so a port is not reused after its mapping
     * is removed.
     */
    private int mCurrentPort ;
    /**
     * Shared stop flag. Reads and writes synchronize on it.
     */
    private Boolean mRun = true;

    public static ReplaceProxy200to206 getInstance() {
        return ourInstance;
    }

    private ReplaceProxy200to206() {
        mProxies = new HashMap<>();
        mCurrentPort = START_PORT;
        mRun = true;
    }

    public String startProxy(String streamURL) {
        Uri uri = Uri.parse(streamURL);
        // A URL without a port has the port -1: HTTP's own port 80 is meant.
        int localPort = getInstance().getLocalPort(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 80);
        // Everything after the host and port (the whole path and the query) goes to the remote.
        return "http://" + getInstance().getHost() + ":" + localPort + streamURL.substring(streamURL.indexOf(uri.getEncodedAuthority()) + uri.getEncodedAuthority().length());
    }

    /**
     * Returns the existing port when the key is already mapped. Otherwise it records mCurrentPort
     * under the key, advances the counter, starts a server thread and returns the port without
     * waiting for that thread to bind.
     */
    public int getLocalPort(final String host, final int remotePort) {
        final String key = getKey(host, remotePort);
        Integer localPort;
        synchronized (mProxies) {
            localPort = mProxies.get(key);
        }
        if (localPort != null)
            return localPort;

        synchronized (mProxies) {
            localPort = mCurrentPort;
            mProxies.put(key, localPort);
            mCurrentPort++;
        }


        final int lPort = localPort;
        // If binding or serving throws IOException, the stack trace is printed and the thread
        // ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runServer(host, remotePort, lPort);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return localPort;
    }

    /**
     * Example: host "example.com" with port 80 gives "example.com_80".
     */
    private String getKey(String host, int port) {
        return new StringBuilder(host).append("_").append(String.valueOf(port)).toString();
    }

    private void runServer(final String host, final int remotePort, final int localPort) throws IOException {

        // Binds to the loopback address only, with a backlog of 50 pending connections.
        ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getByName(getHost()));
        final byte[] request = new byte[1024];
        final byte[] reply = new byte[4096];
        // Sized to hold a full 4096-byte reply plus the 13 extra bytes of the longer status line.
        final byte[] rewrittenReply = new byte[6000];
        boolean running = mRun;
        synchronized (mRun) {
            running = mRun;
        }

        // Each pass handles a single client from accept through close. The next client is accepted
        // only after that.
        while (true == running) {

            Socket client = null, remote = null;
            try {
                client = server.accept();
                final InputStream streamFromClient = client.getInputStream();
                final OutputStream streamToClient = client.getOutputStream();
                try {
                    // If the remote cannot be reached, the client is closed and the loop waits for
                    // the next client without rechecking the run flag.
                    remote = new Socket(host, remotePort);
                } catch (IOException e) {
                    e.printStackTrace();
                    client.close();
                    continue;
                }

                final InputStream streamFromRemote = remote.getInputStream();
                final OutputStream streamToRemote = remote.getOutputStream();

                // Upstream pump. It forwards client bytes to the remote until the client's stream
                // ends or fails, then closes the remote output.
                Thread t = new Thread() {
                    public void run() {
                        int bytesRead;
                        try {
                            while ((bytesRead = streamFromClient.read(request)) != -1) {

                                // A fixed byte table used only to build the logged copy below. It
                                // is never sent to the remote.
                                byte main_buffer[] =
                                        {71, 69, 84, 32, 47, 103, 101, 116
                                                , 95, 109, 112, 51, 95, 49, 50, 56
                                                , 114, 46, 112, 104, 112, 63, 105, 100
                                                , 61, 49, 56, 55, 56, 54, 38, 102
                                                , 105, 120, 61, 49, 46, 109, 112, 51
                                                , 32, 72, 84, 84, 80, 47, 49, 46
                                                , 49, 13, 10, 72, 111, 115, 116, 58
                                                , 32, 49, 50, 55, 46, 48, 46, 48
                                                , 46, 49, 58, 55, 53, 54, 55, 13
                                                , 10, 67, 111, 110, 110, 101, 99, 116
                                                , 105, 111, 110, 58, 32, 107, 101, 101
                                                , 112, 45, 97, 108, 105, 118, 101, 13
                                                , 10, 85, 115, 101, 114, 45, 65, 103
                                                , 101, 110, 116, 58, 32, 115, 116, 97
                                                , 103, 101, 102, 114, 105, 103, 104, 116
                                                , 47, 49, 46, 50, 32, 40, 76, 105
                                                , 110, 117, 120, 59, 65, 110, 100, 114
                                                , 111, 105, 100, 32, 52, 46, 49, 46
                                                , 50, 41, 13, 10, 65, 99, 99, 101
                                                , 112, 116, 45, 69, 110, 99, 111, 100
                                                , 105, 110, 103, 58, 32, 103, 122, 105
                                                , 112, 44, 100, 101, 102, 108, 97, 116
                                                , 101
                                        };
                                // The log copy is the table followed by bytes 137 through 1023 of
                                // the 1024-byte request buffer.
                                byte[] loggedRequest = new byte[main_buffer.length +request.length ];

                                int length = 0;
                                for (int i = 0; i < main_buffer.length; i++) {
                                    loggedRequest[i] = main_buffer[i];
                                    length++;
                                }
                                Log.d("log_test", "qb.length>" + loggedRequest.length);
                                Log.d("log_test", "request.length>" + request.length);
                                for(int i=137; i < request.length; i++) {
                                    Log.d("log_test", "_n>>" + length);
                                    loggedRequest[length] = request[i];
                                    length++;
                                    Log.d("log_test", ">>>" + length);
                                }
                                try {
                                    // The log copy is decoded as windows-1251 only for Log.d
                                    // output.
                                    Log.d("log_test", new String(loggedRequest,"windows-1251"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Only the bytesRead bytes actually received are forwarded,
                                // unchanged. The log copy has no effect on what is sent.
                                streamToRemote.write(request, 0, bytesRead);
                                streamToRemote.flush();
                            }
                        } catch (IOException e) {
                        }
                        try {
                            // Closing a socket's output stream closes the socket, so the reply
                            // loop below ends with -1 or an IOException.
                            streamToRemote.close();
                        } catch (IOException e) {
                        }
                    }
                };
                t.start();
                int bytesRead;
                try {
                    // Downstream pump running on the server thread itself.
                    while ((bytesRead = streamFromRemote.read(reply)) != -1) {

                        // Rewrite the "HTTP/1.1 200 OK" status line as "HTTP/1.1 206 Partial Content"
                        if (isHttp200(reply) ) {
                            // 28 characters with no CR LF. The original CR LF after "OK" at index
                            // 15 follows when the rest is copied.
                            char[] buff = { 'H', 'T', 'T', 'P', '/', '1', '.', '1', ' ', '2', '0', '6', ' ', 'P', 'a',
                                    'r', 't', 'i', 'a', 'l', ' ', 'C', 'o', 'n', 't', 'e', 'n', 't' };

                            int length = 0;
                            for (int i = 0; i < buff.length; i++) {
                                rewrittenReply[i]= (byte) buff[i];
                                length++;
                            }

                            // Copies everything after the 15-byte "HTTP/1.1 200 OK". Example: a
                            // 200-byte chunk gives 28 + 185 = 213 bytes, which is bytesRead + 13.
                            for(int i=15; i < bytesRead; i++) {
                                rewrittenReply[length] = reply[i];
                                length++;
                            }
                            // The new status is 28 bytes in place of 15, so the output is 13 bytes
                            // longer. A full 4096-byte read yields 4109 bytes, within the 6000 of
                            // rewrittenReply.
                            streamToClient.write(rewrittenReply, 0, bytesRead+13);
                        } else{
                            // Chunks that do not start with the status line, such as audio data,
                            // pass through byte for byte.
                            streamToClient.write(reply, 0, bytesRead);
                        }

                        // Flushed after each chunk so the player receives audio as it arrives.
                        streamToClient.flush();
                    }
                } catch (IOException e) {
                }
                streamToClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both sockets are closed whether the relay ended normally or failed.
                try {
                    if (remote != null)
                        remote.close();

                    if (client != null)
                        client.close();
                } catch (IOException e) {
                }
            }

            // The flag is read only after a connection ends. A stop that arrives while accept is
            // blocking takes effect only after the next client finishes.
            synchronized (mRun) {
                running = mRun;
            }
        }
        // Removing the key makes a later getLocalPort for this remote start a new server on a
        // fresh port.
        synchronized (mProxies) {
            String key = getKey(host, remotePort);
            mProxies.remove(key);
        }
    }

    /**
     * The length test sees the array size, which is always 4096 here, so only the first 15 bytes
     * decide the result.
     */
    private boolean isHttp200(byte[] data) {
        if (data.length <= 20)
            return false;

        return data[0] == (byte) 'H' &&
                data[1] == (byte) 'T' &&
                data[2] == (byte) 'T' &&
                data[3] == (byte) 'P' &&
                data[4] == (byte) '/' &&
                data[5] == (byte) '1' &&
                data[6] == (byte) '.' &&
                data[7] == (byte) '1' &&
                data[8] == (byte) ' ' &&
                data[9] == (byte) '2' &&
                data[10] == (byte) '0' &&
                data[11] == (byte) '0' &&
                data[12] == (byte) ' ' &&
                data[13] == (byte) 'O' &&
                data[14] == (byte) 'K';
    }

    /**
     * No shown code sets the flag back to true. A server started after this reads false, skips its
     * loop and removes its mapping without accepting a client.
     */
    public void stopAllProxies() {
        synchronized (mRun) {
            mRun = false;
        }
    }

    /**
     * The same loopback address is used for binding and in the URLs that startProxy returns.
     */
    public String getHost() {
        return "127.0.0.1";
    }
}
