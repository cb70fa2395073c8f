package unnamed;

/**
 * Linear congruential sequence. next() returns a non-negative value, so callers can take it
 * modulo n.
 */
public final class LcgRandom {
	private int seed;

	public LcgRandom(int seed) {
		this.seed = seed;
	}

	public final int next() {
		seed = seed * 1103515245 + 12345;
		// The low bits of the sequence repeat quickly, so the value is taken from the high bits.
		return (seed >>> 16) & 0x7FFF;
	}
}
