// Stand-in for the Hue SDK (a device SDK that isn't served here): the result of a request to a
// bridge.
package com.philips.lighting.hue.sdk.wrapper.domain;

public enum ReturnCode {
    SUCCESS
}
