package com.dorbedor.mvp.provisioningv3;

import org.json.JSONObject;

/**
 * Keeps at most one live claim-service request through a {@link V3OwnershipRunner}: starting
 * replaces the current request, and a replaced or cancelled request reports CLAIM_CANCELLED once
 * and delivers nothing more.
 */
abstract class V3CloudRequests {
    interface Callback extends V3OwnershipRunner.Outcome<JSONObject> {
    }

    /** The request's work on the worker thread; an IllegalStateException carries its code. */
    interface Work {
        JSONObject run(CloudClaimClient client) throws Exception;
    }

    private final V3OwnershipRunner requests = new V3OwnershipRunner(CloudClaimClient::new);

    void submit(Work work, String failure, Callback callback) {
        requests.submit(client -> work.run((CloudClaimClient) client), failure, callback);
    }

    void cancel() {
        requests.cancel();
    }

    void destroy() {
        requests.destroy();
    }
}
