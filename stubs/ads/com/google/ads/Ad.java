// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: see README.
package com.google.ads;

/** What an AdListener is told about: an interstitial or a banner view. */
public interface Ad {
}
