package org.telderia.geek.bdviewer.core.stats;

/**
 * Keeps a running average of bitmap areas (width times height) and derives maximum dimensions from
 * it. Each update is also forwarded to the optional root stat.
 */
public class BitmapSizeStat {

	/**
	 * The count maximum (beyond this threshold, the cumulated value is
	 * rescaled so that older values weigh less)
	 */
	private static final int MAX_COUNT = 50;

	/**
	 * The ratio applied to a succeeded bitmap size before it is compared with
	 * the current average.
	 */
	private static final double SUCCESS_RATIO = 1.35;

	/**
	 * The tolerance (in percentage) to select the max width/height bitmap size.
	 */
	private static final double TOLERANCE = 0.085;

	/**
	 * The tolerance max (in percentage) to select the max width/height bitmap
	 * size.
	 */
	private static final double TOLERANCE_MAX = 0.2;

	/**
	 * The minimal count to apply the treatment.
	 */
	private static final int MIN_COUNT = 3;

	/** The root bitmap size stat */
	private BitmapSizeStat root;

	/** The size cumulated (as a preliminary average value) */
	private long cummulated;

	/** The count */
	private long count;

	/**
	 * When false, computeMaxWidth and computeMaxHeight return their input unchanged.
	 */
	private boolean isActive = true;

	public BitmapSizeStat() {
		super();
		init(0, 0);
	}

	/**
	 * init method
	 * 
	 * @param cummulated
	 *            the cummulated to set
	 * @param count
	 *            the count to set
	 */
	protected synchronized void init(long cummulated, long count) {
		this.cummulated = cummulated;
		this.count = count;
	}

	/**
	 * AddFail method
	 * 
	 * @param value
	 *            the value to treat
	 */
	public synchronized void addFail(long value) {
		cummulated += value;
		count++;

		/*
		 * Here, we rescale the cumulated value so that the count stays at
		 * MAX_COUNT.
		 */
		if (count > MAX_COUNT) {
			// Keeps the average but caps the weight of history. For example, 5100 over 51 becomes
			// 5000 over 50, so a new value never weighs less than 1/50.
			cummulated = (long) ((double) cummulated / count * MAX_COUNT);
			count = MAX_COUNT;
		}

		if (root != null) {
			root.addFail(value);
		}
	}

	/**
	 * AddSuccess method
	 * 
	 * @param value
	 *            the value succeeded.
	 */
	public synchronized void addSuccess(long value) {
		// The value is -1 while empty, and then no success is ever recorded.
		long previous = compute();
		/*
		 * The value is extended by a given factor before being compared with
		 * the current average.
		 */
		long valueExtended = (long) (value * SUCCESS_RATIO);

		// A success is recorded only when its extended value exceeds the current average, so
		// successes can raise the average but never lower it. For example, 1000 extends to 1350
		// and is recorded over an average of 1200.
		if (previous > 0 && valueExtended > previous) {
			cummulated += valueExtended;
			count++;

			/*
			 * Here, we rescale the cumulated value so that the count stays at
			 * MAX_COUNT.
			 */
			if (count > MAX_COUNT) {
				cummulated = (long) ((double) cummulated / count * MAX_COUNT);
				count = MAX_COUNT;
			}

			if (root != null) {
				// The root receives the raw value and applies its own ratio and comparison.
				root.addSuccess(value);
			}
		}
	}

	/**
	 * compute method
	 * 
	 * @return the current value
	 */
	public synchronized long compute() {
		// -1 means no value has been recorded yet.
		return (count > 0) ? cummulated / count : -1;
	}

	/**
	 * Compute a new max height
	 * 
	 * @param width
	 *            The width
	 * @param height
	 *            The height
	 * 
	 * @return the new max height
	 */
	public int computeMaxHeight(int width, int height) {
		// Applies only after more than MIN_COUNT values. The amount is 0.085 at count 4, 0.17 at
		// count 5, and capped at 0.2 from count 6.
		if (count > MIN_COUNT && isActive) {
			/**
			 * Here, we get an amount regarding to the number of recorded
			 * values, bounded by TOLERANCE_MAX.
			 */
			double amount = Math.min(TOLERANCE_MAX, (count - MIN_COUNT)
					* TOLERANCE);

			// Gives the height whose area at the same aspect ratio equals the reduced average. For
			// example, average 1,000,000 with amount 0.2 on a 1000x2000 bitmap gives
			// sqrt(800000*2) = 1264. The result never exceeds the input height.
			int sqrt = (int) Math.sqrt(((double) compute() * (1 - amount))
					* height / width);

			return Math.min(sqrt, height);
		}
		return height;
	}

	/**
	 * Compute a new max width
	 * 
	 * @param width
	 *            The width
	 * @param height
	 *            The height
	 * 
	 * @return the new max width
	 */
	public int computeMaxWidth(int width, int height) {
		if (count > MIN_COUNT && isActive) {
			/**
			 * Here, we get an amount regarding to the number of recorded
			 * values, bounded by TOLERANCE_MAX.
			 */
			double amount = Math.min(TOLERANCE_MAX, (count - MIN_COUNT)
					* TOLERANCE);

			// Same as the height formula with the ratio inverted. The same example gives
			// sqrt(800000*0.5) = 632.
			int sqrt = (int) Math.sqrt(((double) compute() * (1 - amount))
					* width / height);

			return Math.min(sqrt, width);
		}
		return width;
	}

	/**
	 * pause method
	 */
	public void pause() {
		// Do nothing
	}

	/**
	 * resume method
	 */
	public void resume() {
		// Do nothing
	}

	/**
	 * stop method
	 */
	public void stop() {
		// Do nothing
	}

	/**
	 * Setter on property root
	 * 
	 * @param root
	 *            the root to set
	 */
	public void setRootBitmapSizeStat(BitmapSizeStat root) {
		this.root = root;
	}

	/**
	 * Getter on property cumulated
	 * 
	 * @return the cumulated
	 */
	protected long getCummulated() {
		return cummulated;
	}

	/**
	 * Getter on property count
	 * 
	 * @return the count
	 */
	protected long getCount() {
		return count;
	}

	/**
	 * @return the isActive
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * @param isActive
	 *            the isActive to set
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

}
