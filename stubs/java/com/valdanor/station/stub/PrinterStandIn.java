package com.valdanor.station.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a station printer at the far end of the Bluetooth link the app opens to it (the
 * streams of the RFCOMM socket, seen from the printer's side). It reads what the app writes and
 * answers as the printer does: its random-string command with a fresh random string, then the
 * auth code the backend worked out for that string with "success" when it is the string under the
 * printer's own code (each byte XOR the code's bytes in turn) and "fail" otherwise; once verified,
 * each query command it knows with its answer (its firmware version and the like). Labels and
 * anything else it takes without answering.
 */
public final class PrinterStandIn {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final byte[] randomCommand;
    private final byte[] code;
    private final Map<String, byte[]> answers = new LinkedHashMap<>();
    private final Thread thread;
    private volatile boolean on = true;
    private byte[] random;
    private boolean verified;

    /**
     * A printer switched on at the end of a link: randomCommand and code in hex, answers by the
     * query command's hex.
     */
    public PrinterStandIn(InputStream fromApp, OutputStream toApp, String randomCommand, String code, Map<String, byte[]> answers) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.randomCommand = hex(randomCommand);
        this.code = hex(code);
        for (Map.Entry<String, byte[]> e : answers.entrySet()) {
            this.answers.put(e.getKey().toLowerCase(java.util.Locale.ROOT), e.getValue());
        }
        thread = new Thread(this::run, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The printer switched off: it stops reading and answering. */
    public void stop() {
        on = false;
        thread.interrupt();
    }

    private void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (on) {
            int n;
            try {
                n = fromApp.read(buf);
            } catch (IOException e) {
                // the thread that wrote last has ended (a pipe reports it so): wait for the next
                continue;
            }
            if (n < 0) {
                return;
            }
            pending.write(buf, 0, n);
            try {
                answer(pending);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(ByteArrayOutputStream pending) throws IOException {
        byte[] in = pending.toByteArray();
        if (!verified && randomCommand.length > 0) {
            if (random == null) {
                if (in.length < randomCommand.length) {
                    return;
                }
                pending.reset();
                if (Arrays.equals(Arrays.copyOf(in, randomCommand.length), randomCommand)) {
                    random = new byte[8];
                    new SecureRandom().nextBytes(random);
                    send(random);
                }
                return;
            }
            if (in.length < random.length) {
                return;
            }
            pending.reset();
            byte[] expected = new byte[random.length];
            for (int i = 0; i < random.length; i++) {
                expected[i] = (byte) (random[i] ^ code[i % code.length]);
            }
            verified = Arrays.equals(Arrays.copyOf(in, random.length), expected);
            random = null;
            send((verified ? "success" : "fail").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        pending.reset();
        byte[] reply = answers.get(hexOf(in));
        if (reply != null) {
            send(reply);
        }
    }

    private void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    private static byte[] hex(String hex) {
        byte[] b = new byte[hex == null ? 0 : hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hexOf(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }
}
