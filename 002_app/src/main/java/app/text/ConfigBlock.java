package app.text;

/**
 * RoundedCipher configured with an output length of 384 and a block size of 104.
 */
public class  ConfigBlock  extends  RoundedCipher  {

		/**
		  * Creates a new instance of ConfigBlock with predefined output and block sizes.
		  * Sets outputBits to 384 and blockSize to 104.
		 */
		public ConfigBlock(){
			super();
			this.mode = 384;
			this.blockSize = 104;
			// init runs after mode and blockSize are set, so it sees 384 and 104.
			init();
		}
		
		/**
		 * Creates and returns a copy of this instance.
		 *
		 * @return A new ConfigBlock instance with copied state
		 * @throws CloneNotSupportedException If the basic cloning mechanism fails
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			// Building through the constructor reruns init with the same sizes before copyTo
			// transfers the state.
			ConfigBlock copy = new ConfigBlock();
			copyTo(copy);
			return copy;
		}
		
}
