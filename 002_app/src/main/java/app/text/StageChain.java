/*
 * A CodecStage that decodes a sequence of child stages made by createBlock, keeping them in blocks
 * and counting their total encoded size. readBody can be called repeatedly as input arrives: it
 * resumes the last unfinished child or starts a new one.
 */
package app.text;

import java.util.Vector;

public abstract class StageChain extends CodecStage {
    public int bytesDecoded = 0;
    public Vector blocks = new Vector();

    public StageChain() {
        this.type = 49;
    }

    public int blockCount() {
        return this.blocks.size();
    }

    public CodecStage getBlock(int i) {
        return (CodecStage)this.blocks.get(i);
    }

    @Override
    public int readBody(byte[] source, int offset) {
        while(!this.done) {
            CodecStage block = null;
            int blockCount = this.blocks.size();
            // A child still waiting for input is resumed instead of being replaced by a new one.
            if (blockCount > 0 && !this.getBlock(blockCount - 1).done) {
                block = this.getBlock(blockCount - 1);
            } else {
                block = this.createBlock();
                this.blocks.add(block);
            }

            block.strict = false;
            offset = block.parseAt(source, offset);
            if (!block.done) {
                // The child needs more input, so decoding stops and the current offset is returned
                // for the next call.
                break;
            }

            block.resetType();
            int messageSize = block.headerLength + block.length;
            this.bytesDecoded += messageSize;
            if (this.zeroLength) {
                // In zero-length mode, two zero bytes after a child end the sequence and are
                // consumed; the length check makes sure both bytes exist.
                if (source.length > offset + 1 && source[offset] == 0 && this.readUnsignedByte(source, offset + 1) == 0) {
                    this.done = true;
                    offset += 2;
                }
            } else if (this.bytesDecoded >= this.length) {
                this.done = true;
            }
        }

        return offset;
    }

    public abstract CodecStage createBlock();
}
