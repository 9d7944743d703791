package org.telderia.geek.bdviewer.gui.option;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.R;

/**
 * Enumeration for the page number display timeout
 * 
 */
public enum ComicsInfoTimeout {
	/**
	 * Timeouts are in milliseconds (ONE = 1000, TEN = 10000). The value -1 marks INFINITE, which
	 * is also DEFAULT.
	 */
	INFINITE(-1L, R.string.option_page_number_timeout_infinite),
	ONE(1000L, R.string.option_page_number_timeout_1),
	TWO(2000L, R.string.option_page_number_timeout_2),
	THREE(3000L, R.string.option_page_number_timeout_3),
	FIVE(5000L, R.string.option_page_number_timeout_5),
	TEN(10000L, R.string.option_page_number_timeout_10);

	/** The default value for this enum */
	public static final ComicsInfoTimeout DEFAULT = ComicsInfoTimeout.INFINITE;

	/** The text label to display in the {@link OptionActivity} */
	private final String text;
	/** The timeout */
	private final long timeout;

	/**
	 * Default constructor
	 * 
	 * @param i_lTimeout
	 *            The timeout of this value
	 * @param i_iTextId
	 *            The resource id of the string
	 */
    private ComicsInfoTimeout(final long i_lTimeout, final int i_iTextId) {
		timeout = i_lTimeout;
		// Label resolved once at class load, after the timeout is set.
		text = ChallengerViewer.getContext().getString(i_iTextId);
	}

	/**
	 * Gets an {@link ComicsInfoTimeout} according to its timeout
	 * 
	 * @param i_lTimeout
	 *            The timeout of the request
	 * @return The asked {@link ComicsInfoTimeout}. 'null' otherwise.
	 */
	public static final ComicsInfoTimeout get(final long i_lTimeout) {
		ComicsInfoTimeout l_Result = null;
		for (final ComicsInfoTimeout format : values()) {
			// Exact match on the long value. Anything outside the table, such as 4000, returns
			// null.
			if (format.timeout == i_lTimeout) {
				l_Result = format;
				break;
			}
		}
		return l_Result;
	}

	/**
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Gets all possible timeouts as a long array
	 * 
	 * @return All possible timeouts
	 */
	public static final long[] timeouts() {
		long[] l_Result;
		final ComicsInfoTimeout[] values;
		int i;

		// Builds a fresh array in declaration order, so index i of the result matches values()[i]:
		// {-1, 1000, 2000, 3000, 5000, 10000}.
		values = ComicsInfoTimeout.values();
		l_Result = new long[values.length];
		i = 0;
		for (final ComicsInfoTimeout timeout : values) {
			l_Result[i] = timeout.getTimeout();
			i++;
		}

		return l_Result;
	}

	/**
	 * Gets the corresponding {@link LongPreferenceProvider}
	 * 
	 * @return The corresponding {@link LongPreferenceProvider}
	 */
	public static final LongPreferenceProvider<ComicsInfoTimeout> getProvider() {
		// Returns a new stateless instance on each call. getEnum passes through the null that get
		// returns for unknown values.
		return new LongPreferenceProvider<ComicsInfoTimeout>() {

			/**
			 * @see org.telderia.geek.bdviewer.gui.option.LongPreferenceProvider#getPossibles()
			 */
			@Override
			public long[] getPossibles() {
				return ComicsInfoTimeout.timeouts();
			}

			/**
			 * @see org.telderia.geek.bdviewer.gui.option.LongPreferenceProvider#getDefault()
			 */
			@Override
			public long getDefault() {
				return ComicsInfoTimeout.DEFAULT.getTimeout();
			}

			/**
			 * @see org.telderia.geek.bdviewer.gui.option.LongPreferenceProvider#getEnum(long)
			 */
			@Override
			public ComicsInfoTimeout getEnum(final long i_lValue) {
				return ComicsInfoTimeout.get(i_lValue);
			}

			/**
			 * @see org.telderia.geek.bdviewer.gui.option.LongPreferenceProvider#getLong(java.lang.Enum)
			 */
			@Override
			public long getLong(final ComicsInfoTimeout i_TimeoutValue) {
				// Dereferences the argument, so a null element throws NullPointerException.
				return i_TimeoutValue.getTimeout();
			}
		};
	}

	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return text;
	}

}
