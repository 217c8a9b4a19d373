package unnamed;

/**
 * Runs the payment for the house chosen on the house select scene, off the UI thread.
 * The house number 1-4 is the payment type.
 */
final class ActionThread extends Thread {

    /**
     * houseIndex is read when the thread runs, not when it is created.
     */
    public void run() {
        AppTHQLoot.launchPayment(AppTHQLoot.houseIndex);
    }
}
