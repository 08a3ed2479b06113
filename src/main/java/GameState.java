/**
 * The step of the page Menu shows: 0 when it opens.
 */
public final class GameState {
    static int state;
}
