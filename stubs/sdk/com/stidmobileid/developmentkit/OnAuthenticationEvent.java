// Stand-in for the access-control SDK's reader event listener (the vendor's SDK is served by no
// registry). Only what the plugin implements.
package com.stidmobileid.developmentkit;

import java.util.List;

public interface OnAuthenticationEvent {
    void onAuthenticationCompleted(String cardConfigurationName, int rssi, int statusCode);

    void onAuthenticationEventDetected(List<Vcard> vcardList, int mode);
}
