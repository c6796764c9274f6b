/*
 * Pairs data with a mask, stamps the creation time in milliseconds, and compares itself against a
 * name or a byte array.
 */
package app.text;

public class TimedToken
{
    public byte[] data;
    public byte[] mask;
    public long timestamp;
    public String name;

    public TimedToken(byte[] data, byte[] mask)
    {
        this.data = data;
        this.mask = mask;
        timestamp = System.currentTimeMillis();
    }

   
    public boolean matchesName(String name)
    {
        // Returns false when either name is null.
        return name != null && name.equals(this.name);
    }

    
    public boolean matchesData(byte[] otherData)
    {
        // Compares the lengths first, then each byte, stopping at the first difference.
        if (otherData.length != this.data.length)
            return false;
        for (int i = 0; i < otherData.length; ++i)
            if (otherData[i] != this.data[i])
                return false;
        return true;
    }
}
