package com.talrobex.amltester.service;

class ServiceTickRunnable implements java.lang.Runnable {

        final AFRService service;

        ServiceTickRunnable(AFRService service) {
            this.service = service;
        }

        // Runs the service tick and reschedules itself every three seconds
        @Override
        public void run() {
            service.tick();
            // The delay is counted after tick returns. If tick throws, nothing is posted again.
            service.handler.postDelayed(this, 3000);
        }

}
