// Stand-in for the access-control SDK's detection thresholds (the vendor's SDK is served by no
// registry): the signal levels, in dBm, at which a reader is taken as in range for each mode.
package com.stidmobileid.developmentkit;

public class Thresholds {
    int badgeRssi = -60;
    int remoteRssi = -80;
    int taptapRssi = -50;
}
