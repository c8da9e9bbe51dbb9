package cc.dorteza.ipcinvoker;

/**
 * A client of the IPC layer bound to one target process.
 */
public class i_2 {

    private final String process;

    public i_2(String process) {
        this.process = process;
    }
}
