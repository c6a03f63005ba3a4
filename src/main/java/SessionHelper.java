/**
 * Frees what the screens dropped when they set their images to null.
 */
public final class SessionHelper {

    public static void cleanUp() {
        System.gc();
    }
}
