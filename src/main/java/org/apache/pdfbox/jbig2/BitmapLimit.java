package org.apache.pdfbox.jbig2;

/**
 * A limit on the number of pixels the bitmaps created inside a
 * {@link JBIG2Document} may contain.
 * <p>
 * Every bitmap must fit into a single Java byte array. While a per-page budget is active for the
 * current thread, each bitmap is also refused with a
 * {@link org.apache.pdfbox.jbig2.err.BitmapTooLargeException} if its pixel count exceeds that
 * budget, which is the declared page pixels times {@link #PAGE_FACTOR}, but never below
 * {@link #MIN_PIXELS}.
 */
public final class BitmapLimit {

    /**
     * Total bitmap pixels allowed per page record: this factor times the declared page pixels.
     */
    public static final long PAGE_FACTOR = 4;

    /**
     * Lower bound of every per-page budget: 8192 x 8192 pixels.
     */
    public static final long MIN_PIXELS = 67108864L;

    /** Per-thread pixel budget; absent or 0 means no budget is active. */
    private static final ThreadLocal<long[]> LIMIT = new ThreadLocal<>();

    /**
     * Only static members; no instances.
     */
    private BitmapLimit()
    {
    }

    /**
     * Per-page budget for the given declared page size: the page pixels times {@link #PAGE_FACTOR},
     * but never below {@link #MIN_PIXELS}.
     *
     * @param width declared page width, clamped at 0 if negative
     * @param height declared page height, clamped at 0 if negative
     * @return the budget in pixels (never below {@link #MIN_PIXELS})
     */
    public static long forPage(long width, long height)
    {
        // Negative sizes count as 0, so a bad header yields MIN_PIXELS rather than a negative
        // budget.
        long declared = Math.max(0, width) * Math.max(0, height);
        // Example: 2550 x 3300 gives 8415000, times 4 is 33660000, below the floor, so 67108864 is
        // returned.
        return Math.max(MIN_PIXELS, PAGE_FACTOR * declared);
    }

    /**
     * Activates a per-page budget for the current thread and returns the previous one for
     * {@link #restore}.
     */
    static long set(long budget)
    {
        // One array per thread is reused, so nested set and restore calls only overwrite its
        // single entry.
        long[] slot = LIMIT.get();
        if (slot == null)
        {
            slot = new long[1];
            LIMIT.set(slot);
        }
        long old = slot[0];
        slot[0] = budget;
        return old;
    }

    /** Undoes a {@link #set}; the enclosing budget (or none) becomes active again. */
    static void restore(long old)
    {
        long[] slot = LIMIT.get();
        if (slot != null)
        {
            slot[0] = old;
            if (old == 0)
            {
                // Back at no budget, the entry is dropped so the thread keeps no slot afterwards.
                LIMIT.remove();
            }
        }
    }

    /**
     * Fails with {@link org.apache.pdfbox.jbig2.err.BitmapTooLargeException} for negative sizes,
     * for any bitmap Java cannot hold as one array, and, while a budget is active for the current
     * thread, for bitmaps above that budget.
     */
    static void check(int width, int height)
    {
        // Long arithmetic, since 100000 x 100000 would overflow int.
        long pixels = (long) width * height;
        if (width < 0 || height < 0)
        {
            throw new org.apache.pdfbox.jbig2.err.BitmapTooLargeException(
                    "Bitmap of " + width + " x " + height + " pixels: invalid size");
        }
        // The backing byte array must fit into one Java array.
        if (((width + 7L) >> 3) * height > Integer.MAX_VALUE - 8L)
        {
            throw new org.apache.pdfbox.jbig2.err.BitmapTooLargeException(
                    "Bitmap of " + width + " x " + height + " pixels: more than a Java array holds");
        }
        long[] slot = LIMIT.get();
        // A budget of 0 or below enforces nothing; a bitmap of exactly the budget passes.
        if (slot != null && slot[0] > 0 && pixels > slot[0])
        {
            throw new org.apache.pdfbox.jbig2.err.BitmapTooLargeException(
                    "Bitmap of " + width + " x " + height + " pixels: more than " + slot[0]
                            + " allowed for this page - broken data");
        }
    }
}
