package org.apache.pdfbox.jbig2;

import org.apache.pdfbox.jbig2.err.BitmapTooLargeException;

/**
 * Example caller of {@link BitmapLimit}: checks bitmaps against the budget of one page.
 * <p>
 * Arguments: page width, page height, then bitmap sizes written WIDTHxHEIGHT.
 */
public final class BitmapLimitExample {

    private BitmapLimitExample()
    {
    }

    /**
     * Prints the page's budget, then whether each bitmap is accepted or why it is refused.
     *
     * @param args page width, page height and bitmap sizes such as 8192x8192
     */
    public static void main(String[] args)
    {
        long budget = BitmapLimit.forPage(Long.parseLong(args[0]), Long.parseLong(args[1]));
        System.out.println("Page budget: " + budget + " pixels");
        long old = BitmapLimit.set(budget);
        try
        {
            for (int i = 2; i < args.length; i++)
            {
                int x = args[i].indexOf('x');
                try
                {
                    BitmapLimit.check(Integer.parseInt(args[i].substring(0, x)),
                            Integer.parseInt(args[i].substring(x + 1)));
                    System.out.println(args[i] + ": accepted");
                }
                catch (BitmapTooLargeException e)
                {
                    System.out.println(args[i] + ": refused: " + e.getMessage());
                }
            }
        }
        finally
        {
            // Gives the enclosing budget, or none, back to this thread.
            BitmapLimit.restore(old);
        }
    }
}
