// Stand-in for Sable's SubLevelContainerHolder (no registry serves Sable): what Sable mixes into a
// level it runs in.
package dev.ryanhcode.sable.mixinterface.plot;

public interface SubLevelContainerHolder {
    Object sable$getPlotContainer();
}
