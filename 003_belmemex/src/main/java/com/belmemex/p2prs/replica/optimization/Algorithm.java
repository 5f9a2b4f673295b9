package com.belmemex.p2prs.replica.optimization;

/**
 * Contains set of methods to implements various algorithms of
 * time (in our case number of turns) calculations for Resources
 * 
 *
 */
public interface Algorithm {
	/**
	 * Method which do calculations
	 * @param current Value which is been used for the calculation (input value)
	 * @return Result of calculations (output value)
	 */
	double calculate(double current);
}
