/*
 * A stack of strings with fixed 16-slot arrays, where top counts the filled levels and each level
 * also has an increment counter and a reset value. increment and peek work on index top-1, so they
 * need top to be at least 1. pop decrements top without clearing values or increments.
 */
package app.text;

public class StringStack {
   public String[] values = new String[16];
   public int[] increments = new int[16];
   public int[] resets;
   public int capacity;
   public int top;
   public int modCount;

   public StringStack() {
      this.capacity = StringStack.this.values.length;
      this.top = 0;
      this.modCount = 0;
      // The resets array has the same length as values, which is 16.
      this.resets = new int[this.capacity];
   }

   public void increment() {
      StringStack.this.increments[StringStack.this.top - 1] = StringStack.this.increments[StringStack.this.top - 1] + 1;
   }

   public void pop() {
      if (StringStack.this.top < StringStack.this.capacity) {
         // This clears the slot at the current top, one above the entry being popped, and is
         // skipped when the stack is full.
         StringStack.this.resets[StringStack.this.top] = 0;
      }

      --StringStack.this.top;
   }

   public String peek() {
      return StringStack.this.values[StringStack.this.top - 1];
   }
}
