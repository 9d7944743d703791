/*
 * Stand-in for Cling's org.fourthline.cling.support.model.BrowseFlag: what a ContentDirectory
 * Browse returns. Each constant maps to jUPnP's constant of the same name.
 */
package org.fourthline.cling.support.model;

public enum BrowseFlag {
	/** The children of the browsed object. */
	DIRECT_CHILDREN
}
