/*
 * Keeps the ReviewHelper passed to its constructor; defines nothing else.
 */
package kr.pridabex.radom.review;

public class ReviewWarningHelper {
	
	
	private ReviewHelper mReviewHelper;

	public ReviewWarningHelper(ReviewHelper rh){mReviewHelper = rh;}
}
