/*
 * Shows a long toast with the text that MessageResolver gives for an AFRService status code,
 * resolved against the service's resources.
 */
package com.talrobex.amltester.service;

import android.widget.Toast;

import com.talrobex.amltester.MessageResolver;

class ToastRunnable implements java.lang.Runnable {

    final AFRService service;
    final int messageRes;

    ToastRunnable(AFRService service) {
        this.service = service;
        // The code is captured when the runnable is built, so later changes to the service status
        // do not change the message.
        this.messageRes = service.status.code;
    }

    @Override
    public void run() {
        Toast.makeText(
                service.getApplicationContext(),
                MessageResolver.getMessage(service.getResources(), messageRes),
                Toast.LENGTH_LONG)
                .show();
    }
}
