// Stand-in for the Play licensing client's request data (outside code no registry serves): the
// salt, package name and device id a licence check is made for.
package com.melrotia.cellinfolite.licensing;

public class LicenseRequest {
    public final byte[] salt;
    public final String packageName;
    public final String deviceId;

    public LicenseRequest(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
