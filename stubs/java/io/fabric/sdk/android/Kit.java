// Stand-in for Fabric's Kit (see Fabric): a kit does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
