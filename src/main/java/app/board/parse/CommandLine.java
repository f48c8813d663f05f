/*
 * Pairs a numeric code with its arguments; its text form is empty, and toString throws whenever
 * any argument is present.
 */
package app.board.parse;

public class CommandLine {
    public final int code;
    public final Argument[] arguments;

    public CommandLine(int code, Argument[] arguments) {
        this.code = code;
        this.arguments = arguments;
    }


    @Override
    public String toString(){

        if (arguments.length > 0){
            // A non-empty argument list cannot be formatted
            throw null;
        }

        return "";
    }

}
