package com.lge.media.musicflow.route.model;

/**
 * <br><br>
 * Multiroomd Protocol VirtualMediaServer Scan Response.
 * <p />
 *
 * Sample Response Message:
 *
 * {"header":{"uuid":"S8ZF2716090090",
 * "key: "0",
 * "msg": "SCAN_DMS-Scan"},
 * "data":{"result": "null",
 * "error": "null",
 * "info": {"dms_count" : 3,
 * "address" : [192.168.234.2, 192.168.234.3, 192.168.234.4],
 * "scan_status" : [scan_start, scan_ing, scan_end, scan_fail],
 * "scan_start_time" : [2014:12:25 11:48,2014:12:25 11:48,2014:12:25 11:48]
 * "scan_end_time" : [2014:12:25 11:48,2014:12:25 11:48,2014:12:25 11:48]
 * "dms_size" : [3, 2, 3],
 * "friendly_name" : [LGE SmallHiFi-A11::Music, LGE BigHiFi-7D1::Music],
 * "server_uuid" : [uuid1, uuid2, uuid3],
 * "icon_url" : [icon1, icon2, icon3]}}}
 */
public class VirtualMediaServerScanResponse extends MultiroomResponse<VirtualMediaServerScanResponse.Data> {

    /**
     * Each array holds one entry per media server, read at the same index across arrays. Nothing
     * checks array lengths against dms_count, so bound each index by that array's own length.
     */
    public class Info {
        public int dms_count;
        public String[] address;
        public String[] scan_status;
        public String[] scan_start_time;
        public String[] scan_end_time;
        public int[] dms_size;
        public String[] friendly_name;
        public String[] server_uuid;
        public String[] icon_url;
    }

    public class Data {
        String result;
        String error;
        Info info;
    }

    /**
     * result and error may arrive as the text null, as in the sample, rather than as a JSON null.
     */
    public String getResult() { return data.result; }
    public String getError() { return data.error; }
    public Info getInfo() { return data.info; }

}
