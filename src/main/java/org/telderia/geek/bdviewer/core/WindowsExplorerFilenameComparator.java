/*
 * Orders entries by name the way a file browser does: both names are scanned in parallel, runs of
 * digits compare by numeric value, and letters compare ignoring case. Between kinds of character,
 * digits sort first, then other characters, then letters. When every compared position is equal,
 * the shorter full name sorts first.
 */
package org.telderia.geek.bdviewer.core;

import java.util.Comparator;

import org.telderia.geek.bdviewer.provider.ProviderEntry;

/************************************************************************************
 * Compare function for file name strings.
 *
 * Treats:
 * A9.txt < A10.txt      <- normal (numbers)
 * B1.html == b1.html    <- somewhat like windows explorer (characters)
 *
 ************************************************************************************/
public class WindowsExplorerFilenameComparator implements Comparator<ProviderEntry>
{	
	public static final WindowsExplorerFilenameComparator INSTANCE = new WindowsExplorerFilenameComparator();
	
	protected WindowsExplorerFilenameComparator()
	{
		
	}

	@Override
	public int compare(ProviderEntry object1, ProviderEntry object2)
	{
		return compare(object1.getName(), object2.getName());
	}
	
	public int compare(String str1f, String str2f)
	{
		// Positions live in a per-call object rather than in fields, so concurrent calls on
		// INSTANCE do not share cursors.
		final InternalState state = new InternalState();
		state.str1 = str1f;
		state.str2 = str2f;
		
		int r = 0;

		state.len1 = state.str1.length();
		state.len2 = state.str2.length();
		state.pos1 = 0;
		state.pos2 = 0;
		
		while ((r == 0) && (state.pos1 < state.len1) && (state.pos2 < state.len2))
		{
			char char1 = state.str1.charAt(state.pos1);
			char char2 = state.str2.charAt(state.pos2);

			if (Character.isDigit(char1))
			{
				if (Character.isDigit(char2))
				{
					r = compareNumbers(state);
				}
				else
				{
					r = -1;
				}
			}
			else if (Character.isLetter(char1))
			{
				if (Character.isLetter(char2))
				{
					r = compareOther(true, state);
				}
				else
				{
					r = 1;
				}
			}
			else 
			{					
				if (Character.isDigit(char2))
				{
					r = 1;
				}
				else if (Character.isLetter(char2))
				{
					r = -1;
				}
				else
				{
					r = compareOther(false, state);
				}
			}
			
			// After a number matches, compareNumbers leaves each cursor on the last digit of its
			// run, so this increment moves past the whole number.
			state.pos1++; 
			state.pos2++;
		}
		
		if (r == 0)
		{
		    r = state.len1 - state.len2;
		}

		return r;
	}

	/**
	 * Scans each digit run to its end, skips leading zeros, then compares the counts of
	 * significant digits and, if those are equal, the digits one by one. Example: for "A9" against
	 * "A10", the runs have 1 and 2 significant digits, so lengthDiff is 1 - 2 = -1 and 9 sorts
	 * before 10.
	 */
	private int compareNumbers(final InternalState state)
	{
		// skip leading zeros...
		int nonZeroPos1 = state.pos1;
		int nonZeroPos2 = state.pos2;

		int r = 0;

		int fractionStop1 = 0;
		while(++nonZeroPos1 < state.len1)
		{
			char ch = state.str1.charAt(nonZeroPos1);
			if(! Character.isDigit(ch))
            {
                break;
            }
		}

		fractionStop1 = nonZeroPos1;
		int length1 = nonZeroPos1 - state.pos1;
		while (state.pos1 < nonZeroPos1 && state.str1.charAt(state.pos1) == '0')
		{
			state.pos1++;
		}

		int fractionStop2 = 0;
		while (++nonZeroPos2 < state.len2)
		{
			char ch = state.str2.charAt(nonZeroPos2);
			if (! Character.isDigit(ch))
            {
			    break;
            }
		}

		fractionStop2 = nonZeroPos2;
		int length2 = nonZeroPos2 - state.pos2;
		while(state.pos2 < nonZeroPos2 && state.str2.charAt(state.pos2) == '0')
		{
        	state.pos2++;
		}

		int lengthDiff;

		if ((lengthDiff  = (fractionStop1 - state.pos1) - (fractionStop2 - state.pos2)) != 0)
		{
			r = lengthDiff;
		}
		else
		{
			while (state.pos1 < fractionStop1 && state.pos2 < fractionStop2)
			{
				if ((r  = (state.str1.charAt(state.pos1++) - state.str2.charAt(state.pos2++))) != 0)
                {
				    break;
                }
			}
		}

		// The cursors step back to the last digit so the caller's increment lands just after the
		// run. For equal values, the run with more padding sorts first: "007" against "7" gives 1
		// - 3 = -2.
		if (r == 0)
		{
			state.pos1--;
			state.pos2--;
			
			// okay, same number of significant digits.  Return the longer string.
		    r = length2 - length1;
		}

		return r;
	}

	/**
	 * For letters, characters equal after upper-casing count as equal; otherwise their lower-case
	 * forms are subtracted, so 'B' against 'a' gives 'b' - 'a' = 1. Other characters compare by
	 * raw char value.
	 */
	private int compareOther(boolean ignoreCase, final InternalState state)
	{
		int r = 0;

		char char1 = state.str1.charAt(state.pos1);
		char char2 = state.str2.charAt(state.pos2);
		
		if (char1 != char2)
		{
			if (ignoreCase)
			{
				char1 = Character.toUpperCase(char1);
				char2 = Character.toUpperCase(char2);
				if (char1 == char2)
                {
				    r = 0;
                }
				else
				{
					char1 = Character.toLowerCase(char1);
					char2 = Character.toLowerCase(char2);
					r = char1 - char2;
				}
			}
			else
			{
				r = char1 - char2;
			}
		}

		return r;
	}
	
    /**
     * Cursor and length of each name during one comparison, shared by compare and its helpers.
     */
    private static final class InternalState
    {
        int pos1 = 0;
        int pos2 = 0;

        int len1;
        int len2;

        String str1;
        String str2;
    }
}
