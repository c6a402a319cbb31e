/*
 * Keeps the ReviewHelper passed to its constructor; defines nothing else.
 */
package kr.pridabex.radom.review;

public class ReviewRadiationHelper {
	
	
	private ReviewHelper mReviewHelper;

	public ReviewRadiationHelper(ReviewHelper rh){mReviewHelper = rh;}
}
