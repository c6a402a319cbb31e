/*
 * Computes the gamma function and its natural log for x > 0, and throws otherwise. gamma uses a
 * near-zero formula below 0.001, an argument shift plus the p/q rational fit below 12, and
 * exp(logGamma) above that. logGamma uses log|gamma| below 12 and Stirling's series with c from 12
 * up, so the two never call each other in a loop.
 */
package ky.labsource;

public class LsMath {

	private static double EULER_GAMMA_CONSTANT = 0.5772156649015329;
	private static double HALF_LOG2PI = 0.9189385332046728;

	public static double logGamma(double x)
			throws Exception {
		double chebSum;
		double chebt;
		int i;

		if(x <= 0.)
			throw new Exception("Invalid input argument. ( <= 0.0)");
		else if(x < 12.)
			return Math.log(Math.abs(gamma(x)));
		else{
			// Horner sum in 1/x² from c[7] down; at x=12 the leading term c[0]/x is 1/144.
			double z = 1. / (x * x);
			chebSum = c[7];
			for (i = 6; i >= 0; i--){
				chebSum *= z;
				chebSum += c[i];
			}
			chebt = chebSum / x;
			return (x - 0.5) * Math.log(x) - x + HALF_LOG2PI + chebt;
		}
	}



	public static double gamma(double x)
			throws Exception {

		if(x <= 0.){
			throw new Exception("Invalid input argument. ( <= 0.0)");
		}else if(x < 0.001) {
			double eulerMascheroniSum = EULER_GAMMA_CONSTANT * x;
			eulerMascheroniSum += 1.;
			return 1. / (eulerMascheroniSum * x);
		} else if(x < 12.){
			double prod = 1., z=0., chebSum, wcSum;
			int n = 0;
			// Uses gamma(x)=gamma(x+1)/x, so z=x evaluates the fit at x+1.
			if(x < 1.){
				chebSum = x;
				prod /= chebSum;
				z = x;
			}else{
				// Shifts x to y=x-n in [1,2) and multiplies in the skipped factors: x=4.5 gives
				// n=3, prod=1.5·2.5·3.5=13.125, z=0.5.
				n = (int) Math.floor(x) - 1;
				chebSum = x - n;
				for (int i = 0; i < n; i++) {
					prod *= chebSum;
					chebSum += 1;
				}
				z = x - n - 1.;
			}

			chebSum = 0;
			wcSum  = 1;
			for (int i = 0; i < 8; i++) {
				chebSum = (chebSum + p[i]) * z;
				wcSum   = wcSum * z + q[i];
			}
			chebSum /= wcSum;
			chebSum += 1.;

			return (prod * chebSum);
		} else {
			// Beyond this point gamma exceeds the double range.
			if (x > 171.624) {
				return Double.POSITIVE_INFINITY;
			}
			return Math.exp(logGamma(x));
		}
	}

	// Coefficients of the asymptotic series used by logGamma
	private static double[] c = {
			0.08333333333333333,
			-0.002777777777777778,
			0.0007936507936507937,
			-0.0005952380952380953,
			0.0008417508417508417,
			-0.0019175269175269176,
			0.00641025641025641,
			-0.029550653594771242
	};

	//  Coefficients used by gamma
	private static double[] p = {
			-1.716185138865495,
			24.76565080557592,
			-379.80425647094563,
			629.3311553128184,
			866.9662027904133,
			-31451.272968848367,
			-36144.413418691176,
			66456.14382024054
	};

	private static double[] q =	{
			-30.840230011973897,
			315.35062697960416,
			-1015.1563674902192,
			-3107.771671572311,
			22538.11842098015,
			4755.846277527881,
			-134659.9598649693,
			-115132.25967555349
	};

}
