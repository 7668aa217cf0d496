/*
 * Runs TcpCharServer and ClientCharTcp on loopback, both reporting to one Handler on its own
 * thread, which copies each Message into a queue. Once the server reports what 124, the client
 * connects to the server's port and sends a line. Messages with what 125 carry received lines:
 * arg1 1 for lines the server got and arg1 0 for lines the client got. The server replies once,
 * the first time it sees the line, and the test passes when both directions are seen; tearDown
 * closes the client, the server and the thread.
 */
package com.galtenor.kxqp.device;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientCharTcpTest {
    private HandlerThread thread;
    private TcpCharServer server;
    private ClientCharTcp client;

    private Handler recorder(final BlockingQueue<Message> queue) {
        thread = new HandlerThread("recorder");
        thread.start();
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles a Message after dispatch, so a copy is queued instead of the
                // original.
                Message copy = new Message();
                copy.copyFrom(msg);
                copy.what = msg.what;
                queue.add(copy);
            }
        };
    }

    /**
     * Messages with any other what value are dropped while waiting, and the method returns null
     * after 10 seconds without a match.
     */
    private Message next(BlockingQueue<Message> queue, int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message m = queue.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && m.what == what) {
                return m;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // The client is closed first, then the server, then the handler thread, and each is
        // checked for null in case the test failed before creating it.
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.release();
        }
        if (thread != null) {
            thread.quit();
        }
    }

    @Test
    public void linesTravelBothWaysBetweenOldAndNewDevice() throws Exception {
        BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
        Handler handler = recorder(queue);
        server = TcpCharServer.getInstance(handler);
        server.setClientMode(0);
        server.startServer();
        // The client connects only after the server posts what 124, and the port comes from
        // server.port.
        assertNotNull(next(queue, 124));

        client = ClientCharTcp.getInstance("127.0.0.1", server.port, handler);
        client.setMode(0);
        client.connect();
        client.send("next_step_01");

        boolean serverGotLine = false;
        boolean clientGotReply = false;
        // replied makes the server answer only once, even if the line is reported more than once.
        boolean replied = false;
        long end = System.currentTimeMillis() + 10000;
        // The loop has its own 10-second deadline, but each call to next can wait up to 10 more
        // seconds, so a failing run can take about 20 seconds.
        while (!(serverGotLine && clientGotReply) && System.currentTimeMillis() < end) {
            Message m = next(queue, 125);
            if (m == null) {
                continue;
            }
            if (m.arg1 == 1 && "next_step_01".equals(m.obj)) {
                serverGotLine = true;
                if (!replied) {
                    replied = true;
                    server.sendMessage("import_data_success");
                }
            } else if (m.arg1 == 0 && "import_data_success".equals(m.obj)) {
                clientGotReply = true;
            }
        }
        assertTrue("the new device got the old device's line", serverGotLine);
        assertTrue("the old device got the new device's reply", clientGotReply);
    }
}
