package unnamed;

/**
 * Runs the payment for the new game mode (type 5), off the UI thread.
 */
final class SelectionThread extends Thread {

    public void run() {
        // The type is fixed at 5. Houses use types 1-4.
        AppTHQLoot.launchPayment(5);
    }
}
