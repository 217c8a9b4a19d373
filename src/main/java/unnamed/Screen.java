package unnamed;

/**
 * The device's screen size. ScreenLayout.setScreenSize stores it when the canvas
 * reports its size.
 */
final class Screen {
    /**
     * Both stay 0 until the canvas reports its size.
     */
    static int width;
    static int height;
}
