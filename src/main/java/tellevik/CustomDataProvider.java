package tellevik;

import java.util.Map;

/**
 * Gives the host's data to append to a crash (type 1) or ANR (type 2, 22) file; null adds nothing.
 */
public interface CustomDataProvider {

    Map<String, String> getCustomData(int type);
}
