package tellevik;

/**
 * Asked when SIGQUIT arrives whether to treat it as an ANR: 0 goes on, anything else stops.
 */
public interface SigquitChecker {

    int onSigQuit();
}
