/*
 * Holds the bounds, default and step for three colour adjustments, exposed through getters.
 * getRange gives the span between the bounds.
 */
package org.telderia.geek.bdviewer.gui.option;

public enum ColorParam {
    GAMMA(50,0,10,10),
    BRIGHTNESS(1000,-1000,0,10),
    CONTRAST(20,-20,10,10);
	
	private final int max ;
	private final int min ;
	private final int default_value ;
	private final float step ;
	
	private ColorParam(final int max, final int min, final int default_value, final float step) {
		this.max = max;
		this.min = min;
		this.default_value = default_value;
		this.step = step;
	}
	
	/**
	 * Gives 50 for GAMMA, 2000 for BRIGHTNESS (1000 minus −1000) and 40 for CONTRAST.
	 */
	public int getRange() {
		return this.getMax() - this.getMin();
	}
	
	public int getDefault() {
		return this.default_value;
	}
	
	public int getMax() {
		return this.max;
	}
	
	public int getMin() {
		return this.min;
	}

	public float getStep(){
		return this.step ;
	}
}
