package app.text;

/**
 * Min-heap of code tree nodes ordered by weight.
 */
public class NodeQueue {
    public CodeNode[] nodes;
    public int size = 0;

    /**
     * Queues a leaf for each symbol with a nonzero frequency.
     *
     * @throws CodecException (132) when fewer than two symbols occur
     */
    public NodeQueue(short[] freq, int n) throws CodecException {
        nodes = new CodeNode[n];
        for (int i = 0; i < n; i++) {
            if (freq[i] != 0) {
                CodeNode leaf = new CodeNode(freq[i] & 0xFFFF, i);
                int p;
                for (p = size++; p > 0 && nodes[(p - 1) / 2].weight > leaf.weight; p = (p - 1) / 2)
                    nodes[p] = nodes[(p - 1) / 2];
                nodes[p] = leaf;
            }
        }
        if (size < 2)
            throw new CodecException(132, "Fewer than two symbols to code");
    }

    /**
     * Removes the node of least weight.
     */
    public CodeNode poll() throws CodecException {
        if (size == 0)
            throw new CodecException(132, "Code tree queue is empty");
        CodeNode first = nodes[0];
        CodeNode last = nodes[--size];
        int p = 0;
        int child;
        while ((child = 2 * p + 1) < size) {
            if (child + 1 < size && nodes[child + 1].weight < nodes[child].weight)
                child++;
            if (nodes[child].weight >= last.weight)
                break;
            nodes[p] = nodes[child];
            p = child;
        }
        nodes[p] = last;
        nodes[size] = null;
        return first;
    }
}
