package tellevik.anr_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import tellevik.ExtraInfoWriter;
import tellevik.TraceFileWriter;

@RunWith(RobolectricTestRunner.class)
public class AnrTraceParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String TRACE =
            "----- pid 4321 at 2026-12-12 21:00:00 -----\n"
                    + "Cmd line: com.valdanor.station\n"
                    + "\"main\" prio=5 tid=1 Blocked\n"
                    + "  at com.valdanor.station.home.HomeFragment.load(HomeFragment.java:88)\n";

    /** A dumped trace with the capture's appended segments reads back into its parts. */
    @Test
    public void parsesDumpedTraceWithAppendedSegments() throws Exception {
        File trace = new File(tmp.getRoot(), "1765573200000_1765573100000_4321_5.12.0.sigquit_trace");
        Files.write(trace.toPath(), TRACE.getBytes(StandardCharsets.UTF_8));
        // The layout AnrMonitor writes after the dump: the separator, then "key:" segments.
        TraceFileWriter.getInstance().appendToFile(trace.getPath(),
                "-----------------------append data-----------------------\n"
                        + "basicData:\n{\"uid\":\"42\",\"foreground\":\"1\"}\n\n");
        ExtraInfoWriter.write(trace.getPath(), "reason_and_cpu_usage", "Input dispatching timed out\nCPU usage 80%");

        Map<String, String> result = AnrTraceParser.parse(trace.getPath());

        assertEquals(TRACE, result.get("origin_trace_content"));
        assertEquals("{\"uid\":\"42\",\"foreground\":\"1\"}\n", result.get("basicData"));
        assertEquals("Input dispatching timed out\nCPU usage 80%\n", result.get("reason_and_cpu_usage"));
        assertEquals("1765573200000", result.get("happen_time_ms"));
        assertEquals("1765573100000", result.get("process_start_time_ms"));
        assertEquals("4321", result.get("happen_pid"));
        assertEquals("5.12.0", result.get("happen_app_version"));
    }

    /**
     * A trace cut off inside its last segment keeps what was written; a file named otherwise has
     * no happen fields; a missing file gives an empty result.
     */
    @Test
    public void keepsCutOffSegmentAndSkipsForeignNames() throws Exception {
        File trace = new File(tmp.getRoot(), "trace.txt");
        Files.write(trace.toPath(), (TRACE
                + "-----------------------append data-----------------------\n"
                + "stray line before any key\n"
                + "msgLogData:\n>>>>> Dispatching to Handler (android.view.Choreographer)\n")
                .getBytes(StandardCharsets.UTF_8));

        Map<String, String> result = AnrTraceParser.parse(trace.getPath());

        assertEquals(TRACE, result.get("origin_trace_content"));
        assertEquals(">>>>> Dispatching to Handler (android.view.Choreographer)\n", result.get("msgLogData"));
        assertFalse(result.containsKey("stray line before any key"));
        assertFalse(result.containsKey("happen_pid"));
        assertTrue(AnrTraceParser.parse(new File(tmp.getRoot(), "absent.sigquit_trace").getPath()).isEmpty());
    }
}
