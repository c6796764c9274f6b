package app.text;

public class Constants {
     /**
      * Resolved once, when the class is first initialised.
      */
     public static final String label = IntFormatter.resolveText(0, 3, 102);

     static {
          // These calls run once at class load; their results are not kept.
          IntFormatter.resolveText(3, 3, 40);
          IntFormatter.resolveText(6, 3, 53);
          IntFormatter.resolveText(9, 3, 110);
          IntFormatter.resolveText(12, 3, 85);
          IntFormatter.resolveText(15, 3, 94);
          IntFormatter.resolveText(18, 3, 84);
          IntFormatter.resolveText(21, 3, 41);
     }
}
