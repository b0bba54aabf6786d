package com.lge.media.musicflow.route.model;

/**
 * One entry of c4acplist in the SDP_CPLIST_REQ reply: a content provider name, the package id of
 * its app ("ffff" or empty when there is none) and whether it is a Google Cast (C4A) service.
 */
public class OnlineServiceListItem {
    public String cpName;
    public String pkgId;
    public boolean C4A;
}
