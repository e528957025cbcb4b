package com.quavotro.installer.core;

/**
 * Error codes given to UpdateListener. The server's own codes (500 and up) come in its answer's
 * "error" field; the values here stay clear of them.
 */
public interface UpdateErrors {

    /** No answer to read ("Input stream is null"). */
    int ERROR_NO_RESPONSE = 1;
    /** The server answered with an HTTP status other than 2xx. */
    int ERROR_HTTP_STATUS = 2;
    /** The connection failed or broke off. */
    int ERROR_CONNECTION = 3;
    /** The downloaded file could not be written. */
    int ERROR_FILE = 4;
    /** The answer could not be read or parsed. */
    int ERROR_INVALID_RESPONSE = 6;

    /** The downloaded file cannot be installed. */
    int ERROR_INSTALL = 800;
    /** The server's licence data did not verify. */
    int ERROR_LICENSE_NOT_VERIFIED = 801;
    /** The downloaded file is another package. */
    int ERROR_INSTALL_OTHER_PACKAGE = 802;
    /** The downloaded file could not be read as a package. */
    int ERROR_INSTALL_INVALID_FILE = 803;
    /** The downloaded file is not newer than the installed app. */
    int ERROR_INSTALL_NOT_NEWER = 804;
    /** The installer session failed. */
    int ERROR_INSTALL_SESSION = 805;
}
