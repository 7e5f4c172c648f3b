// Stand-in for the access-control SDK's virtual card (the vendor's SDK is served by no registry):
// a card made from the data it was downloaded with, with the getters the plugin reads.
package com.stidmobileid.developmentkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Vcard {
    private final int id;
    private final String confName;
    private final String siteCode;
    private final int type;
    private final int status;
    private final String uuid;
    private final String dataBytesOnly;

    Vcard(int id, String dataBytesOnly) {
        this.id = id;
        this.confName = "Card " + id;
        this.siteCode = "SITE-1";
        this.type = 1;
        this.status = 0;
        this.uuid = UUID.nameUUIDFromBytes(dataBytesOnly.getBytes(StandardCharsets.UTF_8)).toString();
        this.dataBytesOnly = dataBytesOnly;
    }

    public int getId() { return id; }

    public String getConfName() { return confName; }

    public String getSiteCode() { return siteCode; }

    public int getType() { return type; }

    public int getStatus() { return status; }

    public String getUUID() { return uuid; }

    public String getDataBytesOnly() { return dataBytesOnly; }
}
