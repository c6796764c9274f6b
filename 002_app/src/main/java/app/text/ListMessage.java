/*
 * Encodes a list as a value tagged 49 whose body joins the encodings of its blocks in order.
 * createBlock supplies ChainedFilter, the only block kind writeTo accepts.
 */
package app.text;

public class ListMessage extends StageChain {
   public ListMessage() {
      super.type = 49;
   }

   @Override
   public void writeTo(ByteSink out) throws CodecException {
      ByteSink body = new ByteSink();

      for(int index = 0; index < this.blocks.size(); ++index) {
         // Any other block kind aborts with error 222, and nothing is written to out.
         if(!(this.blocks.get(index) instanceof ChainedFilter)) {
            throw new CodecException(222, ErrorMessages.formatPartTwenty(92, 37, 73));
         }

         ((ChainedFilter)this.blocks.get(index)).writeTo(body);
      }

      body.encodeTag = super.type;
      out.write(body.toEncodedValue());
   }

   @Override
   public CodecStage createBlock() {
      return new ChainedFilter();
   }
}
