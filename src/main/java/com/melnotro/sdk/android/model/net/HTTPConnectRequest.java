/*
 * Builds a JSON POST for one URL: set the body first, then getPostRequest makes a new HttpPost on
 * each call, so the object can be reused.
 */
package com.melnotro.sdk.android.model.net;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/**
 * A POST of a JSON body to one URL.
 */
public class HTTPConnectRequest {

	private final String mUrl;
	private String mPostData;

	public HTTPConnectRequest(String url) {
		mUrl = url;
	}

	public void setPostData(String postData) {
		mPostData = postData;
	}

	/**
	 * The POST with the body as UTF-8 JSON.
	 */
	public HttpPost getPostRequest() throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(mUrl);
		post.setHeader("Content-Type", "application/json; charset=UTF-8");
		post.setHeader("Accept", "application/json");
		// Without a body the POST goes out with no entity, still carrying the JSON headers.
		if (mPostData != null) {
			post.setEntity(new StringEntity(mPostData, "UTF-8"));
		}
		return post;
	}
}
