package calnetec.core.exception;

import java.io.IOException;

/**
 * A download whose target file another running download writes (iris reports it as -51).
 */
public class FileConflictException extends IOException {
}
