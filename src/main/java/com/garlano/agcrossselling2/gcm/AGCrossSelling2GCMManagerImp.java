package com.garlano.agcrossselling2.gcm;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers on a thread of its own (the registration blocks) and hands the token on in the AGCS2
 * queue, only when it differs from the one handed on last.
 */
public class AGCrossSelling2GCMManagerImp implements AGCrossSelling2GCMManager {
    /** Read and written on the AGCS2 thread only */
    private String lastToken;

    @Override
    public void registerForTokenWithDelegateAndSenderID(final AGCrossSelling2GCMManagerDelegate delegate, final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on the network, so it runs here rather than in the AGCS2
                    // queue.
                    final String token = GoogleCloudMessaging.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).register(senderId);
                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                        @Override
                        public void run() {
                            // Compared in the queue, so lastToken is only touched on one thread. A
                            // null or repeated token is not handed on.
                            if (token != null && !token.equals(lastToken)) {
                                lastToken = token;
                                delegate.newTokenReceived(token);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure is only logged; nothing retries here.
                    AGCrossSelling2Logger.logException(e);
                }
            }
        }, "AGCS2-gcm").start();
    }
}
