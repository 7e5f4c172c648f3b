// Stand-in for the access-control SDK's card event listener (the vendor's SDK is served by no
// registry). Only what the plugin implements.
package com.stidmobileid.developmentkit;

public interface OnVcardOnlineEvent {
    void onVcardDownloadStart();

    void onVcardDownloadEnd(int statusCode);

    void onVcardsRevoked();

    void onUUIDReceived(int status, String id, String uuid);
}
