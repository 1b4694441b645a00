/*
 * Success reports a response code and subType; failure reports an unregistered product.
 */
package com.lannonia.lightdj;

interface CheckCloudRegistrationHandler {

    void onSuccess(long responseCode, String subType);
    void onProductNotRegisteredFailure();
}
