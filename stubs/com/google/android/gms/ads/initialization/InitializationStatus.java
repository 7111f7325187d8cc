// Stand-in for the AdMob SDK (not the real SDK): the result handed to
// OnInitializationCompleteListener. It carries no adapter details here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
