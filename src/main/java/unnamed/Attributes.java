/*
 * Pairs a public type code with an int array whose entries are read by index through valueAt.
 */
package unnamed;

public final class Attributes {
    public final int type;
    private final int[] values;

    public Attributes(int type, int[] values) {
        this.type = type;
        this.values = values;
    }

    public final int valueAt(int i) {
        return values[i];
    }
}
