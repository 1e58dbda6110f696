// Stand-in for the StartApp ad SDK, which can't be had here: the base type its listeners receive.
package com.startapp.android.publish;

/** An ad of the stand-in SDK; none is ever received. */
public class Ad {
}
