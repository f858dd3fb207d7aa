package com.valvirex.example;

/**
 * The library's example: an application service whose price method is monitored through META-INF/aop.xml.
 */
public class PriceService
{
    /**
     * Prices a quantity of an item.
     * 
     * @param item the item
     * @param quantity how many, at least one
     * @return the price
     */
    public double price( String item, int quantity )
    {
        // Zero and negative quantities are refused before pricing, so the call with 0 in main
        // reaches the catch below.
        if (quantity <= 0)
        {
            throw new IllegalArgumentException( "The quantity must be positive: " + quantity );
        }
        // The price is quantity × item name length × 0.5. For example, "tea" × 1 = 1 × 3 × 0.5 =
        // 1.5 and "chocolate" × 3 = 3 × 9 × 0.5 = 13.5. A null item throws NullPointerException
        // here.
        return quantity * item.length() * 0.5;
    }

    public static void main( String[] args )
    {
        PriceService priceService = new PriceService();
        String[] items = { "tea", "coffee", "chocolate" };
        for (int i = 0; i < items.length; i++)
        {
            // Quantities run 1, 2, 3, so none is refused.
            System.out.println( items[i] + " x " + (i + 1) + ": " + priceService.price( items[i], i + 1 ) );
        }
        try
        {
            priceService.price( "tea", 0 );
        }
        catch (IllegalArgumentException e)
        {
            System.out.println( "refused: " + e.getMessage() );
        }

        // The monitoring event queue's threads keep the JVM alive: the application ends here.
        System.exit( 0 );
    }
}
