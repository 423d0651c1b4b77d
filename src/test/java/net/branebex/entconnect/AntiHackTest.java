package net.branebex.entconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class AntiHackTest {

    static int freePort() throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    @Test(timeout = 20000)
    public void helperGetsPingAndItsAnswerIsHandedOutOnce() throws Exception {
        AntiHack.AH_PORT = freePort();
        final EntConnect main = new EntConnect();
        final AntiHack antiHack = new AntiHack(main, new ECConnection());
        assertTrue(antiHack.init());
        try {
            assertFalse(new AntiHack(main, new ECConnection()).init());

            final byte[] data = "challenge".getBytes();
            final byte[] answer = new byte[32];
            Arrays.fill(answer, (byte) 7);
            antiHack.ping(data);
            final Socket helper = new Socket("localhost", AntiHack.AH_PORT);
            try {
                final DataInputStream in = new DataInputStream(helper.getInputStream());
                final DataOutputStream out = new DataOutputStream(helper.getOutputStream());
                out.writeInt(3);
                final byte[] received = new byte[data.length];
                in.readFully(received);
                assertArrayEquals(data, received);
                out.write(answer);
                // The server closes the connection once it holds the answer.
                assertEquals(-1, in.read());
            } finally {
                helper.close();
            }
            assertArrayEquals(answer, antiHack.pong());
            assertNull(antiHack.pong());
            assertEquals(3, antiHack.version());
        } finally {
            antiHack.close();
        }
    }
}
