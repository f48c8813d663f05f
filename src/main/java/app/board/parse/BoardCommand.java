/*
 * Lists the board's non-setting serial commands; each constant keeps its exact command text in the
 * final field command, for example "@V" for the version query and "@Q" to turn the parser off.
 */
package app.board.parse;

/**
 * Serial commands that are not settings. The board answers each with one line starting with '@'.
 */
public enum BoardCommand {
    /** Answered "@@" once the parser is on. */
    ENABLE_COMMAND_PARSER("@@"),
    DISABLE_COMMAND_PARSER("@Q"),
    /** Answered "@V" and three digits, "@V123" for firmware 1.23. */
    VERSION("@V"),
    /** Answered "@4R", or "@4NNNNR" with the battery type NNNN. */
    PRODUCT_VERSION("@R");

    public final String command;

    BoardCommand(String command) {
        this.command = command;
    }
}
