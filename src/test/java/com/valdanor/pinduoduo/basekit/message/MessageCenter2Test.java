package com.valdanor.pinduoduo.basekit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PddActivityThread;
import android.os.Looper;

import com.valdanor.pinduoduo.basekit.message.thread.Receiver;
import com.valdanor.pinduoduo.basekit.message.thread.ThreadMode;

import cc.dorteza.ipcinvoker.event.c;
import cc.dorteza.ipcinvoker.event.d;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageCenter2Test {

    private static class Recorder implements MessageReceiver {
        final List<JsonMessage> got = Collections.synchronizedList(new ArrayList<JsonMessage>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

        @Override
        public void onReceive(JsonMessage message) {
            got.add(message);
            threads.add(Thread.currentThread());
        }
    }

    private static JsonMessage message(String name, int value) {
        JsonMessage message = new JsonMessage();
        message.name = name;
        message.put("value", value);
        return message;
    }

    /**
     * The test methods of a class share one process, and Robolectric drops the main looper's queue
     * after each: what a test leaves queued for the center's receivers runs before it ends.
     */
    @After
    public void runWhatIsQueued() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A receiver gets the messages of its names, in order on the main thread, until it unregisters. */
    @Test
    public void registerSendReceiveUnregister() {
        MessageCenter2 center = MessageCenter2.getInstance();
        Recorder receiver = new Recorder();
        center.registerReceivers(receiver, java.util.Arrays.asList("bus_test_a", "bus_test_b"));

        center.sendMessage(message("bus_test_a", 1));
        center.sendMessage(message("bus_test_other", 2));
        center.sendMessage(message("bus_test_b", 3));
        assertTrue("the default mode queues on the main thread", receiver.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, receiver.got.size());
        assertEquals("bus_test_a", receiver.got.get(0).name);
        assertEquals(3, receiver.got.get(1).data.optInt("value"));
        assertSame(Looper.getMainLooper().getThread(), receiver.threads.get(0));

        center.unregisterReceiver(receiver, "bus_test_a");
        center.sendMessage(message("bus_test_a", 4));
        center.sendMessage(message("bus_test_b", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, receiver.got.size());
        assertEquals(5, receiver.got.get(2).data.optInt("value"));

        center.unregisterAll(receiver);
        center.sendMessage(message("bus_test_b", 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, receiver.got.size());
    }

    /** A message sent from a worker reaches a POSTING receiver on that worker and a default one on the main thread. */
    @Test
    public void threadModes() throws Exception {
        MessageCenter2 center = MessageCenter2.getInstance();
        Recorder onMain = new Recorder();
        Recorder posting = new Recorder() {
            @Override
            @Receiver(threadMode = ThreadMode.POSTING)
            public void onReceive(JsonMessage message) {
                super.onReceive(message);
            }
        };
        center.registerReceiver(onMain, "bus_test_thread");
        center.registerReceiver(posting, "bus_test_thread");

        Thread worker = new Thread(() -> center.sendMessage(message("bus_test_thread", 7)), "bus-worker");
        worker.start();
        worker.join();
        assertEquals(1, posting.got.size());
        assertSame(worker, posting.threads.get(0));
        assertTrue(onMain.got.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, onMain.got.size());
        assertSame(Looper.getMainLooper().getThread(), onMain.threads.get(0));
        center.unregisterAll(onMain);
        center.unregisterAll(posting);
    }

    /**
     * The start makes the titan process the dispatcher process (TitanInitTask2), and this build
     * runs one process: a message sent across processes from here goes to the dispatcher, not to
     * this process's event channel, and a local receiver gets it once.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void crossProcessSendIsNotEchoed() throws Exception {
        String process = PddActivityThread.currentProcessName();
        Class channel = Class.forName(MultiMessageDispatcher.class.getName() + "$IpcEventChannelAdapter");
        final List<Event2> onChannel = Collections.synchronizedList(new ArrayList<Event2>());
        assertTrue(new c(process, channel).b(new d() {
            @Override
            public void onCallback(Object data) {
                onChannel.add((Event2) data);
            }
        }));
        MessageCenter2 center = MessageCenter2.getInstance();
        Recorder receiver = new Recorder();
        center.registerReceiver(receiver, "bus_test_cross");

        center.sendMessageOptionally(message("bus_test_cross", 8), true);
        for (int i = 0; i < 40 && onChannel.isEmpty(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("this process is not the dispatcher", onChannel.isEmpty());
        assertEquals(1, receiver.got.size());
        center.unregisterAll(receiver);
    }
}
