// Stand-in for the engine's check sum filter.
package net.sf.saxon.event;

public class CheckSumFilter extends ProxyReceiver {
    private boolean checkExistingChecksum;

    public CheckSumFilter(Receiver nextReceiver) {
        super(nextReceiver);
    }

    public void setCheckExistingChecksum(boolean check) {
        this.checkExistingChecksum = check;
    }

    /**
     * Checksum queries throw here; the library's filter computes a checksum over passing events.
     */
    public boolean isChecksumFound() {
        throw new UnsupportedOperationException("CheckSumFilter.isChecksumFound");
    }

    public boolean isChecksumCorrect() {
        throw new UnsupportedOperationException("CheckSumFilter.isChecksumCorrect");
    }

    public int getChecksum() {
        throw new UnsupportedOperationException("CheckSumFilter.getChecksum");
    }

    public String getDigest() {
        throw new UnsupportedOperationException("CheckSumFilter.getDigest");
    }
}
