// Stand-in for the Hue SDK (a device SDK that isn't served here): one response line of a bridge
// request. The stand-in sends none.
package com.philips.lighting.hue.sdk.wrapper.domain.clip;

public class ClipResponse {
}
