/* Stand-in for jazzlib's Inflater, with only the members Main calls: hands the work on to java.util.zip.Inflater. */
package jazzlib;

public class Inflater {
    private final java.util.zip.Inflater inflater;

    public Inflater(boolean nowrap) {
        inflater=new java.util.zip.Inflater(nowrap);
    }
    public void reset() {
        inflater.reset();
    }
    public void setInput(byte[] buf, int offset, int len) {
        inflater.setInput(buf, offset, len);
    }
    public int inflate(byte[] buf, int offset, int len) throws DataFormatException {
        try { return inflater.inflate(buf, offset, len); }
        catch (java.util.zip.DataFormatException e) { throw new DataFormatException(e.getMessage()); }
    }
}
