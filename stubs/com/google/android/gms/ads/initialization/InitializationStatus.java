// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt here): the status that
// MobileAds.initialize hands to its listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
