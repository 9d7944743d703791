/*
 * Stand-in for Cling's org.fourthline.cling.support.model.SortCriterion: one sort key of a
 * ContentDirectory Browse, such as ascending dc:title. It is jUPnP's sort criterion.
 */
package org.fourthline.cling.support.model;

public class SortCriterion extends org.jupnp.support.model.SortCriterion {

	public SortCriterion(final boolean ascending, final String propertyName) {
		super(ascending, propertyName);
	}
}
