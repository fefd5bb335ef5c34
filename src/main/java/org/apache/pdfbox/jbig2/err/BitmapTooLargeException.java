package org.apache.pdfbox.jbig2.err;

/**
 * A bitmap is refused: its size is invalid, its pixel count exceeds what Java can allocate as a
 * single array, or it exceeds the pixel budget of the current page.
 */
public class BitmapTooLargeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so decoding methods need not declare it.
     */
    public BitmapTooLargeException(String message)
    {
        super(message);
    }
}
