package app.text;

import java.math.BigInteger;

/** Walks the arithmetic progression first, first + step, ... up to last, skipping multiples of small primes. */
public class ProgressionSieve {
    public static final int[] SMALL_PRIMES = {3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47};

    public BigInteger current;
    public BigInteger last;
    public BigInteger step;

    public ProgressionSieve(BigInteger first, BigInteger last, BigInteger step) {
        this.current = first;
        this.last = last;
        this.step = step;
    }

    public BigInteger nextCandidate() {
        while (current.compareTo(last) <= 0) {
            BigInteger candidate = current;
            current = current.add(step);
            boolean composite = false;
            for (int p : SMALL_PRIMES) {
                BigInteger bp = BigInteger.valueOf(p);
                if (candidate.mod(bp).signum() == 0 && !candidate.equals(bp)) {
                    composite = true;
                    break;
                }
            }
            if (!composite) {
                return candidate;
            }
        }
        return null;
    }
}
