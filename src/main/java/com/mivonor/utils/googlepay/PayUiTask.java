/*
 * Opens a PayDialog on the payment context and order info kept in PaymentUtils.
 */
package com.mivonor.utils.googlepay;

import com.mivonor.dialog.PayDialog;

final class PayUiTask implements Runnable {
    @Override
    public void run() {
        new PayDialog(PaymentUtils.appContext, PaymentUtils.payInfo);
    }
}
