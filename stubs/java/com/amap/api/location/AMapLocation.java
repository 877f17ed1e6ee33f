// Stand-in for the AMap location SDK (not served): a fix with its place names, or an error code
// (0 means success, 12 no location or no location permission).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final int errorCode;
    private final String errorInfo;
    private final String city;
    private final String aoiName;

    /** A fix; city and aoiName are "" when unknown. */
    AMapLocation(Location fix, String city, String aoiName) {
        super(fix);
        this.errorCode = 0;
        this.errorInfo = "success";
        this.city = city;
        this.aoiName = aoiName;
    }

    /** A failure. */
    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.city = "";
        this.aoiName = "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    /** The name of the place of interest at the fix. */
    public String getAoiName() {
        return aoiName;
    }
}
