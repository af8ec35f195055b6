/* Stand-in for jazzlib's DataFormatException: thrown by the stand-in Inflater on bad deflate data. */
package jazzlib;

public class DataFormatException extends Exception {
    public DataFormatException(String message) {
        super(message);
    }
}
