/*
 * Callback receiving a registration check: active flag, message, serial, device count.
 */
package com.lannonia.lightdj;

interface IsSoftwareRegisteredHandler {
    void onIsSoftwareAlreadyRegisterProcessed(boolean active, String message, String serialNumber, Long registeredDeviceCount);
}
