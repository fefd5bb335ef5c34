/*
 * Exercises BitmapLimit through its three parts: forPage derives a page budget, set and restore
 * install and hand back a per-thread budget, and check refuses a bitmap by throwing
 * BitmapTooLargeException. Each test installs its own budget and dropBudget clears it afterwards,
 * so tests do not see each other's limits.
 */
package org.apache.pdfbox.jbig2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.pdfbox.jbig2.err.BitmapTooLargeException;
import org.junit.After;
import org.junit.Test;

/**
 * Tests of the page budget, the per-thread budget and the bitmap check of {@link BitmapLimit}.
 */
public class BitmapLimitTest {

    @After
    public void dropBudget()
    {
        // Restoring 0 leaves no budget, which nestedBudgetsRestoreTheEnclosingOne relies on when
        // its first set returns 0.
        BitmapLimit.restore(0);
    }

    /**
     * Returns the refusal message so callers can inspect it; fail throws, so the trailing return
     * is never reached.
     */
    private static String refusal(int width, int height)
    {
        try
        {
            BitmapLimit.check(width, height);
        }
        catch (BitmapTooLargeException e)
        {
            return e.getMessage();
        }
        fail("accepted " + width + " x " + height);
        return null;
    }

    @Test
    public void pageBudgetIsPagePixelsTimesFactor()
    {
        // 10000 x 10000 x 4 gives 400000000.
        assertEquals(400000000L, BitmapLimit.forPage(10000, 10000));
    }

    @Test
    public void pageBudgetNeverBelowFloor()
    {
        // 2550 x 3300 x 4 is below the floor; a negative side counts as 0, not as a large product.
        assertEquals(BitmapLimit.MIN_PIXELS, BitmapLimit.forPage(2550, 3300));
        assertEquals(BitmapLimit.MIN_PIXELS, BitmapLimit.forPage(-100000, -100000));
    }

    @Test
    public void nestedBudgetsRestoreTheEnclosingOne()
    {
        // set returns the budget it replaces, so 1000 then 100 nest; with 100, 11 x 10 = 110 is
        // refused.
        assertEquals(0, BitmapLimit.set(1000));
        assertEquals(1000, BitmapLimit.set(100));
        refusal(11, 10);
        BitmapLimit.restore(1000);
        BitmapLimit.check(11, 10);
        refusal(1001, 1);
        BitmapLimit.restore(0);
        BitmapLimit.check(1001, 1);
        assertEquals(0, BitmapLimit.set(5));
    }

    @Test
    public void budgetAppliesOnlyToItsThread() throws Exception
    {
        BitmapLimit.set(100);
        Throwable[] thrown = new Throwable[1];
        // This thread never called set, so it checks with no budget and 1000 x 1000 passes.
        Thread other = new Thread(() ->
        {
            try
            {
                BitmapLimit.check(1000, 1000);
            }
            catch (Throwable e)
            {
                thrown[0] = e;
            }
        });
        other.start();
        other.join();
        assertEquals(null, thrown[0]);
        refusal(1000, 1000);
    }

    @Test
    public void checkRefusesMoreThanThePageBudget()
    {
        BitmapLimit.set(BitmapLimit.forPage(2550, 3300));
        BitmapLimit.check(8192, 8192);
        // The floor is 67108864 = 8192 x 8192, so one more row is refused.
        String message = refusal(8192, 8193);
        assertTrue(message, message.contains("8192 x 8193")
                && message.contains("more than 67108864"));
        // 65536 x 65536 overflows int to 0 pixels.
        refusal(65536, 65536);
    }

    @Test
    public void checkWithoutBudgetRefusesOnlyInvalidOrUnallocatable()
    {
        assertTrue(refusal(-1, 5).contains("invalid size"));
        assertTrue(refusal(5, -1).contains("invalid size"));
        // Up to Integer.MAX_VALUE - 8 bytes fit one array; rows round up to whole bytes.
        BitmapLimit.check(8, Integer.MAX_VALUE - 8);
        BitmapLimit.check(100000, 100000);
        assertTrue(refusal(8, Integer.MAX_VALUE - 7).contains("more than a Java array holds"));
        // A 9-pixel row takes 2 bytes, so 2 x 1073741820 = 2147483640 bytes, one past the array
        // limit.
        refusal(9, 1073741820);
    }
}
