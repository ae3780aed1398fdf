// Stand-in for the Mixpanel analytics SDK (not the real SDK): the app only declares a field of
// this type, so no member is provided.
package com.mixpanel.android.mpmetrics;

public class MixpanelAPI {
}
