// Stand-in for the Fabric SDK (not the real SDK): base class of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
