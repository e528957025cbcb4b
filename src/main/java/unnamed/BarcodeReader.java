/*
 * Declares a reader that decodes from a ScanStarter and an enum-keyed map into a DecodeResult, and
 * can be reset.
 */
package unnamed;

import java.util.EnumMap;

public interface BarcodeReader {
    DecodeResult decode(ScanStarter scanStarter, EnumMap enumMap) throws DecodeException, ReadException, ScanException;

    void reset();
}
