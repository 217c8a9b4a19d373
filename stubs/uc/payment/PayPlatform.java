/*
 * Stand-in for the UC payment platform (uc.payment.PayPlatform), a billing service
 * that no registry serves. It charges nothing and answers unpaid: launchPay returns
 * false. Only a test of its own package may set paid, to try the paid branch.
 */
package uc.payment;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class PayPlatform {
    static boolean paid = false;

    public static boolean launchPay(MIDlet midlet, Canvas canvas, String itemName, String gameId, String channelId,
            String orderNum, String payType, int price) {
        return paid;
    }
}
