/*
 * Holds one permission name constant, nested in a permission class.
 */
package uk.co.beldanor.lib;

public final class Manifest
{
   public static final class permission
   {
      public static final String C2D_MESSAGE = "com.example.taxiapp.permission.C2D_MESSAGE";
   }
}
