// Stand-in for the AdMob mediation adapter (ad services are not rebuilt here): only named as the
// key of an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
