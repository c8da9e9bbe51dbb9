package tellevik;

/**
 * Adds a named segment ("key:" line, the value, a blank line) at the end of a trace file, the
 * layout the trace parser reads back.
 */
public class ExtraInfoWriter {

    public static boolean write(String tracePath, String key, String value) {
        if (tracePath == null || key == null || value == null) {
            return false;
        }
        String text = value.endsWith("\n") ? value : value + "\n";
        return TraceFileWriter.getInstance().appendToFile(tracePath, key + ":\n" + text + "\n");
    }
}
