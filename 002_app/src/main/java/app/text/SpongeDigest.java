/*
 * A sponge digest with a 136-byte rate that pads the final block and squeezes mode/8 = 64 output
 * bytes from the state lanes.
 */
package app.text;

public class SpongeDigest extends RoundedCipher {



    public SpongeDigest() {
        super();
        this.mode = 512;
        this.blockSize = 136;
    }

    @Override
    public byte[] finish() {
        // pad last block
        byte[] last =  new byte[bufferLength + blockSize - bufferLength % blockSize];
        System.arraycopy(buffer, 0, last, 0, bufferLength);

        int padByte = 0x1f;

        last[bufferLength] = (byte)padByte;
        int workByte = blockSize-1;
        last[workByte] = (byte) (0x80 ^ last[workByte]);

        output = new byte[mode/8];
        int outByteOffset = 0;
        while(outByteOffset < (mode/8)) {
            absorbBlocks(last, blockSize);
            // Reads lanes in y-then-x order, taking only the first blockSize/8 = 17 lanes, each
            // emitted low byte first; 64 bytes need just 8 lanes, so one pass ends the loop.
            for(int y = 0; y < 5; y++)
                for(int x = 0; x < 5; x++)
                if(y * 5 + x < (blockSize / 8)) {
                    long ln = lanes[x][y];
                    for (int z = 0; z < 8 && outByteOffset < (mode/8); z++) {
                        output[outByteOffset++] = (byte)ln;
                        ln = ln >> 8;
                    }
            }

            // Any further pass absorbs an all-zero block, which only permutes the state before
            // more bytes are squeezed.
            last = new byte[blockSize];
        }

        return output;
    }

}
