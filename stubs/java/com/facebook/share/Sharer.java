// Stand-in for the Facebook SDK 4.x share.Sharer (local sign-in service); only the members the app calls.
package com.facebook.share;

public interface Sharer {

	/** The outcome of a share: the id of the new post in the local graph. */
	class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
