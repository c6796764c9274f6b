/*
 * Only sets type to 128 on construction; all other behaviour comes from ByteBlock.
 */
package app.text;

public class Sha512Params
    extends ByteBlock {
    public Sha512Params() {
        super();
        this.type = 128;
    }
}
