package com.quavotro.installer.core;

public final class LicensePolicy {
    private LicensePolicy() {
    }

    /** Device-id read was permitted by the platform permission model. */
    public static boolean hasDeviceIdAccess(int sdkInt, boolean deviceIdPermissionGranted,
                                            boolean readPrivilegedPhoneStateAppOp) {
        // API 29+ needs the privileged phone-state app-op, 23–28 the runtime permission, older
        // grants access always.
        if (sdkInt >= 29) return readPrivilegedPhoneStateAppOp;
        if (sdkInt >= 23) return deviceIdPermissionGranted;
        return true;
    }

    /** Statuses that explicitly reject the license. */
    public static boolean isExplicitLicenseRejection(int code) {
        return code == 506
                || code == 504
                || code == 505
                || code == 509;
    }
}
