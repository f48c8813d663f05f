/*
 * An argument type that carries no data or behaviour.
 */
package app.board.parse;

public class Argument {
}
