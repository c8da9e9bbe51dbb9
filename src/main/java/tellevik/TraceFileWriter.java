package tellevik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Appends text to a trace file written by the capture.
 */
public class TraceFileWriter {

    private static final TraceFileWriter INSTANCE = new TraceFileWriter();

    public static TraceFileWriter getInstance() {
        return INSTANCE;
    }

    public synchronized boolean appendToFile(String path, String content) {
        if (path == null || content == null) {
            return false;
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(path, true), Charset.forName("UTF-8"));
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            PapmHub.getLogger().warnWithThrowable("Papm.TraceFileWriter", "append to " + path + " failed", e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
