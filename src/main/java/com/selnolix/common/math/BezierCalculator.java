/*
 * Sums stored coefficients, each scaled by a power of one minus the given fraction.
 */
package com.selnolix.common.math;

public class BezierCalculator {
	private double[] controllers;

	public BezierCalculator() {

	}

	/**
	 * 用贝塞尔公式计算取值
	 * @param percent
	 */
	public double calculate(double percent)
	{
		if (controllers == null)
		{
			return 0;
		}
		double ret = 0;
		for (int i = 0; i < controllers.length; i++) {
			// Exponents run from the array length down to one, so two coefficients at 0.5 give
			// c0*0.25 + c1*0.5.
			ret += controllers[i] * Math.pow(1 - percent, controllers.length - i);
		}

		return ret;
	}

	public void setControllers(double[] cr)
	{
		controllers = cr;
	}
}
